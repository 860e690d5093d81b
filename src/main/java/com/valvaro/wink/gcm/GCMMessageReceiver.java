/*
 * Receives broadcast intents in onReceive and reads the extras bundle of each one it is given.
 */
package com.valvaro.wink.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        intent.getExtras();

    }
}
