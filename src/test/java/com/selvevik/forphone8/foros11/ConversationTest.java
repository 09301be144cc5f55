/*
 * Drives the main screen through one contact's thread of three messages: opening it from the first
 * inbox row, checking bubble order and read state, keeping a draft across leaving and reopening,
 * taking in messages announced on the event bus, and using the profile to call or open the
 * contact. Each test starts from setUp, which registers the store providers and a fresh event bus,
 * grants the read permissions and inserts the contact and messages. The open helper waits until
 * the detail fragment has a view and a non-empty list, and the other helpers read views from that
 * fragment, so they only work after open.
 */
package com.selvevik.forphone8.foros11;

import static com.selvevik.forphone8.foros11.InboxTest.NOW;
import static com.selvevik.forphone8.foros11.InboxTest.app;
import static com.selvevik.forphone8.foros11.InboxTest.contact;
import static com.selvevik.forphone8.foros11.InboxTest.count;
import static com.selvevik.forphone8.foros11.InboxTest.row;
import static com.selvevik.forphone8.foros11.InboxTest.settle;
import static com.selvevik.forphone8.foros11.InboxTest.sms;
import static com.selvevik.forphone8.foros11.InboxTest.start;
import static com.selvevik.forphone8.foros11.InboxTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selvevik.forphone8.foros11.activity.MainActivity;
import com.selvevik.forphone8.foros11.fragment.ProfileDetailFragment;
import com.selvevik.forphone8.foros11.receiver.delivery.IncomingSmsReceiver;
import com.selvevik.forphone8.foros11.smsUltils.PhoneCallUltils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A conversation opened from the inbox of the app's own start, on the stand-in SMS store.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    /**
     * Thread id returned when the first message is inserted; the draft test queries the draft
     * store by it.
     */
    private long thread;

    @Before
    public void setUp() {
        // Must run before any store access, because the helpers and the app both query the sms,
        // contacts and media authorities it installs.
        DeviceStores.register();
        // CALL_PHONE is not granted here, and the profile test relies on that to see the call
        // permission requested first.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        // Gives the number a name, which the toolbar and profile must show instead of the bare
        // number.
        contact("Ann Lee", "5550001");
        // Three messages one second apart, oldest first; the conversation lists them newest first,
        // so "are you there" lands at adapter position 0 and "hi" at 2.
        thread = sms("5550001", "hi", NOW - 3000, 1, 1);
        sms("5550001", "hello", NOW - 2000, 2, 1);
        sms("5550001", "are you there", NOW - 1000, 1, 0);
    }

    /**
     * Clicks an inbox row and returns the same activity, so calls chain as open(start(1), 0).
     */
    static MainActivity open(final MainActivity activity, int position) throws InterruptedException {
        row(activity, position).performClick();
        // Checking the item count as well keeps callers from reading bubbles before the
        // asynchronous load has filled the list.
        waitUntil(() -> activity.messageDetailFragment != null && activity.messageDetailFragment.getView() != null
                && messages(activity).getAdapter().getItemCount() > 0);
        return activity;
    }

    static RecyclerView messages(MainActivity activity) {
        return (RecyclerView) activity.messageDetailFragment.getView().findViewById(R.id.rv_message_detail);
    }

    private static String bubble(MainActivity activity, int position) {
        // Settling first lets layout run; otherwise findViewHolderForAdapterPosition can return
        // null for a position that is not bound yet.
        settle();
        View row = messages(activity).findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.message_content)).getText().toString();
    }

    private static EditText input(MainActivity activity) {
        return (EditText) activity.messageDetailFragment.getView().findViewById(R.id.edt_message_input);
    }

    @Test
    public void openingShowsMessagesNewestAtTheBottomAndMarksThemRead() throws Exception {
        MainActivity activity = open(start(1), 0);

        assertEquals("Ann Lee", ((TextView) activity.findViewById(R.id.message_detail_toolbar)
                .findViewById(R.id.tv_sender)).getText().toString());
        // All three messages of the thread, and no more.
        assertEquals(3, messages(activity).getAdapter().getItemCount());
        assertEquals("are you there", bubble(activity, 0));
        assertEquals("hi", bubble(activity, 2));
        // A larger y for position 0 means the list is laid out bottom-up, so the newest bubble
        // sits below the oldest.
        assertTrue(messages(activity).findViewHolderForAdapterPosition(0).itemView.getY()
                > messages(activity).findViewHolderForAdapterPosition(2).itemView.getY());
        // Opening the thread must leave no row with read=0 anywhere in the SMS store.
        assertEquals(0, count(Uri.parse("content://sms"), "read=0"));
    }

    @Test
    public void aDraftIsKeptAcrossLeavingAndReopeningAndNeverShowsAsABubble() throws Exception {
        final MainActivity activity = open(start(1), 0);
        input(activity).setText("see you at five");
        // Leaving with text in the input is what saves the draft.
        activity.onBackPressed();
        // Waits until the fragment and its list are gone, so the draft has been written before the
        // store is counted.
        waitUntil(() -> activity.messageDetailFragment == null && activity.findViewById(R.id.rv_message_detail) == null);
        // Exactly one draft for this thread; a duplicate save would show as 2.
        assertEquals(1, count(Uri.parse("content://sms/draft"), "thread_id=?", "" + thread));
        // The inbox entry still shows the last real message, not the draft text.
        assertEquals("are you there", activity.arrConversation.get(0).body);

        // Reopening the same row must restore the draft into the input without adding it as a
        // fourth bubble.
        open(activity, 0);
        assertEquals("see you at five", input(activity).getText().toString());
        assertEquals(3, messages(activity).getAdapter().getItemCount());

        // Leaving with an empty input deletes the draft, so the draft store ends up empty.
        input(activity).setText("");
        activity.onBackPressed();
        assertEquals(0, count(Uri.parse("content://sms/draft"), null));
    }

    @Test
    public void anIncomingSmsAppearsAtTheBottomOfTheOpenConversationAndIsRead() throws Exception {
        final MainActivity activity = open(start(1), 0);
        // Both are dated after NOW, so they are newer than every message from setUp.
        sms("5550001", "one more", NOW + 1000, 1, 0);
        sms("5550001", "and another", NOW + 2000, 1, 0);
        // The rows are stored first and only then announced, as the receiver's event would after
        // storing them.
        EventBus.getDefault().post(new IncomingSmsReceiver.IncomingSmsMessageEvent());
        // 3 earlier messages plus 2 new ones.
        waitUntil(() -> messages(activity).getAdapter().getItemCount() == 5);

        // Newest at position 0, so the later "and another" sits below "one more".
        assertEquals("and another", bubble(activity, 0));
        assertEquals("one more", bubble(activity, 1));
        assertEquals(0, count(Uri.parse("content://sms"), "read=0"));
    }

    @Test
    public void profileCallsTheFirstNumberAndOpensTheContactEditorOrCreateScreen() throws Exception {
        // A second thread from a number with no contact; dated NOW - 5000, it is older than all of
        // Ann's messages, so Ann stays inbox row 0 and this becomes entry 1.
        sms("5550009", "stranger", NOW - 5000, 1, 1);
        final MainActivity activity = open(start(2), 0);
        activity.findViewById(R.id.imv_info).performClick();
        settle();
        View profile = activity.getSupportFragmentManager().findFragmentByTag("ProfileDetailFragment").getView();
        assertEquals("Ann Lee", ((TextView) profile.findViewById(R.id.tv_name)).getText().toString());

        profile.findViewById(R.id.imv_call).performClick();
        // Without CALL_PHONE the first click only requests the permission with this code; no call
        // is started yet.
        assertEquals(PhoneCallUltils.PHONE_CALL_PERMISSION_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once granted, the same click starts the call to the thread's number.
        profile.findViewById(R.id.imv_call).performClick();
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550001", call.getDataString());

        profile.findViewById(R.id.ll_info).performClick();
        Intent edit = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // A known contact opens the contacts editor at its lookup URI, built here from id 1 and
        // key lookup1.
        assertEquals(ContactsContract.Contacts.getLookupUri(1, "lookup1"), edit.getData());
        // A contact deleted since the thread was read opens nothing.
        app().getContentResolver().delete(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null);
        // Clears earlier started intents so the null check below sees only what the next click
        // starts.
        shadowOf(app()).clearNextStartedActivities();
        profile.findViewById(R.id.ll_info).performClick();
        assertNull(shadowOf(app()).getNextStartedActivity());

        // As the system recreates it: from its class name and its arguments read back from a parcel.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(activity.getSupportFragmentManager().findFragmentByTag("ProfileDetailFragment").getArguments());
        parcel.setDataPosition(0);
        Fragment recreated = Fragment.instantiate(activity, ProfileDetailFragment.class.getName(), parcel.readBundle());
        // commitNow runs the transaction synchronously, so the recreated fragment has a view on
        // the next line.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fl_new_message, recreated).commitNow();
        assertEquals("Ann Lee", ((TextView) recreated.getView().findViewById(R.id.tv_name)).getText().toString());
        activity.getSupportFragmentManager().beginTransaction().remove(recreated).commitNow();

        // Done closes this profile, so the next lookup by tag finds the one opened for the other
        // thread.
        profile.findViewById(R.id.tv_done).performClick();
        settle();
        // Opens the profile straight from inbox entry 1, the thread of the number with no contact.
        activity.onImvInfoClick(activity.arrConversation.get(1));
        settle();
        activity.getSupportFragmentManager().findFragmentByTag("ProfileDetailFragment").getView()
                .findViewById(R.id.ll_info).performClick();
        Intent create = shadowOf(app()).getNextStartedActivity();
        // A number with no contact gets the show-or-create screen, given the number as a tel: URI.
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, create.getAction());
        assertEquals("tel:5550009", create.getDataString());
    }
}
