package com.selvevik.forphone8.foros11.receiver;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.klinker.android.send_message.SentReceiver;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives the sent status ("com.gambi.imess.free.sms_status") that the radio sends for each
 * text of a Transaction. The library's SentReceiver marks the stored message sent or failed (it
 * runs on a worker thread); then SmsResultMessageEvent carries that message's id.
 */
public class SmsSendStatusReceiver extends SentReceiver {

    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
    }

    @Override
    public void updateInInternalDatabase(Context context, Intent intent, int resultCode) {
        super.updateInInternalDatabase(context, intent, resultCode);
        SmsResultMessageEvent event = new SmsResultMessageEvent();
        // The Transaction puts the stored message's uri, content://sms/<id>, into the intent.
        event.messageID = ContentUris.parseId(Uri.parse(intent.getStringExtra("message_uri")));
        EventBus.getDefault().post(event);
    }

    public static class SmsResultMessageEvent {
        public long messageID;
    }
}
