/*
 * Runs on the IntentService worker thread. It fetches the instance-ID push token for the
 * configured sender, and when the token differs from the stored one it saves it and sends a local
 * broadcast. It then registers the token for push on the current user's chat channel with PubNub.
 * Any exception is caught and its stack trace printed, so a failure ends the handling with no
 * result reported.
 */
package com.valvaro.wink.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.valvaro.wink.R;
import com.valvaro.wink.UserManager;
import com.valvaro.wink.im.PubNubManager;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        // Name given to the worker thread that runs onHandleIntent.
        super("gcm_registe");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            // Locally stored token
            String storedToken = GcmTokenStore.getToken(this);

            // If the received token is new, store it
            if (!TextUtils.isEmpty(token) && !storedToken.equals(token)) {
                storeToken(token);
                // The next run compares against this saved value, so the same token again skips
                // the save and the broadcast.
                GcmTokenStore.saveToken(this, token);

                // Call Broadcast
                sendRegistrationCompleteBroadcast();
            }

            // register the push token on the PubNub channel
            PubNubManager.getInstance().addPushChannel(UserManager.getInstance().getCurrentUser().getImChannelId(),token);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendRegistrationCompleteBroadcast() {
        Intent intent = new Intent("com.rcplatformhk.gcm.ACTION_GCM_REGISTRATION_COMPLETE");
        // LocalBroadcastManager delivers only to receivers inside this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void storeToken(String token) {
    }
}
