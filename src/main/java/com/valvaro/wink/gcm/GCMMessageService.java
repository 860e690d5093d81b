/*
 * Handles each push message that the GCM listener service delivers. It logs the sender and the
 * "message" value under tag "dw", then rebroadcasts the whole data bundle as a broadcast intent.
 */
package com.valvaro.wink.gcm;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.valvaro.wink.util.Logger;

public class GCMMessageService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        String message = data.getString("message");

        Logger.d("dw", "From: " + from);
        Logger.d("dw", "Message: " + message);

        sendMessageBroadcast(data);
    }

    private void sendMessageBroadcast(Bundle data) {
        Intent intent = new Intent("com.rcplatformhk.gcm.ACTION_GCM_NEW_MESSAGE");
        // Limiting the intent to this package means only this app's receivers get it.
        intent.setPackage(getPackageName());
        intent.putExtras(data);

        sendBroadcast(intent);
    }
}
