/*
 * Robolectric tests of sending from a conversation, from the new-message sheet and from
 * RespondViaMessageService, with Robolectric's SmsManager shadow recording each multipart send.
 * setUp makes the app the default SMS app, registers an isms binder, clears the last recorded
 * send, seeds one read inbox message and starts MainActivity, so every test begins with one
 * conversation. A test fires a recorded sent PendingIntent with a result code to play the radio's
 * answer. It then polls with waitFor until the message list and the SMS store reflect that answer.
 * Messages are read from the fragment's private contentMessageData through reflection.
 */
package com.selvevik.forphone8.foros11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.android.ex.chips.RecipientEditTextView;
import com.android.internal.telephony.ISms;
import com.selvevik.forphone8.foros11.activity.MainActivity;
import com.selvevik.forphone8.foros11.entity.ItemMessage;
import com.selvevik.forphone8.foros11.fragment.MessageDetailFragment;
import com.selvevik.forphone8.foros11.service.RespondViaMessageService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sending (jobs 8, 9, 17), the sent status (job 23) and the respond-via-message service. The radio is Robolectric's SmsManager
 * shadow: a test fires the sent PendingIntent it recorded, as the radio would.
 */
@RunWith(RobolectricTestRunner.class)
public class SendTest {

    private Application app;
    private MainActivity activity;
    private ShadowSmsManager radio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceStores.register();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        // Sending requires the default role; the not-default test sets another package again after
        // this.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // The phone's SMS service, which SmsManager.divideMessage asks for the subscription.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            // The AIDL Default stub answers each call with default values; only asBinder is given
            // a real object, so the service can be registered.
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        radio = shadowOf(SmsManager.getDefault());
        // Clears any recorded send, so awaitSent sees only sends made by this test.
        radio.clearLastSentMultipartTextMessageParams();
        // The single inbox message that openConversation waits for, dated a minute back so replies
        // sort after it.
        ContentValues values = new ContentValues();
        values.put("address", "5550100");
        values.put("body", "Hi there");
        values.put("date", System.currentTimeMillis() - 60000);
        values.put("read", 1);
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void replyIsSentAndItsPlaceholderBecomesTheStoredMessage() throws Exception {
        MessageDetailFragment conversation = openConversation();
        // A drawing replaced by a picture that is then closed leaves plain text to send.
        conversation.sentMedia(new ArrayList<>(), 0);
        conversation.onSelected(Uri.parse("content://media/external/images/media/1"), true);
        conversation.getView().findViewById(R.id.imTabTextClose).performClick();
        reply(conversation, "Hello back");
        ShadowSmsManager.TextMultipartParams sent = awaitSent();
        assertEquals("5550100", sent.getDestinationAddress());
        // Before the sent intent fires, the newest list entry is a placeholder with id -1.
        assertEquals(-1, messages(conversation).get(0).id);
        // The input box is cleared as soon as the reply goes out.
        assertEquals("", ((EditText) conversation.getView().findViewById(R.id.edt_message_input)).getText().toString());

        // RESULT_OK is the code the radio reports for a message that went out.
        sent.getSentIntents().get(0).send(Activity.RESULT_OK);
        // The placeholder is swapped for the stored row, whose real id is no longer -1.
        waitFor(() -> messages(conversation).get(0).id != -1);
        ItemMessage stored = messages(conversation).get(0);
        assertEquals("Hello back", stored.body);
        assertEquals(ItemMessage.SENT, stored.type);
        // The store holds the sent type as well, not just the list.
        assertEquals(ItemMessage.SENT, typeInStore(stored.id));
        assertEquals(View.GONE, bubble(conversation, 0).findViewById(R.id.imv_resend).getVisibility());
    }

    @Test
    public void failedSendShowsResendAndResendSendsAgain() throws Exception {
        MessageDetailFragment conversation = openConversation();
        reply(conversation, "Try this");
        // A generic failure code makes the reply get stored as failed.
        awaitSent().getSentIntents().get(0).send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        waitFor(() -> messages(conversation).get(0).id != -1);
        long failedId = messages(conversation).get(0).id;
        assertEquals(ItemMessage.FAILED, typeInStore(failedId));
        View resend = bubble(conversation, 0).findViewById(R.id.imv_resend);
        assertEquals(View.VISIBLE, resend.getVisibility());
        // A failed bubble uses the failure background, checked through the resource the drawable
        // was made from.
        assertEquals(R.drawable.message_detail_my_text_fail_background,
                shadowOf(bubble(conversation, 0).findViewById(R.id.ll_message_container).getBackground()).getCreatedFromResId());

        // Clears the recorded send so awaitSent waits for the resend, not the first attempt.
        radio.clearLastSentMultipartTextMessageParams();
        resend.performClick();
        awaitSent().getSentIntents().get(0).send(Activity.RESULT_OK);
        waitFor(() -> messages(conversation).get(0).id != -1);
        // The inbox message plus the resent reply; the failed row has left both the list and the
        // store, so typeInStore returns -1.
        assertEquals(2, messages(conversation).size());
        assertEquals(-1, typeInStore(failedId));
        assertEquals(ItemMessage.SENT, typeInStore(messages(conversation).get(0).id));
    }

