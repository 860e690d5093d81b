/*
 * Tests push registration through RegistrationIntentService, the hand-off of a GCM push to the
 * app's receiver, the daily reminder that PeriodicPushService posts after home pauses, the rating
 * prompt on later launches, and the setting tab's portrait and target changes. Robolectric only
 * records service starts, so started() finds the app's last start intent for a service and the
 * tests build and run that service with it by hand. The app's package is instrumented so that its
 * clock reads come from Robolectric's clock, which tomorrowAtEight also reads. setUp boots the
 * device before each test.
 */
package com.valvaro.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.valvaro.wink.dialog.PromptDialog;
import com.valvaro.wink.gcm.GCMMessageReceiver;
import com.valvaro.wink.gcm.GCMMessageService;
import com.valvaro.wink.gcm.GcmTokenStore;
import com.valvaro.wink.gcm.RegistrationIntentService;
import com.valvaro.wink.receiver.PeriodicPushService;
import com.valvaro.wink.ui.HomeActivity;
import com.valvaro.wink.util.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** Push registration and messages, the daily reminder, the launch prompt and the setting tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.valvaro.wink") // the app reads the device's clock
public class PushJobTest {

    /**
     * The application whose shadow records started services and sent broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Device.boot();
    }

    /** The last start of that service, which the system now runs. */
    private Intent started(Class<?> service) {
        // Each match overwrites found, so the last start wins; null comes back if the service was
        // never started.
        Intent found = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void pushTokenIsStoredOnceAndRegisteredOnTheUsersChannel() throws Exception {
        // A one-element array lets the anonymous receiver count, since a captured local must be
        // effectively final.
        int[] broadcasts = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter("com.rcplatformhk.gcm.ACTION_GCM_REGISTRATION_COMPLETE"));
        Flows.signUp();
        Intent registration = started(RegistrationIntentService.class);
        // handleIntent runs the service's work on the test thread, so the token is stored when it
        // returns.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        String token = GcmTokenStore.getToken(app);
        assertFalse(token.isEmpty());
        // Exactly one completion broadcast goes out for the first registration.
        assertEquals(1, broadcasts[0]);
        String channel = UserManager.getInstance().getCurrentUser().getImChannelId();
        // The push server must list the user's IM channel under that token for type gcm.
        Device.waitUntil("push channel", () -> {
            try {
                return Device.http("/v1/push/sub-key/YOUR_PUBNUB_SUBSCRIBE_KEY/devices/" + token + "?type=gcm", null).contains(channel);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });

        // A second run with the same intent keeps the stored token and sends no second broadcast.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        assertEquals(token, GcmTokenStore.getToken(app));
        assertEquals(1, broadcasts[0]);
    }

    @Test
    public void pushMessageIsHandedToTheAppsReceiver() {
        // The push carries a sender and a message; starting the service with it runs the app's
        // handling directly.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "000000000000").putExtra("message", "hello");
        Robolectric.buildService(GCMMessageService.class, push).create().startCommand(0, 1);
        Intent inApp = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.rcplatformhk.gcm.ACTION_GCM_NEW_MESSAGE", inApp.getAction());
        assertEquals("hello", inApp.getStringExtra("message"));
        // The last broadcast must carry the message, and GCMMessageReceiver must be among the
        // receivers registered for it.
        assertTrue(shadowOf(app).getReceiversForIntent(inApp).stream().anyMatch(r -> r instanceof GCMMessageReceiver));
    }

    private long tomorrowAtEight() {
        Calendar calendar = Calendar.getInstance();
        // The shadowed clock, which the instrumented app also reads, so both agree on the day.
        calendar.setTimeInMillis(org.robolectric.shadows.ShadowSystem.currentTimeMillis());
        calendar.add(Calendar.DATE, 1);
        // HOUR_OF_DAY 20 is eight in the evening: a clock at 09:30 on day D gives day D+1 at
        // 20:00:00.000.
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private int notificationsAfterTwoDays() {
        // Runs the service with its last start, then two days of looper time so that any reminder
        // due tomorrow is posted.
        Robolectric.buildService(PeriodicPushService.class, started(PeriodicPushService.class)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(2));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int reminders = 0;
        // Only notifications whose text is the daily reminder count, so like or message
        // notifications don't change the result.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (app.getString(R.string.daily_push_content).equals(shadowOf(notification).getContentText().toString())) {
                reminders++;
            }
        }
        return reminders;
    }

