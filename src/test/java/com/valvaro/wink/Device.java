package com.valvaro.wink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandInService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Does the device's part for the tests and the start command: a fresh process, the stub server
 * that the setting points at, a location fix, the store's billing service and Google Play
 * services; and runs the main thread while background work posts back.
 */
public final class Device {

    public static final double LAT = 40.7128;
    public static final double LON = -74.0060;
    public static StubServer server;

    private Device() {
    }

    /** A new stub server that the setting points at, and a fresh process. */
    public static void boot(IBinder billing) throws Exception {
        if (server != null) {
            // The old process's PubNub goes before its server, or its failed long poll reconnects later.
            endPubNub();
            server.stop();
        }
        org.robolectric.shadows.ShadowChoreographer.setPaused(false);
        server = StubServer.start(0);
        System.setProperty("wink.server", server.host());
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, InAppBillingStandInService.class), billing);
        locate(LAT, LON);
        restartProcess();
    }

    /** The app's process ends and starts again: its singletons are as new, its stored data stays. */
    public static void restartProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The old process's requests end before its state goes: their answers still reach it.
        long end = now() + 1000;
        waitUntil("the old process to settle", () -> now() > end);
        endPubNub();
        // What the dying process still had queued runs into its closed connections; that is of no
        // matter to the new process.
        for (long stop = now() + 500; now() < stop; Thread.sleep(20)) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException e) {
                // the old process's end
            }
        }
        for (String name : SINGLETONS) {
            reset(Class.forName("com.valvaro.wink." + name));
        }
        // What the process start did before the reset, and ChatManager's first use, which comes
        // with the first home screen.
        com.valvaro.wink.location.LocationManager.getInstance().init(app);
        app.registerActivityLifecycleCallbacks(new LifecycleAdapter() {
            private boolean first = true;

            @Override
            public void onActivityPreCreated(Activity activity, android.os.Bundle state) {
                if (first && activity instanceof com.valvaro.wink.ui.HomeActivity) {
                    first = false;
                    try {
                        reset(com.valvaro.wink.model.ChatManager.class);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        });
    }

    private static void endPubNub() throws Exception {
        Field field = findField(com.valvaro.wink.im.PubNubManager.class, "pubNub");
        Object pubNub = field.get(com.valvaro.wink.im.PubNubManager.getInstance());
        if (pubNub != null) {
            // Its calls still failing after the end tell the app nothing, so it does not reconnect a destroyed client.
            ((com.pubnub.api.PubNub) pubNub).removeListener((com.pubnub.api.callbacks.SubscribeCallback)
                    findField(com.valvaro.wink.im.PubNubManager.class, "subscribeCallback").get(com.valvaro.wink.im.PubNubManager.getInstance()));
            ((com.pubnub.api.PubNub) pubNub).destroy();
            field.set(com.valvaro.wink.im.PubNubManager.getInstance(), null);
        }
    }

    public static void boot() throws Exception {
        boot(Robolectric.setupService(InAppBillingStandInService.class).onBind(null));
    }

    /** The device's location fix, on GPS and network. */
    public static void locate(double lat, double lon) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setTime(System.currentTimeMillis());
            // A fix carries the device clock: a later one reaches listeners once their interval has passed.
            location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
        }
    }

    private static final String[] SINGLETONS = {"UserManager", "model.MessageManager", "model.MatchManager",
            "model.GroupChatManager", "model.NearbyManager", "location.LocationManager", "im.PubNubManager", "model.AppConfigManager"};

    /** Gives an app singleton the state that a new instance has, as in a new process. */
    private static void reset(Class<?> type) throws Exception {
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != type) {
                continue;
            }
            field.setAccessible(true);
            Object instance = field.get(null);
            if (instance == null) {
                continue;
            }
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object fresh = constructor.newInstance();
            for (Field state : type.getDeclaredFields()) {
                if (!Modifier.isStatic(state.getModifiers())) {
                    state.setAccessible(true);
                    Object value = state.get(fresh);
                    state.set(instance, value);
                    // An inner object made by the fresh instance belongs to the kept one now.
                    Field outer = value == null ? null : findField(value.getClass(), "this$0");
                    if (outer != null && outer.get(value) == fresh) {
                        outer.set(value, instance);
                    }
                }
            }
        }
    }

    static Field findField(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /** Application.ActivityLifecycleCallbacks with nothing to do by default. */
    public abstract static class LifecycleAdapter implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity a, android.os.Bundle s) { }
        public void onActivityStarted(Activity a) { }
        public void onActivityResumed(Activity a) { }
        public void onActivityPaused(Activity a) { }
        public void onActivityStopped(Activity a) { }
        public void onActivitySaveInstanceState(Activity a, android.os.Bundle s) { }
        public void onActivityDestroyed(Activity a) { }
    }

    /** Real time, also where Robolectric gives the app the device's clock. */
    private static long now() {
        return java.time.Instant.now().toEpochMilli();
    }

    /** Runs the main thread until the condition holds, while background work goes on. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = now() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (now() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity that the given one started last, brought up as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        if (intent == null || intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        shadowOf(from).getNextStartedActivity();
        org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(from).peekNextStartedActivityForResult();
        if (forResult != null && forResult.intent.filterEquals(intent)) {
            shadowOf(from).getNextStartedActivityForResult();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new java.util.WeakHashMap<>();

    /** Drives the lifecycle of an activity that follow() brought up, e.g. when the user leaves it. */
    public static ActivityController<?> controller(Activity activity) {
        return CONTROLLERS.get(activity);
    }

    /** Hands a finished activity's result back to the one that started it for a result. */
    public static void returnResult(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The texts on screen: the activity's and those of a dialog shown over it. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = dialogOver(activity);
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** The latest dialog, when it is showing over this activity. */
    private static Dialog dialogOver(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.content.Context context = dialog == null ? null : dialog.getContext();
        while (context instanceof android.content.ContextWrapper && context != activity) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context == activity && dialog.isShowing() ? dialog : null;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity, with a dialog shown over it, into target/screens/name.png. */
    public static File screenshot(Activity activity, String name) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = dialogOver(activity);
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            canvas.drawARGB(100, 0, 0, 0);
            canvas.save();
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Waits until the home screen's first loads are answered (the chat list and who likes you) and the app's PubNub
     * client has its first subscribe answer, so that what other users do from now on reaches it live; the window
     * has the focus.
     */
    public static void homeLoaded(com.valvaro.wink.ui.HomeActivity home) {
        waitUntil("home loaded", () -> {
            try {
                Object matches = com.valvaro.wink.model.MatchManager.getInstance();
                return ((int[]) findField(matches.getClass(), "singleChatPage").get(matches))[0] > 1
                        && ((int[]) findField(matches.getClass(), "relationPage").get(matches))[0] > 1
                        && subscribed(UserManager.getInstance().getCurrentUser().getImChannelId());
            } catch (ReflectiveOperationException | NullPointerException e) {
                return false;
            }
        });
        controller(home).windowFocusChanged(true);
    }

    /** Whether the app's PubNub client polls the channel, so that what is published from now on reaches it. */
    static boolean subscribed(String channel) {
        try {
            com.pubnub.api.PubNub pubNub = (com.pubnub.api.PubNub) findField(com.valvaro.wink.im.PubNubManager.class, "pubNub")
                    .get(com.valvaro.wink.im.PubNubManager.getInstance());
            Object manager = findField(com.pubnub.api.PubNub.class, "subscriptionManager").get(pubNub);
            Long timetoken = (Long) findField(manager.getClass(), "timetoken").get(manager);
            return pubNub.getSubscribedChannels().contains(channel) && timetoken != null && timetoken > 0;
        } catch (ReflectiveOperationException | NullPointerException e) {
            return false;
        }
    }

    /** Another user's app talking to the stub server: a form POST, or GET when params is null. */
    public static String http(String path, Map<String, Object> params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + server.host() + path).openConnection();
        if (params != null) {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                form.append(form.length() == 0 ? "" : "&").append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
