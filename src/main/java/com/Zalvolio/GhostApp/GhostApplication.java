package com.Zalvolio.GhostApp;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the ghost database once for the whole process; the repositories reach it through
 * getDaoSession().
 */
public class GhostApplication extends Application {

    private DaoSession daoSession;

    @Override
    public void onCreate() {
        super.onCreate();
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "ghostcontact-db", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        daoSession = new DaoMaster(db).newSession();
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
