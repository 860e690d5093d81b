// Stand-in for Google Cloud Messaging's GoogleCloudMessaging (not served): the scope name used when asking InstanceID for a push token.
package com.google.android.gms.gcm;

public final class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
