/*
 * Stand-in for the phone's contacts provider (a device part), registered with Robolectric under
 * ContactsContract.AUTHORITY. It holds the contacts put in through insert() (name, number and an
 * optional photo) and answers the queries the app makes: the phone list (Phone.CONTENT_URI), the
 * lookup of a number (PhoneLookup.CONTENT_FILTER_URI) and a photo by its data id (Data.CONTENT_URI).
 */
package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PhoneContactsProvider extends ContentProvider {
    private static final int PHONES = 1;
    private static final int LOOKUP = 2;
    private static final int DATA = 3;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        sMatcher.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", LOOKUP);
        sMatcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
    }

    private static class Contact {
        long contactId;
        long phoneId;
        Long photoId;
        String name;
        String number;
        byte[] photo;
    }

    private final ArrayList<Contact> mContacts = new ArrayList<>();
    private long mNextContactId = 1;
    private long mNextDataId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Contact c = new Contact();
        c.contactId = mNextContactId++;
        c.phoneId = mNextDataId++;
        c.name = values.getAsString(Phone.DISPLAY_NAME);
        c.number = values.getAsString(Phone.NUMBER);
        c.photo = values.getAsByteArray(Photo.PHOTO);
        if (c.photo != null)
            c.photoId = mNextDataId++;
        mContacts.add(c);
        return ContentUris.withAppendedId(Phone.CONTENT_URI, c.phoneId);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        // For the phone list and the lookup, selection and selectionArgs are ignored, and the sort
        // order is used only for the display name, whereas the real provider applies them as SQL.
        int match = sMatcher.match(uri);
        ArrayList<Contact> rows = new ArrayList<>();
        if (match == PHONES) {
            rows.addAll(mContacts);
        } else if (match == LOOKUP) {
            String number = uri.getLastPathSegment();
            for (Contact c : mContacts)
                if (c.number != null && PhoneNumberUtils.compare(c.number, number))
                    rows.add(c);
        } else if (match == DATA) {
            // Only photo rows live here; "_id = ?" picks the one of that id.
            boolean byId = selection != null && selection.trim().startsWith(Data._ID)
                    && selectionArgs != null && selectionArgs.length > 0;
            for (Contact c : mContacts)
                if (c.photoId != null && (!byId || String.valueOf(c.photoId).equals(selectionArgs[0])))
                    rows.add(c);
        } else {
            return null;
        }

        if (sortOrder != null && sortOrder.contains(Phone.DISPLAY_NAME)) {
            final boolean descending = sortOrder.toUpperCase().contains("DESC");
            Collections.sort(rows, new Comparator<Contact>() {
                @Override
                public int compare(Contact a, Contact b) {
                    String x = a.name == null ? "" : a.name;
                    String y = b.name == null ? "" : b.name;
                    int r = x.compareToIgnoreCase(y);
                    return descending ? -r : r;
                }
            });
        }

        if (projection == null)
            projection = new String[]{Data._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER,
                    Phone.PHOTO_ID};
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Contact c : rows) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                row[i] = column(match, c, projection[i]);
            cursor.addRow(row);
        }
        return cursor;
    }

    // The value of a column for a contact; _ID is the contact's id in a lookup, the data row's id
    // otherwise.
    private static Object column(int match, Contact c, String name) {
        if (Data._ID.equals(name)) {
            if (match == LOOKUP)
                return c.contactId;
            return match == DATA ? c.photoId : c.phoneId;
        }
        if (Phone.CONTACT_ID.equals(name))
            return c.contactId;
        if (Phone.DISPLAY_NAME.equals(name))
            return c.name;
        if (Phone.NUMBER.equals(name) || PhoneLookup.NUMBER.equals(name))
            return c.number;
        if (Phone.PHOTO_ID.equals(name))
            return c.photoId;
        if (Photo.PHOTO.equals(name))
            return c.photo;
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every uri, where the real provider returns the MIME type of the uri's
        // data.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports 0 rows, unlike the real provider, which updates the matching
        // rows.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Removes nothing and reports 0 rows, unlike the real provider, which deletes the matching
        // rows.
        return 0;
    }
}
