package com.valvaro.wink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.valvaro.wink.ui.HomeActivity;
import com.valvaro.wink.ui.MainActivity;
import com.valvaro.wink.ui.RegisterActivity;
import com.valvaro.wink.widget.ChoiceDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * What a user does on the way in: agree to the terms, register with a photo from the album, and
 * reach the home screen.
 */
public final class Flows {

    private Flows() {
    }

    public static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static void agreeToTerms() {
        Device.waitUntil("terms dialog", () -> ShadowDialog.getLatestDialog() instanceof ChoiceDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_agree).performClick();
    }

    /** A photo in the device's gallery. */
    public static Uri galleryPhoto(int color) throws IOException {
        File file = File.createTempFile("photo", ".png");
        file.deleteOnExit();
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Taps the portrait, picks "Album" and returns the photo from the gallery. */
    public static void pickPhoto(Activity activity, int viewId, Uri photo) {
        activity.findViewById(viewId).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = picker.getListView();
        items.performItemClick(items.getChildAt(1), 1, 1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
    }

    /** Registers as a man looking for new friends, from the register screen back to MainActivity. */
    public static void register(MainActivity main, RegisterActivity register) throws IOException {
        register.findViewById(R.id.rb_male).performClick();
        register.findViewById(R.id.rb_new_friends).performClick();
        pickPhoto(register, R.id.circle_portrait, galleryPhoto(Color.rgb(250, 200, 40)));
        Device.waitUntil("submit enabled", () -> register.findViewById(R.id.bt_submit).isEnabled());
        register.findViewById(R.id.bt_submit).performClick();
        Device.waitUntil("registered", register::isFinishing);
        Device.returnResult(register, main);
    }

    /** A fresh install: terms, registration, and the home screen. */
    public static HomeActivity signUp() throws IOException {
        MainActivity main = launch();
        agreeToTerms();
        register(main, registerScreen(main));
        return home(main);
    }

    public static RegisterActivity registerScreen(MainActivity main) {
        Device.waitUntil("register screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        return Device.follow(main, RegisterActivity.class);
    }

    public static HomeActivity home(MainActivity main) {
        Device.waitUntil("home screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        return Device.follow(main, HomeActivity.class);
    }

    /** Locates the device at the seed point and waits for the nearby list to show rows. */
    public static RecyclerView nearbyList(HomeActivity home) {
        Device.locate(Device.LAT, Device.LON);
        RecyclerView list = home.findViewById(R.id.fragment_nearby_recyclerview);
        Device.waitUntil("nearby rows", () -> list.isShown() && list.getChildCount() > 0);
        return list;
    }
}
