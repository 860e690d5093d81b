/*
 * Robolectric tests of getting into the app: the terms dialog, registration, a returning user's
 * login, retrying after a network failure, and the page a frozen account sees. Each test starts
 * from Device.boot, launches MainActivity through Flows and follows the activities it starts.
 * Device.restartProcess separates a first launch from a later one while stored data stays. The
 * report helper has three other users report one account on the server, which freezes it.
 */
package com.valvaro.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valvaro.wink.ui.FreezedActivity;
import com.valvaro.wink.ui.HomeActivity;
import com.valvaro.wink.ui.MainActivity;
import com.valvaro.wink.ui.RegisterActivity;
import com.valvaro.wink.ui.WebViewActivity;
import com.valvaro.wink.widget.ChoiceDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Native graphics give the screenshots drawn pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginJobTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from a new boot, with its own server.
        Device.boot();
    }

    @Test
    public void freshInstallAgreesRegistersAndReachesHome() throws Exception {
        MainActivity main = Flows.launch();
        // On a fresh install the terms dialog is a ChoiceDialog and must be showing.
        Device.waitUntil("terms dialog", () -> ShadowDialog.getLatestDialog() instanceof ChoiceDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Device.screenshot(main, "main_terms");
        Flows.agreeToTerms();
        RegisterActivity register = Flows.registerScreen(main);
        Device.screenshot(register, "register");
        Flows.register(main, register);
        HomeActivity home = Flows.home(main);
        // Once home is started, MainActivity finishes.
        assertTrue(main.isFinishing());

        CurrentUser user = UserManager.getInstance().getCurrentUser();
        // Gender 1 is what the male radio button registers.
        assertEquals(1, user.getGender());
        assertEquals(CurrentUser.NEW_FRIENDS, user.getTarget());
        // The portrait was uploaded, so the big image URL points into the test server's files
        // path.
        assertTrue(user.getUrl_big().startsWith("http://" + Device.server.host() + "/files/"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.discover_vp).getVisibility());
        assertTrue(((android.widget.RadioButton) home.findViewById(R.id.rb_discover)).isChecked());
        Device.screenshot(home, "home");
    }

    @Test
    public void termsLinkOpensTheTermsAndCancellingTheDialogExits() throws Exception {
        MainActivity main = Flows.launch();
        Device.waitUntil("terms dialog", () -> ShadowDialog.getLatestDialog() instanceof ChoiceDialog);
        Dialog terms = ShadowDialog.getLatestDialog();
        terms.findViewById(R.id.tv_terms).performClick();
        WebViewActivity page = Device.follow(main, WebViewActivity.class);
        // The terms link hands the terms URL to WebViewActivity as intent data.
        assertEquals(main.getString(R.string.url_terms_of_use), page.getIntent().getDataString());
        // Cancelling instead of agreeing finishes MainActivity and must leave the agreement unset.
        terms.cancel();
        Device.waitUntil("exit", main::isFinishing);
        assertFalse(com.valvaro.wink.util.PreferenceStore.isTermsAgreed());
    }

    @Test
    public void returningUserLogsInWithoutDialog() throws Exception {
        Flows.signUp();
        int id = UserManager.getInstance().getCurrentUser().getId();
        // After the restart stored data is kept, so the next launch logs in with the same user.
        Device.restartProcess();

        MainActivity main = Flows.launch();
        Flows.home(main);
        // A returning user gets no terms dialog and lands on home with the same id.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ChoiceDialog);
        assertEquals(id, UserManager.getInstance().getCurrentUser().getId());
    }

    @Test
    public void registrationCancelledStopsLocatingAndOpensAgainOnTheNextLaunch() throws Exception {
        MainActivity main = Flows.launch();
        Flows.agreeToTerms();
        RegisterActivity register = Flows.registerScreen(main);
        register.onBackPressed();
        // MainActivity receives register's cancelled result and finishes.
        Device.returnResult(register, main);
        assertTrue(main.isFinishing());
        // Destroying the register screen must leave no location update listeners registered.
        Device.controller(register).pause().stop().destroy();
        LocationManager location = (LocationManager) register.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
        Device.restartProcess();

        MainActivity again = Flows.launch();
        // Since registration never finished, the next launch opens the register screen again.
        assertNotNull(Flows.registerScreen(again));
    }

    @Test
    public void reopeningTheAppInTheSameProcessReachesAHomeScreenThatWorks() throws Exception {
        HomeActivity old = Flows.signUp();
        Device.homeLoaded(old);
        // The first home screen is loaded and then destroyed, as when leaving the app.
        Device.controller(old).pause().stop().destroy();

        HomeActivity home = Flows.home(Flows.launch());
        Flows.nearbyList(home);
        home.findViewById(R.id.rb_message).performClick();
        // User 2 likes the current user; the relationship grid on the new screen's message tab
        // must list that one like.
        new Partner(2).like(UserManager.getInstance().getCurrentUser().getId());
        RecyclerView grid = home.findViewById(R.id.rv_user_relationship);
        Device.waitUntil("the like on the new screen", () -> grid.isShown() && grid.getAdapter().getItemCount() == 1);
    }

    @Test
    public void networkErrorShowsRetryDialogAndRetryLogsInAgain() throws Exception {
        String host = Device.server.host();
        // With the server stopped before launch, the login after the terms must fail.
        Device.server.stop();
        MainActivity main = Flows.launch();
        Flows.agreeToTerms();
        // The login's progress spinner is an AlertDialog too, so wait past it.
        Device.waitUntil("retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.login_failed), shadowOf(dialog).getMessage().toString());
        Device.screenshot(main, "login_retry");
        // While the retry dialog shows, nothing has been started.
        assertNull(shadowOf(main).peekNextStartedActivity());

        Device.boot();
        // The new boot serves from another host than the stopped one.
        assertFalse(host.equals(Device.server.host()));
        // Retry logs in again and this time reaches the register screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(Flows.registerScreen(main));
    }

    @Test
    public void frozenUserSeesFreezedPageAndExits() throws Exception {
        Flows.signUp();
        int id = UserManager.getInstance().getCurrentUser().getId();
        // Frozen only once the old process is gone, so none of its late requests opens a frozen page.
        Device.restartProcess();
        report(id);

        MainActivity main = Flows.launch();
        Device.waitUntil("frozen page", () -> shadowOf(main).peekNextStartedActivity() != null);
        FreezedActivity freezed = Device.follow(main, FreezedActivity.class);
        // Frozen at launch, the first text on the page gives an end date.
        assertTrue(Device.texts(freezed).get(0).startsWith("Your account is frozen until"));
        Device.screenshot(freezed, "freezed");
        freezed.findViewById(R.id.bt_ok).performClick();
        // OK hands the result back to MainActivity, which finishes without starting anything else.
        Device.returnResult(freezed, main);
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void userFrozenDuringUseSeesFreezedPageWithoutDate() throws Exception {
        HomeActivity home = Flows.signUp();
        RecyclerView list = Flows.nearbyList(home);
        // The account is frozen while home is in use.
        report(UserManager.getInstance().getCurrentUser().getId());

        // The like is the next request after the reports, and the frozen page follows it.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.nearby_like).performClick();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The frozen page is started through the application, so the application's shadow is read
        // rather than the activity's.
        Device.waitUntil("frozen page", () -> app.peekNextStartedActivity() != null);
        Intent intent = app.getNextStartedActivity();
        assertEquals(FreezedActivity.class.getName(), intent.getComponent().getClassName());
        // The flags must be exactly these two, so that the page starts a new task and clears the
        // old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        FreezedActivity freezed = Robolectric.buildActivity(FreezedActivity.class, intent).setup().get();
        // Frozen during use, the page shows the plain account_frozen text with no date.
        assertEquals(freezed.getString(R.string.account_frozen), Device.texts(freezed).get(0));
        Device.screenshot(freezed, "freezed_during_use");
    }

    @Test
    public void submitStaysDisabledUntilGenderIntentionAndPortraitAreSet() throws Exception {
        MainActivity main = Flows.launch();
        Flows.agreeToTerms();
        RegisterActivity register = Flows.registerScreen(main);
        View submit = register.findViewById(R.id.bt_submit);

        register.findViewById(R.id.rb_female).performClick();
        Flows.pickPhoto(register, R.id.circle_portrait, Flows.galleryPhoto(Color.CYAN));
        android.widget.ImageView portrait = register.findViewById(R.id.circle_portrait);
        // Waits until the picked cyan photo has been decoded into the portrait.
        Device.waitUntil("portrait shown", () -> portrait.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) portrait.getDrawable()).getBitmap().getPixel(0, 0) == Color.CYAN);
        // Gender and portrait are set but no intention, so submit stays disabled.
        assertFalse(submit.isEnabled());
        register.findViewById(R.id.rb_hookup).performClick();
        // Choosing an intention is the last of the three and enables submit.
        assertTrue(submit.isEnabled());
    }

    /** Three other users report the given one, which freezes the account on the server. */
    private static void report(int id) throws Exception {
        // Reporters are users 1 to 3, each with its seed token, seed-1 to seed-3.
        for (int reporter = 1; reporter <= 3; reporter++) {
            Map<String, Object> report = new HashMap<>();
            report.put("userid1", reporter);
            report.put("usertoken1", "seed-" + reporter);
            report.put("userid2", id);
            Device.http("/DatingWeb/sys/reportUser_v2.do", report);
        }
    }
}