    @Test
    public void newMessageGoesToEachRecipientAndAddsOneGroupRow() throws Exception {
        activity.findViewById(R.id.imv_new_message).performClick();
        // One second of looper time lets the sheet finish sliding up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View sheet = activity.newMessageFragment.getView();
        RecipientEditTextView to = sheet.findViewById(R.id.edt_contact);
        sheet.findViewById(R.id.imv_send_btn).performClick();
        // Sending with no recipient only shows a toast.
        assertEquals("No recipient ...", ShadowToast.getTextOfLatestToast());
        // A drawing left behind by Cancel does not hold back the next text.
        activity.newMessageFragment.sentMedia(new ArrayList<>(), 0);
        sheet.findViewById(R.id.tv_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.imv_new_message).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Types through an InputConnection as a keyboard would; DONE after each number turns it
        // into a recipient chip.
        InputConnection keyboard = to.onCreateInputConnection(new EditorInfo());
        for (String number : new String[]{"5550111", "5550122"}) {
            for (char c : number.toCharArray()) {
                keyboard.commitText(String.valueOf(c), 1);
            }
            keyboard.performEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        assertEquals(2, to.getRecipients().length);
        ((EditText) sheet.findViewById(R.id.edt_message_input)).setText("To you both");
        // A drawing that a picture replaced does not hold back the text once the picture is closed.
        activity.newMessageFragment.sentMedia(new ArrayList<>(), 0);
        // The second argument is false here, where the conversation test passes true.
        activity.newMessageFragment.onSelected(Uri.parse("content://media/external/images/media/1"), false);
        sheet.findViewById(R.id.imv_send_btn).performClick();
        // With a picture attached, Send shows a toast and stores no text.
        assertEquals("Sending image will be available on next update ...", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("body=?", "To you both"));

        sheet.findViewById(R.id.imTabTextClose).performClick();
        sheet.findViewById(R.id.imv_send_btn).performClick();
        // Type 4 is the outbox type in Telephony. Three rows means one per recipient plus one
        // group row with no address.
        waitFor(() -> count("body=? AND type=4", "To you both") == 3 && radio.getLastSentMultipartTextMessageParams() != null);
        assertEquals(1, count("body=? AND address='5550111'", "To you both"));
        assertEquals(1, count("body=? AND address='5550122'", "To you both"));
        assertEquals(1, count("body=? AND address IS NULL", "To you both"));
    }

    @Test
    public void notDefaultSmsAppAsksToBecomeItAndSendsNothing() throws Exception {
        // Another package becomes the default, so Send must not send.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        MessageDetailFragment conversation = openConversation();
        // Clears activities started while opening, so the next one comes from the reply.
        shadowOf(activity).clearNextStartedActivities();
        reply(conversation, "Not yet");
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertNotNull(ask);
        // The list still holds only the inbox message, so no placeholder was added.
        assertEquals(1, messages(conversation).size());
        assertEquals(0, count("body=?", "Not yet"));
        // A short real wait lets any send running on another thread reach the radio before the
        // check.
        Thread.sleep(200);
        assertNull(radio.getLastSentMultipartTextMessageParams());
    }

    @Test
    public void respondViaMessageSendsTheTextAndStops() throws Exception {
        // The number comes from the smsto uri and the text from EXTRA_TEXT.
        Intent respond = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:5550133"))
                .putExtra(Intent.EXTRA_TEXT, "Can't talk now");
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        RespondViaMessageService service = Robolectric.buildService(RespondViaMessageService.class, respond)
                .create().startCommand(0, 1).get();
        assertEquals("5550133", awaitSent().getDestinationAddress());
        assertEquals("Can't talk now", radio.getLastSentMultipartTextMessageParams().getParts().get(0));
        // The service stops itself once it has handed the text to the radio.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private MessageDetailFragment openConversation() throws Exception {
        RecyclerView inbox = activity.findViewById(R.id.rv_sms);
        // Waits for a first attached inbox row, since the first load runs in the background.
        waitFor(() -> inbox.getChildCount() > 0);
        inbox.getChildAt(0).performClick();
        idle();
        MessageDetailFragment conversation = activity.messageDetailFragment;
        // One message means the seeded inbox message has loaded into the conversation.
        waitFor(() -> messages(conversation).size() == 1);
        return conversation;
    }

    private void reply(MessageDetailFragment conversation, String text) {
        ((EditText) conversation.getView().findViewById(R.id.edt_message_input)).setText(text);
        conversation.getView().findViewById(R.id.imv_send_btn).performClick();
        // Runs the main-thread work the click posted, such as the placeholder and the cleared
        // input.
        idle();
    }

    private ShadowSmsManager.TextMultipartParams awaitSent() throws Exception {
        waitFor(() -> radio.getLastSentMultipartTextMessageParams() != null);
        return radio.getLastSentMultipartTextMessageParams();
    }

    private static List<ItemMessage> messages(MessageDetailFragment conversation) {
        // Reads the fragment's private list by reflection; the newest message is at index 0.
        return ReflectionHelpers.getField(conversation, "contentMessageData");
    }

    private static View bubble(MessageDetailFragment conversation, int position) {
        RecyclerView list = conversation.getView().findViewById(R.id.rv_message_detail);
        // Idles first so the adapter has laid out the rows for the latest list.
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private int typeInStore(long id) {
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms/" + id), null, null, null, null)) {
            // Returns -1 when no row has that id, for example after a failed message has been
            // deleted.
            return c.moveToFirst() ? c.getInt(c.getColumnIndex("type")) : -1;
        }
    }

    private int count(String selection, String body) {
        // The one ? in selection is bound to body; other conditions are written into the selection
        // as literals.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, selection, new String[]{body}, null)) {
            return c.getCount();
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 300 rounds of idle and a 10 ms sleep, checking again after a last idle before the
        // assert.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue(condition.call());
    }

    private static void idle() {
        // idle runs only tasks due now and leaves the clock where it is, unlike InboxTest's
        // settle, so tasks posted with a delay wait.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
