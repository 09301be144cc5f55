/*
 * Answers contacts URIs from one SQLite table, phones, which the helper creates when contacts2.db
 * is first opened. The URI matcher picks the case. The filter case adds three LIKE conditions on
 * name and number to the caller's selection. The lookup case scans every row in Java with
 * PhoneNumberUtils.compare and copies the matches into a MatrixCursor.
 */
package com.selvevik.forphone8.foros11.stubs.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Stand-in for the device's contacts store (the Contacts provider, authority
 * "com.android.contacts"), which only a phone has. Backed by SQLite, it keeps one row per phone
 * number of a contact and serves the URIs the app and the chips library use: the phone data
 * (ContactsContract.CommonDataKinds.Phone.CONTENT_URI; an insert without contact_id starts a new
 * contact), the phone filter (Phone.CONTENT_FILTER_URI/text: names or numbers containing the
 * text), the phone lookup (PhoneLookup.CONTENT_FILTER_URI/number: rows whose number the phone
 * compares equal) and the directory list (no extra directories).
 */
public class ContactsStoreProvider extends ContentProvider {

    private static final int PHONES = 1, PHONES_FILTER = 2, PHONE_LOOKUP = 3, DIRECTORIES = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] LOOKUP_COLUMNS = {"_id", "lookup", "display_name", "photo_uri",
            "photo_thumb_uri", "number", "type", "label"};

    static {
        MATCHER.addURI("com.android.contacts", "data/phones", PHONES);
        MATCHER.addURI("com.android.contacts", "data/phones/filter", PHONES_FILTER);
        MATCHER.addURI("com.android.contacts", "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI("com.android.contacts", "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI("com.android.contacts", "directories", DIRECTORIES);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts2.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " display_name TEXT, data1 TEXT, data2 INTEGER DEFAULT 2, data3 TEXT, lookup TEXT,"
                        + " photo_uri TEXT, photo_thumb_uri TEXT, display_name_source INTEGER DEFAULT 40,"
                        + " mimetype TEXT DEFAULT 'vnd.android.cursor.item/phone_v2')");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case PHONES:
                return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES_FILTER:
                String filter = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : "";
                selection = DatabaseUtils.concatenateWhere(selection, "display_name LIKE ?||'%'"
                        + " OR display_name LIKE '% '||?||'%' OR data1 LIKE '%'||?||'%'");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{filter, filter, filter});
                return db.query("phones", projection, selection, selectionArgs, null, null,
                        sortOrder == null ? "display_name" : sortOrder, uri.getQueryParameter("limit"));
            case PHONE_LOOKUP:
                String number = uri.getLastPathSegment();
                MatrixCursor result = new MatrixCursor(projection == null ? LOOKUP_COLUMNS : projection);
                Cursor c = db.rawQuery("SELECT contact_id AS _id, lookup, display_name, photo_uri, photo_thumb_uri,"
                        + " data1 AS number, data2 AS type, data3 AS label FROM phones", null);
                while (c.moveToNext()) {
                    if (PhoneNumberUtils.compare(c.getString(5), number)) {
                        MatrixCursor.RowBuilder row = result.newRow();
                        for (String column : result.getColumnNames()) {
                            int index = c.getColumnIndex(column);
                            row.add(index < 0 ? null : c.getString(index));
                        }
                    }
                }
                c.close();
                return result;
            case DIRECTORIES:
                // Gives an empty cursor, whereas the platform's Contacts provider lists at least
                // its default directory.
                return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        if (MATCHER.match(uri) != PHONES) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues(initial);
        if (!values.containsKey("contact_id")) {
            values.put("contact_id", DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(contact_id), 0) + 1 FROM phones", null));
        }
        if (!values.containsKey("lookup")) {
            values.put("lookup", "lookup" + values.getAsLong("contact_id"));
        }
        if (!values.containsKey("photo_thumb_uri")) {
            values.put("photo_thumb_uri", values.getAsString("photo_uri"));
        }
        long id = db.insert("phones", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != PHONES) {
            throw new IllegalArgumentException("Cannot update " + uri);
        }
        return helper.getWritableDatabase().update("phones", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != PHONES) {
            throw new IllegalArgumentException("Cannot delete from " + uri);
        }
        return helper.getWritableDatabase().delete("phones", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, unlike the platform's Contacts provider, which answers MIME
        // types such as the phone item and directory types.
        return null;
    }
}
