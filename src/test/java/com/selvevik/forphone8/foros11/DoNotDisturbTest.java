/*
 * Checks that the profile's do-not-disturb switch for one number survives a fresh start and
 * suppresses notifications only for SMS from that number. It also checks that an SMS is written to
 * the inbox only while the app is the default SMS package, that notification sound and vibration
 * follow the session settings, and that an MMS push is ignored. receive wraps a PDU from pdu in an
 * SMS_DELIVER broadcast, lets the main looper settle, then collects and cancels every posted
 * notification, so each call sees only its own. profileSwitch starts the app anew on each call,
 * which is how persistence is checked.
 */
package com.selvevik.forphone8.foros11;

import static com.selvevik.forphone8.foros11.InboxTest.NOW;
import static com.selvevik.forphone8.foros11.InboxTest.app;
import static com.selvevik.forphone8.foros11.InboxTest.count;
import static com.selvevik.forphone8.foros11.InboxTest.row;
import static com.selvevik.forphone8.foros11.InboxTest.settle;
import static com.selvevik.forphone8.foros11.InboxTest.sms;
import static com.selvevik.forphone8.foros11.InboxTest.start;
import static com.selvevik.forphone8.foros11.InboxTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.widget.ImageView;

import com.selvevik.forphone8.foros11.activity.MainActivity;
import com.selvevik.forphone8.foros11.fragment.setting.SettingFragment;
import com.selvevik.forphone8.foros11.receiver.delivery.IncomingMmsReceiver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

/**
 * The profile's do-not-disturb switch, from the app's own start, and what it does to the
 * notifications of incoming SMS (delivered as the radio delivers them: GSM PDUs in an SMS_DELIVER
 * broadcast).
 */
@RunWith(RobolectricTestRunner.class)
public class DoNotDisturbTest {

    @Before
    public void setUp() {
        DeviceStores.register();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        // Makes the app the default SMS package, the condition under which a received SMS is
        // stored.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app().getPackageName());
        // A single thread, so inbox row 0 is the conversation every profile opens.
        sms("5550001", "hi", NOW, 1, 1);
    }

    /** Opens the only conversation's profile and returns its do-not-disturb switch. */
    private static ImageView profileSwitch() throws InterruptedException {
        // A new activity on each call, so a second call reads the switch state back as a fresh
        // start would.
        final MainActivity activity = start(1);
        row(activity, 0).performClick();
        waitUntil(() -> activity.messageDetailFragment != null);
        activity.findViewById(R.id.imv_info).performClick();
        settle();
        // The switch image is found inside the profile fragment, looked up by its tag.
        return (ImageView) activity.getSupportFragmentManager().findFragmentByTag("ProfileDetailFragment")
                .getView().findViewById(R.id.imv_do_not_disturb);
    }

    private static void toggle(ImageView profileSwitch) {
        // The click goes to the enclosing row, found from the root view, rather than to the image
        // itself.
        profileSwitch.getRootView().findViewById(R.id.ll_do_not_disturb).performClick();
    }

    private static int shown(ImageView image) {
        // Returns the resource id the drawable was created from, which is how switch_on and
        // switch_off are told apart.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** A hand-built GSM SMS-DELIVER PDU with a UCS-2 body. */
    private static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                       // no service centre address
        out.write(0x04);                       // SMS-DELIVER
        // The address length counts digits, not bytes, so "5550001" writes 7.
        out.write(from.length());
        out.write(0x81);                       // national number
        // Odd digit counts are padded with F so the digits fill whole bytes; "5550001" becomes
        // "5550001F", four bytes.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Semi-octet order: each digit pair is stored with its second digit in the high
            // nibble, so "50" gives 0x05 and "1F" gives 0xF1.
            out.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        out.write(0x00);                       // protocol id
        out.write(0x08);                       // UCS-2
        out.write(new byte[]{0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // With UCS-2 the length byte counts bytes, so "ring" is written with length 8.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    private static List<Notification> receive(String from, String body) {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        intent.putExtra("pdus", new Object[]{pdu(from, body)});
        // Tells the platform's message parser to read the PDUs in GSM format.
        intent.putExtra("format", "3gpp");
        app().sendBroadcast(intent);
        // Lets the receiver finish its work before notifications are collected.
        settle();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Cancelling after reading keeps the notifications of one receive out of the next.
        manager.cancelAll();
        return shown;
    }

    @Test
    public void doNotDisturbPersistsAndSilencesOnlyThatNumber() throws Exception {
        ImageView profileSwitch = profileSwitch();
        assertEquals(R.drawable.switch_off, shown(profileSwitch));
        toggle(profileSwitch);
        assertEquals(R.drawable.switch_on, shown(profileSwitch));

        // a new start of the app reads it back
        assertEquals(R.drawable.switch_on, shown(profileSwitch()));

        // The silenced number's SMS still arrives but posts nothing.
        assertEquals(0, receive("5550001", "quiet please").size());
        // A different number still notifies, titled with the bare number because no contact exists
        // in this test, and with the decoded body as text.
        List<Notification> other = receive("5550002", "hello there");
        assertEquals(1, other.size());
        assertEquals("5550002", other.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello there", other.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void switchingItOffLetsTheNumberNotifyAgain() throws Exception {
        ImageView profileSwitch = profileSwitch();
        toggle(profileSwitch);
        // Two toggles return the switch to off, and a fresh start reads it back as off.
        toggle(profileSwitch);
        assertEquals(R.drawable.switch_off, shown(profileSwitch));
        assertEquals(R.drawable.switch_off, shown(profileSwitch()));
        // The number notifies again once the switch is off.
        assertEquals(1, receive("5550001", "ring").size());
    }

    @Test
    public void anSmsIsStoredOnlyAsDefaultAppAndNotifiesPerTheSettingsWhileMmsIsIgnored() {
        // Before any setting is changed, the SMS is stored in the inbox and notifies with the
        // first SOUND_TYPE entry as sound and with a vibration pattern.
        List<Notification> shown = receive("5550003", "stored");
        assertEquals(1, count(Uri.parse("content://sms/inbox"), "body=?", "stored"));
        assertTrue(shown.get(0).sound.toString().endsWith("/" + SettingFragment.SOUND_TYPE[0]));
        assertNotNull(shown.get(0).vibrate);

        // Session settings are changed in the shared singleton, so the next notification must
        // carry neither sound nor vibration.
        ContextSessionData.getInstance().soundOn = false;
        ContextSessionData.getInstance().vibrateOn = false;
        // With another package as default, the SMS is not stored but still posts a notification.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.other.sms");
        shown = receive("5550004", "not mine");
        assertEquals(0, count(Uri.parse("content://sms"), "body=?", "not mine"));
        assertNull(shown.get(0).sound);
        assertNull(shown.get(0).vibrate);

        Intent mms = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION);
        mms.setType("application/vnd.wap.mms-message");
        // Confirms from the manifest that IncomingMmsReceiver is the first receiver matched for an
        // MMS WAP push.
        assertEquals(IncomingMmsReceiver.class.getName(),
                app().getPackageManager().queryBroadcastReceivers(mms, 0).get(0).activityInfo.name);
        // Sending the push with no payload must add no SMS row and post no notification.
        int stored = count(Uri.parse("content://sms"), null);
        app().sendBroadcast(mms);
        settle();
        assertEquals(stored, count(Uri.parse("content://sms"), null));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
