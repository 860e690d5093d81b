// Stand-in for the Facebook SDK's AppEventsLogger (ad measurement, not run here): only remembers that the app was activated.
package com.facebook.appevents;

import android.app.Application;

public final class AppEventsLogger {

    private static volatile boolean active;

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        active = true;
    }
}
