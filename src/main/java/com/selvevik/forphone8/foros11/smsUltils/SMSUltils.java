/*
 * Static helpers over the Telephony SMS provider and the contacts provider, gated by
 * hasReadPermission: each reader throws NoPermissionException before any query when READ_SMS or
 * READ_CONTACTS is missing. readSMSThread and readMessageContent query inside an AsyncTask and
 * hand results to the callback interfaces on the main thread, while readAMessageContent and the
 * mark, delete and draft methods run on the caller's thread. Conversation rows are enriched per
 * recipient in two steps: the canonical-address id becomes an address through getAddress, then a
 * name and photo through getNamePhoto. Drafts are stored as draft-type SMS rows keyed by thread
 * id, and readMessageContent filters that type out so a draft never shows as a message.
 */
package com.selvevik.forphone8.foros11.smsUltils;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;

import com.selvevik.forphone8.foros11.entity.ItemMessage;
import com.selvevik.forphone8.foros11.entity.ItemThreadMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads, marks, deletes and drafts conversations in the device's SMS store (Telephony provider),
 * and looks senders up in the contacts store.
 */
public class SMSUltils {
    /**
     * Callers must match this code in onRequestPermissionsResult.
     */
    public static final int SMS_PERMISSION_REQUEST_CODE = 7637;
    /**
     * Both entries are checked by hasReadPermission and requested by askReadPermission, so
     * anything added here becomes required by every reader in this class.
     */
    public static String[] PERMISSION_READ = {
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS
    };

    /**
     * readSMSThread queries this URI with its own projection and newest-first sort; the query
     * parameter is part of the URI itself, so every conversation read goes through it.
     */
    private static final Uri CONVERSATIONS_URI = Telephony.Threads.CONTENT_URI.buildUpon()
            .appendQueryParameter("simple", "true").build();
    /**
     * Column order is load-bearing: toItemMessage reads these by index 0 to 5, so reordering or
     * inserting a column here shifts every field it fills.
     */
    private static final String[] MESSAGE_PROJECTION = {
            Telephony.Sms._ID, Telephony.Sms.THREAD_ID, Telephony.Sms.DATE, Telephony.Sms.BODY,
            Telephony.Sms.TYPE, Telephony.Sms.READ
    };

    /**
     * Thrown on the calling thread before any task or query starts, so callers must catch it,
     * typically by calling askReadPermission.
     */
    public static class NoPermissionException extends Exception {
    }

    /**
     * Called on the main thread from onPostExecute; the list may be empty when there are no rows,
     * but it is never null.
     */
    public interface OnReadThreadMessageCallback {
        void onReadThreadMessageComplete(ArrayList<ItemThreadMessage> data);
    }

    /**
     * Called on the main thread with every matching message of the thread, in the order set by
     * onlyUnread.
     */
    public interface OnReadContentMessageCallback {
        void onReadContentMessageComplete(ArrayList<ItemMessage> data);
    }

