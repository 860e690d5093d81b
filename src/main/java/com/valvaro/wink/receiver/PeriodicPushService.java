package com.valvaro.wink.receiver;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.valvaro.wink.R;
import com.valvaro.wink.ui.MainActivity;
import com.valvaro.wink.util.NotificationHelper;
import com.valvaro.wink.util.PreferenceStore;

/**
 * The daily reminder: waits for the push time that PreferenceStore holds and then posts the
 * reminder, unless the time was cleared to 0 meanwhile.
 */
public class PeriodicPushService extends Service {

    private final Handler handler = new Handler();

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            long pushTime = PreferenceStore.getNextPushTime();
            if (pushTime == 0) {
                stopSelf();
            } else if (System.currentTimeMillis() >= pushTime) {
                PreferenceStore.setNextPushTime(0);
                NotificationHelper.show(PeriodicPushService.this, getString(R.string.app_name), getString(R.string.daily_push_content),
                        R.mipmap.ic_notification_small, R.mipmap.ic_notification,
                        PendingIntent.getActivity(PeriodicPushService.this, 0, new Intent(PeriodicPushService.this, MainActivity.class),
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                stopSelf();
            } else {
                handler.postDelayed(this, pushTime - System.currentTimeMillis());
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(check);
        check.run();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(check);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
