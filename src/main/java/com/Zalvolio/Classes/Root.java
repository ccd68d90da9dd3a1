package com.Zalvolio.Classes;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted: a test-keys build or an su binary in the usual places.
 */
public class Root {
    public boolean isDeviceRooted() {
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
