/*
 * One URI matcher routes every call. smsWhere turns an sms, box, id or conversation URI into one
 * array, clause first and arguments after, which subArray splits again. Update and delete read the
 * thread ids of the rows they will touch before writing, because afterwards those rows may be gone
 * or moved. changed then hands those ids to updateThread, which drops an empty thread and
 * recomputes the others, and notifies observers only when rows changed. Insert files the message
 * under a thread by canonical address first, then refreshes that thread the same way.
 */
package com.selvevik.forphone8.foros11.stubs.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Stand-in for the device's SMS/MMS-SMS store (the Telephony provider, authorities "sms" and
 * "mms-sms"), which only a phone has. Backed by SQLite, it serves the platform's sms, threads and
 * canonical_addresses tables through the URIs the app and the SMS library use: content://sms with
 * its boxes (inbox, sent, draft, outbox, failed, queued) and ids, content://mms-sms/threadID,
 * conversations (?simple=true), conversations/#, canonical-addresses and canonical-address/#.
 * Like the platform it files a message without a thread id under the thread of its address, and
 * keeps each thread's date, snippet, message count and read flag in step with its messages
 * (drafts left out of date, snippet and count); a thread left without messages is removed.
 */
public class SmsStoreProvider extends ContentProvider {

    private static final int SMS = 1, SMS_ID = 2, SMS_BOX = 3, SMS_BOX_ID = 4, THREAD_ID = 5,
            CONVERSATIONS = 6, CONVERSATION = 7, CANONICAL_ADDRESSES = 8, CANONICAL_ADDRESS = 9;
    private static final String[] BOXES = {"", "inbox", "sent", "draft", "outbox", "failed", "queued"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("sms", null, SMS);
        MATCHER.addURI("sms", "#", SMS_ID);
        MATCHER.addURI("sms", "*", SMS_BOX);
        MATCHER.addURI("sms", "*/#", SMS_BOX_ID);
        MATCHER.addURI("mms-sms", "threadID", THREAD_ID);
        MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
        MATCHER.addURI("mms-sms", "conversations/#", CONVERSATION);
        MATCHER.addURI("mms-sms", "canonical-addresses", CANONICAL_ADDRESSES);
        MATCHER.addURI("mms-sms", "canonical-address/#", CANONICAL_ADDRESS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "mmssms.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                        + " address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                        + " protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                        + " type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                        + " service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0,"
                        + " seen INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, creator TEXT)");
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0, recipient_ids TEXT,"
                        + " snippet TEXT, snippet_cs INTEGER DEFAULT 0, read INTEGER DEFAULT 1,"
                        + " archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0,"
                        + " has_attachment INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = "sms";
        switch (MATCHER.match(uri)) {
            case THREAD_ID:
                MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
                cursor.addRow(new Object[]{getOrCreateThreadId(db, uri.getQueryParameters("recipient"))});
                return cursor;
            case CONVERSATIONS:
                // Always gives the rows of the threads table, whatever the simple parameter says;
                // the platform gives that only with simple=true and otherwise builds one row per
                // thread from its latest message.
                table = "threads";
                break;
            case CANONICAL_ADDRESSES:
                table = "canonical_addresses";
                break;
            case CANONICAL_ADDRESS:
                table = "canonical_addresses";
                selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                break;
            default:
                String[] where = smsWhere(uri, selection, selectionArgs);
                selection = where[0];
                selectionArgs = subArray(where);
        }
        if (sortOrder == null) {
            sortOrder = "threads".equals(table) || "sms".equals(table) ? "date DESC" : null;
        }
        Cursor c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        int match = MATCHER.match(uri);
        if (match != SMS && match != SMS_BOX) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues values = new ContentValues(initial);
        if (match == SMS_BOX) {
            values.put("type", box(uri.getPathSegments().get(0)));
        }
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis());
        }
        Integer type = values.getAsInteger("type");
        if (type != null && type != 1 && !values.containsKey("read")) {
            // Every message that did not come in is stored as read.
            values.put("read", 1);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        Long threadId = values.getAsLong("thread_id");
        String address = values.getAsString("address");
        if ((threadId == null || threadId == 0) && !TextUtils.isEmpty(address)) {
            List<String> recipients = new ArrayList<>();
            recipients.add(address);
            values.put("thread_id", getOrCreateThreadId(db, recipients));
        }
        long id = db.insert("sms", null, values);
        if (id < 0) {
            return null;
        }
        updateThread(db, values.getAsLong("thread_id"));
        notifyChange();
        return ContentUris.withAppendedId(Uri.parse("content://sms"), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] where = smsWhere(uri, selection, selectionArgs);
        SQLiteDatabase db = helper.getWritableDatabase();
        List<Long> threads = threadsOf(db, where);
        int count = db.update("sms", values, where[0], subArray(where));
        if (values.containsKey("thread_id")) {
            threads.add(values.getAsLong("thread_id"));
        }
        return changed(db, threads, count);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] where = smsWhere(uri, selection, selectionArgs);
        SQLiteDatabase db = helper.getWritableDatabase();
        List<Long> threads = threadsOf(db, where);
        int count = db.delete("sms", where[0], subArray(where));
        return changed(db, threads, count);
    }

    /**
     * Brings the threads that an update or delete touched up to date, tells observers when rows
     * changed, and returns the count.
     */
    private int changed(SQLiteDatabase db, List<Long> threads, int count) {
        for (Long threadId : threads) {
            updateThread(db, threadId);
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, unlike the platform's SMS provider, which answers MIME types
        // for its sms URIs.
        return null;
    }

    /**
     * Where clause and arguments (clause first) for the sms rows a URI names: all, one id, a box,
     * or one conversation.
     */
    private static String[] smsWhere(Uri uri, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        switch (MATCHER.match(uri)) {
            case SMS:
            case CONVERSATIONS:
                break;
            case SMS_ID:
                selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{path.get(0)});
                break;
            case SMS_BOX_ID:
                selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{path.get(1)});
                // fall through to the box
            case SMS_BOX:
                selection = DatabaseUtils.concatenateWhere(selection, "type=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{"" + box(path.get(0))});
                break;
            case CONVERSATION:
                selection = DatabaseUtils.concatenateWhere(selection, "thread_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{path.get(1)});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String[] where = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        where[0] = selection;
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, where, 1, selectionArgs.length);
        }
        return where;
    }

    private static String[] subArray(String[] where) {
        String[] args = new String[where.length - 1];
        System.arraycopy(where, 1, args, 0, args.length);
        return args;
    }

    private static int box(String name) {
        for (int i = 1; i < BOXES.length; i++) {
            if (BOXES[i].equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown SMS box " + name);
    }

    private static List<Long> threadsOf(SQLiteDatabase db, String[] where) {
        List<Long> threads = new ArrayList<>();
        Cursor c = db.query(true, "sms", new String[]{"thread_id"}, where[0], subArray(where), null, null, null, null);
        while (c.moveToNext()) {
            threads.add(c.getLong(0));
        }
        c.close();
        return threads;
    }

    /**
     * The platform's thread for exactly this set of recipients: their canonical address ids, sorted
     * and joined by spaces, name it. Numbers that the phone compares equal share one address.
     */
    private static long getOrCreateThreadId(SQLiteDatabase db, List<String> recipients) {
        TreeSet<Long> ids = new TreeSet<>();
        for (String recipient : recipients) {
            long id = -1;
            Cursor c = db.query("canonical_addresses", new String[]{"_id", "address"}, null, null, null, null, null);
            while (id < 0 && c.moveToNext()) {
                String address = c.getString(1);
                if (address.equals(recipient) || PhoneNumberUtils.compare(address, recipient)) {
                    id = c.getLong(0);
                }
            }
            c.close();
            if (id < 0) {
                ContentValues values = new ContentValues();
                values.put("address", recipient);
                id = db.insert("canonical_addresses", null, values);
            }
            ids.add(id);
        }
        String recipientIds = TextUtils.join(" ", ids);
        Cursor c = db.query("threads", new String[]{"_id"}, "recipient_ids=?", new String[]{recipientIds}, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("recipient_ids", recipientIds);
        values.put("date", System.currentTimeMillis());
        return db.insert("threads", null, values);
    }

    private static void updateThread(SQLiteDatabase db, Long threadId) {
        if (threadId == null) {
            return;
        }
        String[] id = {"" + threadId};
        db.delete("threads", "_id=? AND NOT EXISTS (SELECT 1 FROM sms WHERE thread_id=threads._id)", id);
        db.execSQL("UPDATE threads SET"
                + " message_count=(SELECT COUNT(*) FROM sms WHERE thread_id=threads._id AND type<>3),"
                + " date=IFNULL((SELECT date FROM sms WHERE thread_id=threads._id AND type<>3 ORDER BY date DESC, _id DESC LIMIT 1), date),"
                + " snippet=(SELECT body FROM sms WHERE thread_id=threads._id AND type<>3 ORDER BY date DESC, _id DESC LIMIT 1),"
                + " read=(SELECT COUNT(*) FROM sms WHERE thread_id=threads._id AND read=0)=0"
                + " WHERE _id=?", id);
    }

    private void notifyChange() {
        Context context = getContext();
        context.getContentResolver().notifyChange(Uri.parse("content://sms"), null);
        context.getContentResolver().notifyChange(Uri.parse("content://mms-sms"), null);
    }
}
