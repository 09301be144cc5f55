/*
 * Handles an incoming SMS broadcast by joining its PDUs into one body. It stores the message in
 * the system inbox when this app is the default SMS app. It shows a notification only when the
 * sender's number matches no Contact record in the Realm database, with sound and vibration taken
 * from the ContextSessionData settings. When the intent and its extras are present, it ends by
 * posting IncomingSmsMessageEvent on EventBus.
 */
package com.selvevik.forphone8.foros11.receiver.delivery;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.SmsMessage;

import com.selvevik.forphone8.foros11.ContextSessionData;
import com.selvevik.forphone8.foros11.R;
import com.selvevik.forphone8.foros11.entity.Contact;
import com.selvevik.forphone8.foros11.fragment.setting.SettingFragment;
import com.selvevik.forphone8.foros11.smsUltils.SMSUltils;
import com.selvevik.forphone8.foros11.ultility.Ultility;

import io.realm.Realm;
import io.realm.RealmResults;

import org.greenrobot.eventbus.EventBus;

public class IncomingSmsReceiver extends BroadcastReceiver {
    public static class IncomingSmsMessageEvent {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // The platform lets only the default SMS app write to the SMS provider, so the
                    // message is inserted only when the default package is this app's own.
                    boolean flagSaveSms = false;
                    String defaultSmsProvider;

                    defaultSmsProvider = Telephony.Sms.getDefaultSmsPackage(context);

                    if (defaultSmsProvider.equals(context.getPackageName())) {
                        flagSaveSms = true;
                    }

                    // A long message arrives as several PDUs; their bodies are concatenated in
                    // order, and address keeps the sender of the last PDU read.
                    final Object[] pdusObj = (Object[]) bundle.get("pdus");
                    SmsMessage[] msgs = new SmsMessage[pdusObj.length];
                    String body = "";
                    String address = "";
                    for (int i = 0; i < msgs.length; i++) {
                        String format = bundle.getString("format");
                        // From API 23 the "format" extra is passed so the PDU is decoded with the
                        // matching encoding; older releases use the single-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            msgs[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i], format);
                        } else {
                            msgs[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                        }
                        address = msgs[i].getOriginatingAddress();
                        body += msgs[i].getDisplayMessageBody();
                    }

                    String[] namePhoto = SMSUltils.getNamePhoto(context, address);
                    String title;
                    // Falls back to the raw number when no contact name is found, e.g. an unknown
                    // sender "+15550100" becomes the title itself.
                    if (namePhoto[0].equals("")){
                        title = "" + address;
                    } else {
                        title = namePhoto[0];
                    }

                    if (flagSaveSms) {
                        final ContentValues values = new ContentValues();
                        values.put(Telephony.Sms.Conversations.ADDRESS, address);
                        values.put(Telephony.Sms.Conversations.BODY, body);
                        values.put(Telephony.Sms.Conversations.DATE, System.currentTimeMillis());
                        context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
                    }
                    // Realm must be initialised before getDefaultInstance; the instance is opened
                    // for each broadcast and closed right after the lookup.
                    Realm.init(context);
                    Realm realm = Realm.getDefaultInstance();
                    RealmResults<Contact> realmResults = realm.where(Contact.class).equalTo("phoneNumber", address).findAll();
                    // Exact match on phoneNumber; a sender stored as a Contact gets no
                    // notification at all.
                    if (realmResults.size() == 0) {
                        Notification.Builder notificationBuilder = new Notification.Builder(context)
                                .setContentText(body)
                                .setContentTitle(title)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setStyle(new Notification.BigTextStyle().bigText(body));
                        if (ContextSessionData.getInstance().soundOn) {
                            Ultility.log("with sound ...");
                            Uri alarmSound = Uri.parse("android.resource://" +
                                    context.getPackageName() + "/" + SettingFragment.SOUND_TYPE[ContextSessionData.getInstance().soundIndex]);
                            notificationBuilder.setSound(alarmSound);
                        }
                        if (ContextSessionData.getInstance().vibrateOn) {
                            Ultility.log("with vibration ...");
                            // The pattern starts with a delay: wait 1 s, vibrate 1 s, wait 1 s,
                            // vibrate 1 s, wait 1 s.
                            notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                        }

                        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                        // Fixed id 1, so a newer SMS notification replaces the previous one
                        // instead of stacking.
                        notificationManagerCompat.notify(1, notificationBuilder.build());
                    }
                    realm.close();

                    Ultility.log("SMS coming ...");
                    // Posted whether or not the message was saved or notified, so any subscriber
                    // learns of the new SMS.
                    EventBus.getDefault().post(new IncomingSmsMessageEvent());
                }
            }
        }
}
