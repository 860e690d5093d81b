package com.valvaro.wink;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app on a device whose external storage is mounted when the process starts.
 */
public class DeviceApplication extends WinkApplication {

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}
