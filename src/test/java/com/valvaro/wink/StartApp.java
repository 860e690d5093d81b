/*
 * main hands this class to JUnitCore, prints the stack trace of each failure and exits with 0 on
 * success or 1 otherwise. The single test boots Device, resolves the launcher activity through the
 * package manager, and builds it through resume with Robolectric. It then reports the activity's
 * class, its visible texts and the screenshot path.
 */
package com.valvaro.wink;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs the app in Robolectric from the manifest's launcher activity, against
 * the stub server, prints what is on screen and writes target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Device.boot();
        System.out.println("Stub server: " + Device.server.host());
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is loaded by name from the launch intent; asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The first screen may fill in asynchronously, so printing waits until at least one text
        // is visible.
        Device.waitUntil("the first screen", () -> Device.texts(activity).size() > 0);
        System.out.println("On screen: " + activity.getClass().getName());
        for (String text : Device.texts(activity)) {
            System.out.println("  " + text);
        }
        System.out.println("Screenshot: " + Device.screenshot(activity, "start").getAbsolutePath());
    }
}