    @Test
    public void leavingTheAppPostsTheReminderTomorrowAtEight() throws Exception {
        HomeActivity home = Flows.signUp();
        Device.controller(home).pause();
        // Pausing home stores tomorrow at eight as the next push time.
        assertEquals(tomorrowAtEight(), PreferenceStore.getNextPushTime());
        assertEquals(1, notificationsAfterTwoDays());
    }

    @Test
    public void comingBackClearsTheReminder() throws Exception {
        HomeActivity home = Flows.signUp();
        Device.controller(home).pause().resume();
        // Resuming resets the stored time to 0, and then no reminder is posted.
        assertEquals(0, PreferenceStore.getNextPushTime());
        assertEquals(0, notificationsAfterTwoDays());
    }

    private boolean promptShown() {
        // The prompt counts only if the latest dialog is a PromptDialog that is still showing.
        return ShadowDialog.getLatestDialog() instanceof PromptDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    private HomeActivity relaunch() throws Exception {
        Device.restartProcess();
        return Flows.home(Flows.launch());
    }

    @Test
    public void launchPromptComesOnLaunchCountsAndStaysAwayOnceRated() throws Exception {
        Flows.signUp();
        // The first launch, by sign-up, shows no prompt; the second and third do.
        assertFalse(promptShown());
        HomeActivity second = relaunch();
        assertTrue(promptShown());
        Device.screenshot(second, "prompt");
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_later).performClick();
        HomeActivity third = relaunch();
        assertTrue(promptShown());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_rate).performClick();
        // Rating opens a link that ends in the app's own package id.
        assertTrue(shadowOf(third).getNextStartedActivity().getDataString().endsWith("?id=com.valvaro.wink"));
        relaunch();
        assertFalse(promptShown());
        // After the rating the fourth start shows no prompt, and the stored launch count reads 3.
        assertEquals(3, PreferenceStore.getLaunchCount());
    }

    @Test
    public void settingTabChangesThePortraitEverywhereAndTheTarget() throws Exception {
        HomeActivity home = Flows.signUp();
        CurrentUser user = UserManager.getInstance().getCurrentUser();
        String oldPortrait = user.getUrl_small();
        home.findViewById(R.id.rb_setting).performClick();
        Device.screenshot(home, "setting");

        // The nearby page's portrait turning green at pixel (10, 10) shows that the picked photo
        // reached another tab.
        Flows.pickPhoto(home, R.id.circle_portrait, Flows.galleryPhoto(Color.GREEN));
        ImageView nearbyPortrait = home.findViewById(R.id.circle_nearby_portrait);
        Device.waitUntil("new portrait on the nearby page", () -> nearbyPortrait.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) nearbyPortrait.getDrawable()).getBitmap().getPixel(10, 10) == Color.GREEN);
        // The user's small picture url changes with the upload.
        assertNotEquals(oldPortrait, user.getUrl_small());

        // Choosing long-term sets the target to 3, both in the local user and in the server's
        // login answer.
        home.findViewById(R.id.rb_longterm).performClick();
        Map<String, Object> login = new HashMap<>();
        login.put("userid", user.getId());
        login.put("usertoken", user.getUsertoken());
        Device.waitUntil("target stored", () -> user.getTarget() == 3);
        assertTrue(Device.http("/DatingWeb/user/userLogin_v2.do", login).contains("\"target\":3"));
    }
}
