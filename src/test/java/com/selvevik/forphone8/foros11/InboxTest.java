/*
 * Robolectric tests that drive MainActivity's conversation list against SMS and contact rows
 * written through the content resolver. The static helpers seed messages, contacts and small PNG
 * files, then poll until background loading shows up in arrConversation and in the RecyclerView.
 * LinkTest reuses several of these helpers through static imports. Each test seeds its data before
 * starting the activity, because start waits for an exact number of conversations. waitUntil
 * alternates real sleeps with advancing the main looper's clock, so work on other threads and
 * main-thread callbacks both move forward.
 */
package com.selvevik.forphone8.foros11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevik.forphone8.foros11.activity.MainActivity;
import com.selvevik.forphone8.foros11.receiver.delivery.IncomingSmsReceiver;
import com.selvevik.forphone8.foros11.smsUltils.SMSUltils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;

/**
 * The inbox from the app's own start, with conversations put into the stand-in SMS store.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    /**
     * Read once when the class loads; every test date is an offset from it, so the order by date
     * within a run is fixed. Example: NOW - 50000 sorts after NOW - 60000.
     */
    static final long NOW = System.currentTimeMillis();

    @Before
    public void setUp() {
        // Runs first in each test because every helper below reads or writes through the content
        // resolver.
        DeviceStores.register();
        // Both read permissions are granted so the activity loads at once; the permission test
        // later denies READ_SMS again.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores an SMS the way the radio or the SMS library would and returns its thread id. */
    static long sms(String address, String body, long date, int type, int read) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("type", type);
        values.put("read", read);
        // The store fills in thread_id from the address, so two messages from one address share a
        // thread; the first test counts on that to get three conversations from four messages.
        Uri uri = app().getContentResolver().insert(Uri.parse("content://sms"), values);
        return longOf(uri, "thread_id");
    }

    /**
     * Reads one column of the first row at uri as a long; it is meant for a single-row uri such as
     * the one insert returns.
     */
    static long longOf(Uri uri, String column) {
        Cursor c = app().getContentResolver().query(uri, new String[]{column}, null, null, null);
        c.moveToFirst();
        long value = c.getLong(0);
        c.close();
        return value;
    }

    /**
     * Counts the rows that match selection with its ? args bound in order; a null projection
     * returns every column, which the count does not need.
     */
    static int count(Uri uri, String selection, String... args) {
        Cursor c = app().getContentResolver().query(uri, null, selection, args, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * The number goes in data1, the column that holds a phone row's number, so the inbox can show
     * the name in place of a matching address.
     */
    static void contact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("data1", number);
        app().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    /** A small PNG picture in the app's files folder. */
    static File picture(String name) throws IOException {
        File file = new File(app().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 bitmap is enough for an avatar to load; PNG is lossless, so the quality
            // 100 is a hint the encoder ignores.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Up to 300 rounds, each advancing the looper by 20 ms and sleeping 10 ms of real time. That
     * is about 6 s of looper time and at least 3 s of wall time. The extra settle before the
     * assert lets a condition met by the last round still pass.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            settle();
            Thread.sleep(10);
        }
        settle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs what the main thread has due within the next frames. */
    static void settle() {
        // idleFor moves the paused main looper's clock forward and runs every task due by then, so
        // postDelayed work and animations make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static MainActivity start(final int rows) throws InterruptedException {
        // setup carries the activity through create, start, resume and visible, which begins the
        // first load.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Example: start(10) needs exactly 10 conversations and at least 3 attached rows; start(0)
        // needs none of either, since min(0, 3) is 0.
        waitUntil(() -> activity.arrConversation.size() == rows && list(activity).getChildCount() >= Math.min(rows, 3));
        return activity;
    }

    static RecyclerView list(MainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.rv_sms);
    }

    static View row(MainActivity activity, int position) {
        // Settles first so any pending layout has run; the position must already be laid out, or
        // findViewHolderForAdapterPosition has no holder to return.
        settle();
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    static TextView text(MainActivity activity, int position, int id) {
        return (TextView) row(activity, position).findViewById(id);
    }

    static boolean bold(TextView view) {
        // True only for a style of exactly BOLD, so a bold italic face would count as not bold.
        return view.getTypeface() != null && view.getTypeface().getStyle() == Typeface.BOLD;
    }

    @Test
    public void listsConversationsNewestFirstWithSenderSnippetAndUnreadInBold() throws Exception {
        // Seeds three threads: one address with two messages, the newer unread; a two-address
        // group; and a thread with an empty address.
        contact("Ann Lee", "5550001");
        contact("Bob Ray", "5550003");
        sms("5550001", "old one", NOW - 60000, 1, 1);
        sms("5550001", "see you", NOW - 50000, 1, 0);
        // Only one of the two group numbers has a contact, so the sender line should join a number
        // and a name.
        long group = Telephony.Threads.getOrCreateThreadId(app(), new HashSet<>(Arrays.asList("5550002", "5550003")));
        // Written straight into the thread with no address or date, as a sent message (type 2) of
        // the group.
        ContentValues values = new ContentValues();
        values.put("thread_id", group);
        values.put("body", "hi all");
        values.put("type", 2);
        app().getContentResolver().insert(Uri.parse("content://sms"), values);
        // A thread created for an empty recipient, which the inbox should show as Anonymous.
        long anonymous = Telephony.Threads.getOrCreateThreadId(app(), "");
        // values still holds the type, and the body is overwritten; the older date puts this
        // thread last.
        values.put("thread_id", anonymous);
        values.put("body", "who");
        values.put("date", NOW - 90000);
        app().getContentResolver().insert(Uri.parse("content://sms"), values);

        MainActivity activity = start(3);

        String first = text(activity, 0, R.id.tv_sender).getText().toString();
        // Either order is accepted because a HashSet of recipients has no fixed order.
        assertTrue(first, first.equals("5550002 & Bob Ray") || first.equals("Bob Ray & 5550002"));
        assertEquals("hi all", text(activity, 0, R.id.tv_message_content).getText().toString());
        assertEquals("Ann Lee", text(activity, 1, R.id.tv_sender).getText().toString());
        assertEquals("see you", text(activity, 1, R.id.tv_message_content).getText().toString());
        // The unread newest message of the one-address thread is shown in bold.
        assertTrue(bold(text(activity, 1, R.id.tv_message_content)));
        assertFalse(bold(text(activity, 0, R.id.tv_message_content)));
        assertEquals("Anonymous", text(activity, 2, R.id.tv_sender).getText().toString());
    }

    @Test
    public void pagesPastTenThreadsWhenTheLoadingRowShows() throws Exception {
        // Twelve one-message threads, the address counting up as the date goes back. Example: i =
        // 0 gives 5551010 at NOW, and i = 11 gives 5551021 eleven seconds earlier.
        for (int i = 0; i < 12; i++) {
            sms("55510" + (10 + i), "text " + i, NOW - i * 1000, 1, 1);
        }
        File photo = picture("photo.png");
        // A phone row with a number and a photo but no name, matching only the newest thread.
        ContentValues values = new ContentValues();
        values.put("data1", "5551010");
        values.put("photo_uri", Uri.fromFile(photo).toString());
        app().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
        final MainActivity activity = start(10);
        // The first page holds 10 threads, and the adapter adds one more item for the loading row.
        assertEquals(11, list(activity).getAdapter().getItemCount());
        // With no display name on the contact, the sender line falls back to the number.
        assertEquals("55510" + 10, text(activity, 0, R.id.tv_sender).getText().toString());
        // The photo loads off the main thread, so the test polls until the avatar has a drawable.
        waitUntil(() -> avatar(row(activity, 0)) != null);

        // Bringing the loading row at position 10 on screen starts the next page.
        list(activity).scrollToPosition(10);
        waitUntil(() -> activity.arrConversation.size() == 12);
        // 12 items and no loading row, since the second page held the last two threads.
        assertEquals(12, list(activity).getAdapter().getItemCount());
        assertEquals("55510" + 21, activity.arrConversation.get(11).numbers[0]);
        // a recycled row keeps no other contact's photo
        for (int i = 0; i < list(activity).getChildCount(); i++) {
            View row = list(activity).getChildAt(i);
            // Only the thread at position 0 has a contact photo, so every other attached row must
            // show none.
            assertTrue(list(activity).getChildAdapterPosition(row) == 0 || avatar(row) == null);
        }

        // A row bound again before its photo arrives shows no photo of the earlier binding.
        File late = picture("late.png");
        // Takes the second attached row so it has an adapter position other than the one with a
        // photo.
        RecyclerView.ViewHolder holder = list(activity).getChildViewHolder(list(activity).getChildAt(1));
        int position = holder.getAdapterPosition();
        activity.arrConversation.get(position).uriPhotos = new String[]{Uri.fromFile(late).toString()};
        // The first binding starts loading the late picture; the second, with an empty photo,
        // comes before that load can finish.
        list(activity).getAdapter().bindViewHolder(holder, position);
        activity.arrConversation.get(position).uriPhotos = new String[]{""};
        list(activity).getAdapter().bindViewHolder(holder, position);
        // About 1 s of real time and 2 s of looper time, so any photo load still running from the
        // first binding has landed before the check.
        for (int i = 0; i < 100; i++) {
            settle();
            Thread.sleep(10);
        }
        assertEquals(null, avatar(holder.itemView));
    }

    static Drawable avatar(View row) {
        // Null when the avatar view has no drawable set.
        return ((ImageView) row.findViewById(R.id.imv_avatar)).getDrawable();
    }

    @Test
    public void mergesNewAndChangedThreadsOnAnIncomingSmsEvent() throws Exception {
        // Two read threads exist before start, so the event below must both add a thread and
        // update one.
        sms("5550001", "first", NOW - 9000, 1, 1);
        sms("5550002", "second", NOW - 8000, 1, 1);
        final MainActivity activity = start(2);

        // A newer unread message in an existing thread, followed by a message that opens a new
        // thread.
        sms("5550001", "first again", NOW - 1000, 1, 0);
        sms("5550003", "newcomer", NOW, 1, 0);
        // Posts the same event the incoming SMS receiver posts, and the activity reloads from it.
        EventBus.getDefault().post(new IncomingSmsReceiver.IncomingSmsMessageEvent());
        // The wait also needs currentSMSUpdater to be null again, so the checks below run after
        // the update has finished.
        waitUntil(() -> activity.arrConversation.size() == 3 && activity.currentSMSUpdater == null);

        // Newest first: newcomer at NOW, then first again at NOW - 1000, then second at NOW -
        // 8000.
        assertEquals("newcomer", activity.arrConversation.get(0).body);
        assertEquals("first again", activity.arrConversation.get(1).body);
        assertEquals(0, activity.arrConversation.get(1).read);
        assertEquals("second", activity.arrConversation.get(2).body);
        // The row on screen must also change, not just the list behind it.
        waitUntil(() -> "newcomer".equals(text(activity, 0, R.id.tv_message_content).getText().toString()));
    }

    @Test
    public void deleteButtonOfASwipedRowDeletesTheConversation() throws Exception {
        // The thread id is kept so the store can be checked for leftovers after the delete.
        long gone = sms("5550001", "bye", NOW, 1, 1);
        sms("5550002", "stay", NOW - 1000, 1, 1);
        MainActivity activity = start(2);

        // Clicks the row's delete button directly, without a swipe gesture first.
        text(activity, 0, R.id.tv_clear).performClick();

        // No message of the deleted thread is left in the store.
        assertEquals(0, count(Uri.parse("content://sms"), "thread_id=?", "" + gone));
        assertEquals(1, activity.arrConversation.size());
        assertEquals("stay", activity.arrConversation.get(0).body);
    }

    @Test
    public void editModeReadsMarkedOrAllThreadsAndDeletesMarkedOnes() throws Exception {
        // Both messages start unread, so the first read action can be told apart from the second.
        long first = sms("5550001", "one", NOW, 1, 0);
        long second = sms("5550002", "two", NOW - 1000, 1, 0);
        final MainActivity activity = start(2);

        // In edit mode each row shows a check mark view.
        activity.findViewById(R.id.tv_edit).performClick();
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.imv_checked).getVisibility());
        // A tap on a row in edit mode marks it rather than opening it.
        row(activity, 0).performClick();
        // With one thread marked, Read marks only that thread as read and then leaves edit mode.
        activity.findViewById(R.id.tv_read).performClick();
        waitUntil(() -> !activity.isEditing);
        assertEquals(0, count(Uri.parse("content://sms"), "read=0 AND thread_id=?", "" + first));
        assertEquals(1, count(Uri.parse("content://sms"), "read=0 AND thread_id=?", "" + second));
        assertFalse(bold(text(activity, 0, R.id.tv_message_content)));

        activity.findViewById(R.id.tv_edit).performClick();
        // With nothing marked, Read marks every thread as read.
        activity.findViewById(R.id.tv_read).performClick();
        waitUntil(() -> !activity.isEditing);
        assertEquals(0, count(Uri.parse("content://sms"), "read=0"));

        activity.findViewById(R.id.tv_edit).performClick();
        // Marks the second row, which holds the older thread, and deletes it.
        row(activity, 1).performClick();
        activity.findViewById(R.id.tv_delete_all).performClick();
        assertEquals(0, count(Uri.parse("content://sms"), "thread_id=?", "" + second));
        assertEquals(1, activity.arrConversation.size());
        assertEquals(first, activity.arrConversation.get(0).threadId);

        // A marked thread that another app deleted and a reload dropped: Delete lets go of its mark.
        activity.findViewById(R.id.tv_edit).performClick();
        row(activity, 0).performClick();
        // Deletes the thread behind the activity's back, as another app would.
        app().getContentResolver().delete(ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, first), null, null);
        // Replays a granted result for the SMS permission to make the activity reload; 0 is
        // PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(SMSUltils.SMS_PERMISSION_REQUEST_CODE, new String[]{Manifest.permission.READ_SMS}, new int[]{0});
        // Waits until the list is empty and currentSMSLoader is null, so the reload is done before
        // Delete is pressed.
        waitUntil(() -> activity.arrConversation.isEmpty() && activity.currentSMSLoader == null);
        activity.findViewById(R.id.tv_delete_all).performClick();
        // A disabled Delete button shows that no mark is left.
        assertFalse(activity.findViewById(R.id.tv_delete_all).isEnabled());
    }

    @Test
    public void withoutReadPermissionTheInboxAsksAndLoadsOnceGranted() throws Exception {
        sms("5550001", "hello", NOW, 1, 0);
        // Undoes the grant made in setUp, so the activity starts without read access.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_SMS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The activity asks for the permission during setup, with the request code that SMSUltils
        // defines.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(SMSUltils.SMS_PERMISSION_REQUEST_CODE, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_SMS));
        assertEquals(0, activity.arrConversation.size());

        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS);
        // Replays the callback with 0, PERMISSION_GRANTED, the same way a user's grant arrives.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        waitUntil(() -> activity.arrConversation.size() == 1);
    }

    @Test
    public void asksToBecomeTheDefaultSmsAppOnlyWhenItIsNot() throws Exception {
        // At start the app is not the default SMS app, so the activity asks to become it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.getAction());
        assertEquals(app().getPackageName(), ask.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

        // Once the SMS role is available, askForDefaultSmsApp asks through RoleManager instead.
        shadowOf(app().getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
        SMSUltils.askForDefaultSmsApp(activity, 7);
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // With the app as the default, it asks nothing; getNextStartedActivityForResult returns
        // null when no request is queued.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app().getPackageName());
        assertTrue(SMSUltils.isDefaultSmsApp(activity));
        SMSUltils.askForDefaultSmsApp(activity, 7);
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }
}
