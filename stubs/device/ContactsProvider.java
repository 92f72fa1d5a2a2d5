/*
 * Stand-in for the phone's contacts (ContactsContract.AUTHORITY), which Robolectric lacks. It keeps
 * the rows that a run inserts in SQLite and answers the two queries that the app makes: one
 * contact by its URI (granted to the app by the picker, as on a device), and the contacts and
 * phone rows by selection, which need READ_CONTACTS.
 * Register it with Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
package device;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACT = 2;
    private static final int PHONES = 3;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        matcher.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
        matcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (" + Contacts._ID + " INTEGER PRIMARY KEY, "
                + Contacts.DISPLAY_NAME + " TEXT)");
        db.execSQL("CREATE TABLE phones (" + Phone._ID + " INTEGER PRIMARY KEY, "
                + Phone.CONTACT_ID + " INTEGER, " + Phone.DISPLAY_NAME + " TEXT, "
                + Phone.NUMBER + " TEXT, " + Phone.TYPE + " INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insertOrThrow(table(uri), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (matcher.match(uri) == CONTACT) {
            // Returns fixed columns for one contact and ignores projection, selection and
            // sortOrder, while the platform contacts provider applies them.
            return db.rawQuery("SELECT " + Contacts._ID + ", " + Contacts.DISPLAY_NAME
                    + ", (SELECT COUNT(*) FROM phones WHERE " + Phone.CONTACT_ID + " = contacts."
                    + Contacts._ID + ") > 0 AS " + Contacts.HAS_PHONE_NUMBER
                    + " FROM contacts WHERE " + Contacts._ID + " = ?",
                    new String[] { uri.getLastPathSegment() });
        }
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: reading " + uri + " requires "
                    + Manifest.permission.READ_CONTACTS);
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    private String table(Uri uri) {
        switch (matcher.match(uri)) {
            case CONTACTS:
                return "contacts";
            case PHONES:
                return "phones";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, where the platform contacts provider returns a MIME type such
        // as Contacts.CONTENT_TYPE for the contacts directory.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
