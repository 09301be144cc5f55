package com.selvevik.forphone8.foros11.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;

/**
 * The quick reply Android asks of the default SMS app (for example when a call is declined with
 * a message): sends the intent's text to its sms:/smsto: numbers, then stops.
 */
public class RespondViaMessageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(intent.getAction())
                && intent.getData() != null && intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            Transaction transaction = new Transaction(this, new Settings());
            transaction.setExplicitBroadcastForSentSms(new Intent("com.gambi.imess.free.sms_status"));
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            // Several recipients are separated by ";" or ",".
            for (String number : intent.getData().getSchemeSpecificPart().split("[;,]")) {
                transaction.sendNewMessage(new Message(text, number.trim()), Transaction.NO_THREAD_ID);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
