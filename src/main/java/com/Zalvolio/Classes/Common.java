/*
 * Static helpers used across the app: contact and image lookups through a ContentResolver, checks
 * on system services (running services, network, keyguard, SIM), text helpers that put emoticon
 * images into spans or test strings against regular expressions, and phone-number cleaning and
 * formatting through libphonenumber. Most methods stand alone, but fetchThumbnailId yields the id
 * that fetchThumbnail takes, getContacts calls fetchThumbnail for each row, getDialogResource
 * rests on isDarkTheme, and getSmiledText wraps addSmiledText. The only shared state is the
 * emoticon map, built once when the class loads and after that only read by addSmiledText.
 */
package com.Zalvolio.Classes;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.Log;

import com.Zalvolio.GhostApp.R;
import com.Zalvolio.Service.GhostService;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared by the activity, the service and its overlay dialogs.
 */
public class Common {

    /**
     * Filled by initEmoticons during class initialisation, so the map exists before any span call.
     * It is a HashMap, so addSmiledText visits the symbols in no set order.
     */
    private static final HashMap<String, Integer> emoticons = initEmoticons();

    public static boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Passing Integer.MAX_VALUE asks for every running service, so the check does not miss
        // GhostService because of a short list; only the class name is compared, not the package.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GhostService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static Style getCroutonStyle(int duration, String bgColor, int height, String textColor) {
        // The duration goes into the crouton Configuration, not the Style. Both colour strings go
        // through Color.parseColor, which throws IllegalArgumentException on a string it cannot
        // parse, such as an empty one.
        Configuration config = new Configuration.Builder().setDuration(duration).build();
        return new Style.Builder()
                .setBackgroundColorValue(Color.parseColor(bgColor))
                .setHeight(height)
                .setTextColorValue(Color.parseColor(textColor))
                .setConfiguration(config)
                .build();
    }

    public static String getUserPhoneNumber(Context context) {
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns whatever the SIM reports, which can be null or empty on many devices, so callers
        // must not assume a usable number.
        return tMgr.getLine1Number();
    }

    /**
     * Photo id of the contact owning the number, or null when there is none.
     */
    public static Integer fetchThumbnailId(ContentResolver cr, String number) {
        // Uri.encode keeps characters such as '+', '#' or spaces in the number from breaking the
        // lookup path segment.
        final Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        final Cursor cursor = cr.query(uri, new String[]{PhoneLookup.PHOTO_ID}, null, null, null);
        Integer thumbnailId = null;
        if (cursor != null) {
            // Only the first matching contact is used. A match whose PHOTO_ID column is null,
            // meaning a contact with no photo, leaves the result null, just as no match does.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                thumbnailId = cursor.getInt(0);
            }
            cursor.close();
        }
        return thumbnailId;
    }

    /**
     * The contact photo with that id, or the default picture when there is none.
     */
    public static Bitmap fetchThumbnail(ContentResolver cr, Integer thumbnailId, Context context) {
        Bitmap thumbnail = null;
        if (thumbnailId != null) {
            // A photo id is the _ID of a row in the Data table, so the photo blob is read from
            // there by that id.
            final Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO},
                    ContactsContract.Data._ID + " = ?", new String[]{thumbnailId.toString()}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    byte[] thumbnailBytes = cursor.getBlob(0);
                    if (thumbnailBytes != null) {
                        thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
                    }
                }
                cursor.close();
            }
        }
        // The launcher icon is the fallback in every failing case: a null id, no row, a null blob,
        // or bytes that BitmapFactory cannot decode (it then returns null).
        if (thumbnail == null) {
            thumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        }
        return thumbnail;
    }

    public static ArrayList<PhoneContact> getContacts(Context context) {
        ArrayList<PhoneContact> contacts = new ArrayList<PhoneContact>();
        ContentResolver cr = context.getContentResolver();
        // Each row is one phone number, not one contact, so a contact with two numbers gives two
        // entries, both under its name; rows come sorted by display name.
        Cursor cursor = cr.query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_ID},
                null, null, Phone.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));
                String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                int photoColumn = cursor.getColumnIndex(Phone.PHOTO_ID);
                // The null check matters because getInt on a null column gives 0, which
                // fetchThumbnail would treat as a real id and query for.
                Integer photoId = cursor.isNull(photoColumn) ? null : cursor.getInt(photoColumn);
                // Each row runs its own photo query and bitmap decode, so the cost grows with the
                // size of the address book.
                contacts.add(new PhoneContact(name, number, id, fetchThumbnail(cr, photoId, context)));
            }
            cursor.close();
        }
        return contacts;
    }

    /**
     * Emoticon symbol to drawable id.
     */
    public static HashMap<String, Integer> initEmoticons() {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        map.put(":)", R.drawable.emo_smile);
        map.put(":(", R.drawable.emo_sad);
        map.put(";)", R.drawable.emo_wink);
        map.put(":P", R.drawable.emo_tongue);
        map.put(":D", R.drawable.emo_laugh);
        return map;
    }

    public static Spannable getSmiledText(Context context, String text) {
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
        addSmiledText(context, spannable);
        return spannable;
    }

    /**
     * Puts an image span on every emoticon symbol that has none yet, so calling it again from a
     * text watcher changes nothing.
     */
    public static void addSmiledText(Context context, Spannable spannable) {
        // Setting spans never changes the characters, so indexes found in this snapshot stay valid
        // for the spannable.
        String text = spannable.toString();
        for (Map.Entry<String, Integer> entry : emoticons.entrySet()) {
            String symbol = entry.getKey();
            int start = text.indexOf(symbol);
            while (start >= 0) {
                int end = start + symbol.length();
                if (spannable.getSpans(start, end, ImageSpan.class).length == 0) {
                    spannable.setSpan(new ImageSpan(context, entry.getValue()), start, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // Searching again from the end of the match keeps matches from overlapping; in
                // ":):)" the symbol ":)" is found at 0 and then, searching from 2, at 2.
                start = text.indexOf(symbol, end);
            }
        }
    }

    /**
     * True for "(latitude,longitude,note)", the note may hold commas or be empty.
     */
    public static boolean CheckStringCoordinate(String text) {
        // A number is an optional minus sign, digits, an optional fraction and an optional
        // exponent, so "12", "-0.5" and "1.2E-5" all fit.
        String number = "-?\\d+(\\.\\d+)?(E-?\\d+)?";
        // matches needs the whole string to fit, and (?s) lets the note span line breaks.
        // "(48.85,2.35,Home, sweet home)" and "(48.85,2.35,)" are true; "(48.85,2.35)" is false
        // because the third comma is required.
        return text.matches("(?s)\\(" + number + "," + number + ",.*\\)");
    }

    public static boolean CheckUrlImage(String text) {
        return text.matches("(?i)https?://\\S+\\.(png|jpe?g|gif|bmp|webp)");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as unavailable
        // here.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Dialling code of the SIM's country, e.g. "44"; empty when unknown.
     */
    public static String GetCountryZipCode(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = manager.getSimCountryIso();
        if (countryIso == null || countryIso.length() == 0) {
            return "";
        }
        // The SIM's ISO code comes in lower case, for example "gb", and is upper-cased to the
        // region "GB", which gives 44. getCountryCodeForRegion returns 0 for a region it does not
        // know, and that is mapped to "".
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryIso.toUpperCase(Locale.US));
        return code == 0 ? "" : Integer.toString(code);
    }

    public static boolean CheckLockscreen(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard restricts input, which the rest of the app reads as the screen
        // being locked.
        return km.inKeyguardRestrictedInputMode();
    }

    /**
     * The theme is a colour string; a dark colour makes a dark theme.
     */
    public static boolean isDarkTheme(Context context, String theme) {
        int color = Color.parseColor(theme);
        // Perceived brightness uses the weights 0.299, 0.587 and 0.114, and any alpha in the
        // colour string is ignored. "#333333" gives 51, which is dark; "#808080" gives exactly
        // 128, which is not below 128 and so counts as light.
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance < 128;
    }

    public static int getDialogResource(Context context, String theme) {
        if (isDarkTheme(context, theme)) {
            // A dark theme colour gets the black dialog background and any other colour gets the
            // white one.
            return R.drawable.dialog_ghost_black;
        }
        return R.drawable.dialog_ghost_white;
    }

    public static void makeCall(Context context, String number) {
        // ACTION_CALL places the call at once instead of opening the dialler.
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may be the service rather than an
        // activity.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(callIntent);
    }

    /**
     * Keeps only what can be dialled: digits, '+', '*' and '#'.
     */
    public static String SanitizeString(String text) {
        // "(555) 123-4567" becomes "5551234567", and "+1 555-0100 ext. 2" becomes "+155501002",
        // because the extension's digits are kept.
        return text.replaceAll("[^0-9+*#]", "");
    }

    /**
     * Formats a dialled number as it is typed, for the default locale's country (US when none).
     */
    public static String formatPhoneNumber(String number) {
        String country = Locale.getDefault().getCountry();
        if (country.length() == 0) {
            country = "US";
        }
        // Locale.getDefault().getCountry() gives an upper-case code such as "FR", which is the
        // region form the formatter expects.
        AsYouTypeFormatter formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(country);
        String formatted = number;
        for (char c : number.toCharArray()) {
            // inputDigit returns the whole formatted text so far, so the last return value is the
            // result; "5551234567" under US gives "(555) 123-4567". Empty input never enters the
            // loop and comes back unchanged.
            formatted = formatter.inputDigit(c);
        }
        return formatted;
    }

    /**
     * Path of the album folder under the public pictures folder, made if missing.
     */
    public static String getAlbumStorageDir(String albumName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        // A failed mkdirs is only logged, and the path is returned anyway, so callers can receive
        // a folder that does not exist.
        if (!file.exists() && !file.mkdirs()) {
            Log.e("getAlbumStorageDir", "Directory not created");
        }
        return file.getPath();
    }

    /**
     * File path of a picked image, or null when it cannot be found.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file URI already carries the path.
            return uri.getPath();
        }
        String selection = null;
        String[] selectionArgs = null;
        // Document URIs appear only from KitKat on. A document from the external storage provider
        // is turned straight into a path, while any other document is treated as a MediaStore
        // image whose _ID is the part of the document id after the colon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // A storage document's id looks like "primary:Pictures/cat.png"
            if ("com.android.externalstorage.documents".equals(uri.getAuthority()))
                return Environment.getExternalStorageDirectory() + "/" + docId.substring(docId.indexOf(':') + 1);
            // A media document's id looks like "image:1234"
            selection = MediaStore.Images.Media._ID + " = ?";
            // If the id has no colon, indexOf returns -1 and substring(0) keeps the whole id.
            selectionArgs = new String[]{docId.substring(docId.indexOf(':') + 1)};
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        String path = null;
        // Without a selection (a plain content URI), the query reads the DATA column of the URI
        // itself.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs, null);
        if (cursor != null) {
            // An empty result, or a provider that returns no cursor, leaves the path null.
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }
}