    /**
     * Returns true only when every permission in PERMISSION_READ is granted.
     */
    public static boolean hasReadPermission(Context context) {
        for (String permission : PERMISSION_READ) {
            // Stops at the first permission not granted, so one missing entry is enough to make
            // every reader throw.
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests the missing read permissions; the result arrives in the activity's callback with
     * SMS_PERMISSION_REQUEST_CODE.
     */
    public static void askReadPermission(Activity activity) {
        List<String> permissionsNeeded = new ArrayList<>();
        for (String permission : PERMISSION_READ) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission);
            }
        }
        // When everything is already granted no request is made, so the activity receives no
        // onRequestPermissionsResult call at all and must not wait for one.
        if (permissionsNeeded.size() > 0) {
            ActivityCompat.requestPermissions(activity,
                    permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                    SMS_PERMISSION_REQUEST_CODE);
        }
    }

    public static boolean isDefaultSmsApp(Context context) {
        // getDefaultSmsPackage may return null when no default SMS app is set; calling equals on
        // our own package name then gives false instead of throwing.
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    /**
     * Asks the user to make this app the default SMS app, unless it already is: through the SMS
     * role where the platform offers it, else through Telephony's change-default screen.
     */
    public static void askForDefaultSmsApp(Activity activity, int requestCode) {
        if (isDefaultSmsApp(activity)) {
            return;
        }
        Intent intent;
        // RoleManager only exists from API 29, so the version check keeps older devices away from
        // the class; a null manager or an unavailable SMS role falls through to the
        // ACTION_CHANGE_DEFAULT intent.
        RoleManager roleManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? activity.getSystemService(RoleManager.class) : null;
        if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
            intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
        } else {
            intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
        }
        // The user's answer comes back through the activity's onActivityResult with the caller's
        // requestCode; nothing is started when the app is already the default.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Reads conversations offset to offset + count - 1, newest first, and hands them to the
     * callback on the main thread unless the returned task was cancelled.
     */
    public static AsyncTask readSMSThread(final Context context, final int offset, final int count,
                                          final OnReadThreadMessageCallback callback) throws NoPermissionException {
        if (!hasReadPermission(context)) {
            throw new NoPermissionException();
        }
        return new AsyncTask<Void, Void, ArrayList<ItemThreadMessage>>() {
            @Override
            protected ArrayList<ItemThreadMessage> doInBackground(Void... params) {
                ArrayList<ItemThreadMessage> data = new ArrayList<>();
                // The projection is read by position below: 0 id, 1 date, 2 snippet, 3 read, 4
                // recipient ids, 5 attachment flag.
                Cursor c = context.getContentResolver().query(CONVERSATIONS_URI,
                        new String[]{Telephony.Threads._ID, Telephony.Threads.DATE, Telephony.Threads.SNIPPET,
                                Telephony.Threads.READ, Telephony.Threads.RECIPIENT_IDS, Telephony.Threads.HAS_ATTACHMENT},
                        null, null, Telephony.Threads.DATE + " DESC");
                // A null cursor yields an empty list rather than an error, so the callback still
                // runs.
                if (c == null) {
                    return data;
                }
                // moveToPosition fails when offset is past the last row, giving an empty page; for
                // example with 12 conversations, offset 10 and count 20, rows 10 and 11 are read
                // and moveToNext then ends the loop with two items.
                if (c.moveToPosition(offset)) {
                    // The row at offset is read before count is checked, so a non-empty page holds
                    // at least one item; after that the loop stops once count items are collected
                    // or rows run out.
                    do {
                        ItemThreadMessage item = new ItemThreadMessage();
                        item.threadId = c.getLong(0);
                        item.date = c.getLong(1);
                        item.body = c.isNull(2) ? "" : c.getString(2);
                        item.read = c.getInt(3);
                        item.hasAttach = c.getInt(5);
                        // RECIPIENT_IDS holds canonical-address ids separated by spaces, for
                        // example " 3  17"; trimming and splitting on runs of spaces gives ["3",
                        // "17"], and a null or blank value gives an empty array, so all four
                        // per-recipient arrays get length 0.
                        String ids = c.isNull(4) ? "" : c.getString(4).trim();
                        String[] split = ids.isEmpty() ? new String[0] : ids.split(" +");
                        item.recipient_ids = new long[split.length];
                        item.numbers = new String[split.length];
                        item.names = new String[split.length];
                        item.uriPhotos = new String[split.length];
                        // The four arrays stay index-aligned, one slot per recipient; each
                        // recipient costs two more queries on this worker thread, the canonical
                        // address and then the contacts lookup.
                        for (int i = 0; i < split.length; i++) {
                            item.recipient_ids[i] = Long.parseLong(split[i]);
                            item.numbers[i] = getAddress(context, item.recipient_ids[i]);
                            String[] namePhoto = getNamePhoto(context, item.numbers[i]);
                            item.names[i] = namePhoto[0];
                            item.uriPhotos[i] = namePhoto[1];
                        }
                        data.add(item);
                    } while (data.size() < count && c.moveToNext());
                }
                c.close();
                return data;
            }

            // Runs on the main thread and is skipped when the task returned by readSMSThread was
            // cancelled, which lets a caller drop a stale page load.
            @Override
            protected void onPostExecute(ArrayList<ItemThreadMessage> data) {
                callback.onReadThreadMessageComplete(data);
            }
        }.execute();
    }

    /**
     * Reads a thread's messages without its draft, newest first; with onlyUnread, only the unread
     * ones, oldest first, so that inserting each at the top leaves the newest there.
     */
    public static void readMessageContent(final Context context, final long threadId, final boolean onlyUnread,
                                          final OnReadContentMessageCallback callback) throws NoPermissionException {
        if (!hasReadPermission(context)) {
            throw new NoPermissionException();
        }
        // Unlike readSMSThread this task is not handed back, so the callback runs whenever the
        // query finishes.
        new AsyncTask<Void, Void, ArrayList<ItemMessage>>() {
            @Override
            protected ArrayList<ItemMessage> doInBackground(Void... params) {
                ArrayList<ItemMessage> data = new ArrayList<>();
                // threadId and the draft type are bound as selection arguments while the read=0
                // clause is appended literally; excluding the draft type keeps the row written by
                // saveDraft out of the message list.
                Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, MESSAGE_PROJECTION,
                        Telephony.Sms.THREAD_ID + "=? AND " + Telephony.Sms.TYPE + "<>?"
                                + (onlyUnread ? " AND " + Telephony.Sms.READ + "=0" : ""),
                        new String[]{"" + threadId, "" + Telephony.Sms.MESSAGE_TYPE_DRAFT},
                        Telephony.Sms.DATE + (onlyUnread ? " ASC" : " DESC"));
                if (c != null) {
                    // No paging here: every matching row of the thread is loaded in one pass.
                    while (c.moveToNext()) {
                        data.add(toItemMessage(c));
                    }
                    c.close();
                }
                return data;
            }

            @Override
            protected void onPostExecute(ArrayList<ItemMessage> data) {
                callback.onReadContentMessageComplete(data);
            }
        }.execute();
    }

    /**
     * One stored message, or null when there is none with this id.
     */
    public static ItemMessage readAMessageContent(Context context, long id) throws NoPermissionException {
        if (!hasReadPermission(context)) {
            throw new NoPermissionException();
        }
        ItemMessage item = null;
        // The id appended to the URI selects the row, so no selection is needed; this query runs
        // on the caller's thread.
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id),
                MESSAGE_PROJECTION, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                item = toItemMessage(c);
            }
            c.close();
        }
        return item;
    }

    /**
     * Fills an ItemMessage from a row laid out in MESSAGE_PROJECTION order; a null body becomes ""
     * and typeMMS is always IS_SMS because only the SMS table is read here.
     */
    private static ItemMessage toItemMessage(Cursor c) {
        ItemMessage item = new ItemMessage();
        item.id = c.getLong(0);
        item.threadId = c.getLong(1);
        item.date = c.getLong(2);
        item.body = c.isNull(3) ? "" : c.getString(3);
        item.type = c.getInt(4);
        item.read = c.getInt(5);
        item.typeMMS = ItemMessage.IS_SMS;
        return item;
    }

    /**
     * Sets both the read and seen flags of one message, synchronously and without a permission
     * check.
     */
    public static void markMessageRead(Context context, long id) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.READ, 1);
        values.put(Telephony.Sms.SEEN, 1);
        context.getContentResolver().update(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id), values, null, null);
    }

    public static void markThreadMessageRead(Context context, long threadId) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.READ, 1);
        values.put(Telephony.Sms.SEEN, 1);
        // The READ=0 clause limits the update to rows still unread, so already-read messages are
        // not rewritten.
        context.getContentResolver().update(Telephony.Sms.CONTENT_URI, values,
                Telephony.Sms.THREAD_ID + "=? AND " + Telephony.Sms.READ + "=0", new String[]{"" + threadId});
    }

    /**
     * Deletes the conversations; locked messages stay unless deleteLocked is set.
     */
    public static void startDelete(Context context, boolean deleteLocked, ArrayList<Long> threadIds) {
        // One delete per thread through the thread URI; an empty list deletes nothing.
        for (Long threadId : threadIds) {
            context.getContentResolver().delete(ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId),
                    deleteLocked ? null : Telephony.Sms.LOCKED + "=0", null);
        }
    }

    /**
     * The thread's draft text, or "" when it has none.
     */
    public static String getDraft(Context context, long threadId) {
        String draft = "";
        // If several draft rows exist for the thread, only the first one the cursor returns is
        // used.
        Cursor c = context.getContentResolver().query(Telephony.Sms.Draft.CONTENT_URI, new String[]{Telephony.Sms.BODY},
                Telephony.Sms.THREAD_ID + "=?", new String[]{"" + threadId}, null);
        if (c != null) {
            if (c.moveToFirst() && !c.isNull(0)) {
                draft = c.getString(0);
            }
            c.close();
        }
        return draft;
    }

    /**
     * Replaces the thread's draft with this text, kept as a draft-type SMS; an empty text only
     * removes it. The draft goes to the thread of these recipients, which is the same thread
     * unless that one was deleted meanwhile.
     */
    public static void saveDraft(Context context, String draft, long threadId, long[] recipientIds) {
        ContentResolver resolver = context.getContentResolver();
        // The old draft is removed before anything else, which is how a null or empty text clears
        // it; a non-empty text is then inserted as a fresh row.
        resolver.delete(Telephony.Sms.Draft.CONTENT_URI, Telephony.Sms.THREAD_ID + "=?", new String[]{"" + threadId});
        if (draft == null || draft.isEmpty()) {
            return;
        }
        // A set drops duplicate addresses, so two recipient ids resolving to the same number count
        // once.
        Set<String> recipients = new HashSet<>();
        for (long recipientId : recipientIds) {
            recipients.add(getAddress(context, recipientId));
        }
        ContentValues values = new ContentValues();
        // An empty recipientIds array keeps the given threadId; otherwise getOrCreateThreadId
        // looks up the thread for exactly this address set, creating one when none exists.
        values.put(Telephony.Sms.THREAD_ID, recipients.isEmpty() ? threadId : Telephony.Threads.getOrCreateThreadId(context, recipients));
        values.put(Telephony.Sms.BODY, draft);
        values.put(Telephony.Sms.DATE, System.currentTimeMillis());
        resolver.insert(Telephony.Sms.Draft.CONTENT_URI, values);
    }

    /**
     * Turns a canonical-address id from RECIPIENT_IDS into its address text, or "" when the row is
     * missing or its address is null, which getNamePhoto treats as no contact.
     */
    private static String getAddress(Context context, long recipientId) {
        String address = "";
        Cursor c = context.getContentResolver().query(
                ContentUris.withAppendedId(Uri.parse("content://mms-sms/canonical-address"), recipientId),
                new String[]{Telephony.CanonicalAddressesColumns.ADDRESS}, null, null, null);
        if (c != null) {
            if (c.moveToFirst() && !c.isNull(0)) {
                address = c.getString(0);
            }
            c.close();
        }
        return address;
    }

    /**
     * {contact name or "", photo uri or ""} for the address, from the contacts store.
     */
    public static String[] getNamePhoto(Context context, String address) {
        String[] namePhoto = {"", ""};
        // An empty address returns {"", ""} without any query, which is the case for recipients
        // getAddress could not resolve.
        if (address == null || address.isEmpty()) {
            return namePhoto;
        }
        Cursor c = context.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address)),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI},
                null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                namePhoto[0] = c.isNull(0) ? "" : c.getString(0);
                namePhoto[1] = c.isNull(1) ? "" : c.getString(1);
            }
            c.close();
        }
        return namePhoto;
    }
}
