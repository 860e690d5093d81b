/*
 * Posts a notification that opens the given intent and clears itself when tapped. On Android 8 and
 * later the channel is created before each post, so the id the builder names exists.
 */
package com.valvaro.wink.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Posts the app's notifications on its one channel.
 */
public class NotificationHelper {

    private static final String CHANNEL_ID = "wink";

    public static void show(Context context, String title, String message, int smallIcon, int largeIcon, PendingIntent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel with an id that already exists makes no second channel. The
            // channel's name is taken from the notification's title.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(intent)
                .setAutoCancel(true);
        // Every notification uses the same id, so each new one replaces the one before.
        manager.notify(CHANNEL_ID.hashCode(), builder.build());
    }
}
