/*
 * Receives incoming MMS broadcasts; onReceive does nothing with the intent it gets.
 */
package com.selvevik.forphone8.foros11.receiver.delivery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IncomingMmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
