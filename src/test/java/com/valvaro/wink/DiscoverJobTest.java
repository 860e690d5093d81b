/*
 * Robolectric tests of the discover screens: the nearby list, its filter and empty states, the row
 * buttons for VIP and non-VIP users, and the paged popular grid. Each test is booted by setUp,
 * reaches HomeActivity through Flows.signUp or vipSignUp, then drives views and the main looper.
 * Each checks both what is on screen and the state held by NearbyManager, MatchManager and
 * UserManager. What other users do on the server is posted straight to the test server with
 * Device.http. VIP tests must use vipSignUp, which boots again with a store that owns a
 * subscription and a server that accepts it.
 */
package com.valvaro.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingStandInService;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.valvaro.wink.model.MatchManager;
import com.valvaro.wink.model.NearbyManager;
import com.valvaro.wink.ui.ChoicePayActivity;
import com.valvaro.wink.ui.HomeActivity;
import com.valvaro.wink.ui.PayActivity;
import com.valvaro.wink.ui.ProfileActivity;
import com.valvaro.wink.ui.ShowLocationActivity;
import com.valvaro.wink.ui.SingleChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Native graphics make views draw real pixels, which the canvas drawing in the popular test
 * depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscoverJobTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from its own boot; vipSignUp boots a second
        // time on top of this one.
        Device.boot();
    }

    @Test
    public void withNoFreshFixTheNewestCachedOneFindsThePeopleNearby() throws Exception {
        android.location.LocationManager manager = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // The cached GPS fix is 5 degrees of latitude north of the seed point (about 556 km at
        // roughly 111 km per degree) and is 30 days old, so it is both far and stale.
        Location stale = new Location(android.location.LocationManager.GPS_PROVIDER);
        stale.setLatitude(Device.LAT + 5);
        stale.setLongitude(Device.LON);
        stale.setTime(System.currentTimeMillis() - Duration.ofDays(30).toMillis());
        // The fix has to be in place before sign-up so that it is already there when the app first
        // asks for a location.
        shadowOf(manager).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, stale);
        HomeActivity home = Flows.signUp();
        // Five seconds of looper time pass with no new fix, so any rows that show can only come
        // from the cached location.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // no fix comes in time
        RecyclerView list = home.findViewById(R.id.fragment_nearby_recyclerview);
        // The test passes only if rows appear without a fresh fix ever being sent.
        Device.waitUntil("nearby rows", () -> list.isShown() && list.getChildCount() > 0);
    }

    @Test
    public void locatedUserSeesNearbyAndLikesOneBackIntoAMatch() throws Exception {
        HomeActivity home = Flows.signUp();
        // User 2, using its seed token, likes the current user on the server before the list is
        // loaded, so liking user 2 back turns into a match.
        Map<String, Object> like = new LinkedHashMap<>();
        like.put("userid1", 2);
        like.put("usertoken1", "seed-2");
        like.put("userid2", UserManager.getInstance().getCurrentUser().getId());
        like.put("status", 0);
        Device.http("/DatingWeb/likeaction/likeUser_v2.do", like);

        RecyclerView list = Flows.nearbyList(home);
        // Three people are expected around the seed point; the visible texts include an intention,
        // two distances and a time label.
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(Device.texts(home).containsAll(Arrays.asList("Hookup", "0.7 km", "just now", "1.4 km")));
        Device.screenshot(home, "nearby");

        // Frames come only as time passes, so the banner is seen between its reveal and its hiding.
        ShadowChoreographer.setPaused(true);
        // The like on row 0 has to be the one that completes user 2's like, which the check on
        // NearbyManager below confirms.
        row(list, 0).findViewById(R.id.nearby_like).performClick();
        TextView bannerText = home.findViewById(R.id.tv_notification_content);
        // The liked row leaves the adapter first, 3 items down to 2, before the banner gets its
        // text.
        Device.waitUntil("the liked row to go", () -> list.getAdapter().getItemCount() == 2);
        Device.waitUntil("match banner", () -> bannerText.getText().length() > 0);
        // While the choreographer is paused, each idleFor of one frame delay advances exactly one
        // frame, so sixty steps run the reveal while the banner is still shown.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        }
        assertEquals(View.VISIBLE, home.findViewById(R.id.linear_be_liked_match_attention).getVisibility());
        assertEquals(home.getString(R.string.it_s_a_match), bannerText.getText().toString());
        // User 2 must be gone from the manager's data as well, not only from the adapter.
        assertFalse(NearbyManager.getInstance().getNearbyUsers().stream().anyMatch(u -> u.getUserid() == 2));
        Device.screenshot(home, "nearby_match");
        // Unpausing restores normal frames for the waits that follow.
        ShadowChoreographer.setPaused(false);

        // The match creates a chat on channel wink_2; the partner's side is checked through the
        // test server's history endpoint for that channel, which must hold a message of type 1.
        Device.waitUntil("match chat", () -> MatchManager.getInstance().findChatByChannel("wink_2") != null);
        String partnerChannel = Device.http("/v2/history/sub-key/YOUR_PUBNUB_SUBSCRIBE_KEY/channel/wink_2", null);
        assertTrue(partnerChannel, partnerChannel.contains("\"messageType\":1"));
    }

    @Test
    public void nonVipFilterChoiceOpensPayAndFallsBackToEveryone() throws Exception {
        HomeActivity home = Flows.signUp();
        Flows.nearbyList(home);
        // The filter is a toolbar menu item, so it is found by its visible text; its dialog opens
        // with everyone checked.
        clickText(home, home.getString(R.string.filter));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.rb_all)).isChecked());
        // The screenshot waits until the dialog's window has been laid out with a width.
        Device.waitUntil("filter dialog", () -> dialog.getWindow().getDecorView().getWidth() > 0);
        Device.screenshot(home, "filter_dialog");

        // A non-VIP picking a paid intention starts PayActivity for a result with payChannel 3 and
        // request code 1888, while the dialog stays open and the choice falls back to everyone.
        dialog.findViewById(R.id.rb_hookup).performClick();
        ShadowActivity.IntentForResult pay = shadowOf(home).peekNextStartedActivityForResult();
        assertEquals(PayActivity.class.getName(), pay.intent.getComponent().getClassName());
        assertEquals(3, pay.intent.getIntExtra("payChannel", 0));
        assertEquals(1888, pay.requestCode);
        assertTrue(((RadioButton) dialog.findViewById(R.id.rb_all)).isChecked());
        assertFalse(((RadioButton) dialog.findViewById(R.id.rb_hookup)).isChecked());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void emptyAnswersShowNoPeopleFoundWithFilterAndNobodyAroundWithout() throws Exception {
        // A VIP user, so the filter choices apply instead of opening pay.
        HomeActivity home = vipSignUp();
        RecyclerView list = Flows.nearbyList(home);
        TextView prompt = home.findViewById(R.id.tv_prompt_message);
        View adjust = home.findViewById(R.id.bt_adjust_filter);

        clickText(home, home.getString(R.string.filter));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No new-friends user is near the seed point, so choosing it closes the dialog and the
        // list hides.
        dialog.findViewById(R.id.rb_new_friends).performClick();
        assertFalse(dialog.isShowing());
        Device.waitUntil("empty state", () -> !list.isShown());
        // With a filter chosen, the empty state offers the adjust-filter button.
        assertEquals(home.getString(R.string.no_people_found), prompt.getText().toString());
        assertTrue(adjust.isShown());
        Device.screenshot(home, "nearby_no_people_found");

        // Adjust reopens the dialog with the current choice, new friends, still checked.
        adjust.performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.rb_new_friends)).isChecked());
        dialog.findViewById(R.id.rb_longterm).performClick();
        // Long-term matches one row, which must be user 6.
        Device.waitUntil("long-term user", () -> list.isShown() && list.getChildCount() == 1);
        assertEquals(6, NearbyManager.getInstance().getNearbyUsers().get(0).getUserid());

        clickText(home, home.getString(R.string.filter));
        ShadowDialog.getLatestDialog().findViewById(R.id.rb_all).performClick();
        // Back to everyone gives the same three rows as at the start.
        Device.waitUntil("everyone", () -> list.getAdapter().getItemCount() == 3);
        // Ten seconds on (the updates' interval), a move of more than half a kilometre, to where
        // nobody is, reloads the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // One degree north is about 111 km from the seed point.
        Device.locate(Device.LAT + 1, Device.LON);
        Device.waitUntil("empty state", () -> !list.isShown());
        // With no filter, the empty state reads nobody around and hides the adjust button.
        assertEquals(home.getString(R.string.nobody_aroud_you), prompt.getText().toString());
        assertFalse(adjust.isShown());
        Device.screenshot(home, "nearby_nobody_around");
    }

    @Test
    public void rowButtonsSendNonVipToPay() throws Exception {
        HomeActivity home = Flows.signUp();
        RecyclerView list = Flows.nearbyList(home);
        // For a non-VIP the location button starts pay with payChannel 6.
        row(list, 0).findViewById(R.id.nearby_location).performClick();
        assertEquals(6, shadowOf(home).peekNextStartedActivity().getIntExtra("payChannel", 0));
        Device.screenshot(Device.follow(home, PayActivity.class), "pay_location");
        // The chat button starts ChoicePayActivity for a result with request code 2467.
        row(list, 0).findViewById(R.id.nearby_chat).performClick();
        ShadowActivity.IntentForResult choice = shadowOf(home).peekNextStartedActivityForResult();
        assertEquals(ChoicePayActivity.class.getName(), choice.intent.getComponent().getClassName());
        assertEquals(2467, choice.requestCode);
        Device.screenshot(Device.follow(home, ChoicePayActivity.class), "choice_pay");
    }

    @Test
    public void rowButtonsOpenMapAndChatForVip() throws Exception {
        HomeActivity home = vipSignUp();
        RecyclerView list = Flows.nearbyList(home);
        NearbyUser first = NearbyManager.getInstance().getNearbyUsers().get(0);
        // For a VIP the location button opens the map, whose camera must sit on the first row's
        // user.
        row(list, 0).findViewById(R.id.nearby_location).performClick();
        ShowLocationActivity map = Device.follow(home, ShowLocationActivity.class);
        // The camera target is written into a one-element array from the getMapAsync callback,
        // since a lambda can only change an effectively final holder, and the wait polls until
        // that callback has run.
        LatLng[] camera = new LatLng[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> camera[0] = googleMap.getCameraPosition().target);
        Device.waitUntil("map", () -> camera[0] != null);
        // The 1e-9 tolerance only absorbs floating-point rounding of the coordinates.
        assertEquals(first.getLat(), camera[0].latitude, 1e-9);
        assertEquals(first.getLon(), camera[0].longitude, 1e-9);

        row(list, 0).findViewById(R.id.nearby_chat).performClick();
        // The chat activity starts after an asynchronous step, so it is waited for; a chat for
        // that row's IM channel must then be known to MatchManager.
        Device.waitUntil("chat", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent chat = shadowOf(home).peekNextStartedActivity();
        assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
        assertNotNull(MatchManager.getInstance().findChatByChannel(first.getNearbyUserImChannel()));
    }

    @Test
    public void popularTabPagesThroughUsersAsTheGridScrolls() throws Exception {
        // Sixty-one women at the seed point, one more than the 60 of the first page, so scrolling
        // has more to load.
        for (int i = 0; i < 61; i++) {
            Map<String, Object> woman = new LinkedHashMap<>();
            woman.put("gender", 0);
            woman.put("lat", Device.LAT);
            woman.put("lon", Device.LON);
            Device.http("/DatingWeb/user/userRegister_v2.do", woman);
        }
        HomeActivity home = Flows.signUp();
        Flows.nearbyList(home);
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The filter item shows on the nearby tab and must hide on the popular tab.
        assertTrue(toolbar.getMenu().findItem(R.id.home_activity_filter).isVisible());

        home.findViewById(R.id.rb_popular_toolbar).performClick();
        ViewPager pager = home.findViewById(R.id.discover_vp);
        assertEquals(1, pager.getCurrentItem());
        RecyclerView grid = home.findViewById(R.id.rv_user);
        // The first page holds exactly 60 users.
        Device.waitUntil("popular grid", () -> grid.isShown() && grid.getAdapter().getItemCount() == 60 && grid.getChildCount() > 0);
        assertFalse(toolbar.getMenu().findItem(R.id.home_activity_filter).isVisible());
        // The display's frames carry the pager's scroll over to the page.
        View screen = home.getWindow().getDecorView();
        // Each poll draws the decor view into a screen-sized bitmap and steps one frame, which
        // carries the pager's scroll to page 1.
        Canvas display = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        Device.waitUntil("popular page shown", () -> {
            screen.draw(display);
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
            // Page 1 is fully shown when scrollX equals one page width, e.g. 1080 on a
            // 1080-pixel-wide pager.
            return pager.getScrollX() == pager.getWidth();
        });
        Device.screenshot(home, "popular");

        // Reaching position 59, the last item of the first page, must load the next page, taking
        // the count to 64.
        grid.scrollToPosition(59);
        Device.waitUntil("next page", () -> grid.getAdapter().getItemCount() == 64);

        grid.scrollToPosition(0);
        Device.waitUntil("first cell", () -> grid.findViewHolderForAdapterPosition(0) != null);
        // The first cell's icon opens the profile of user 2, whose intention must read hookup.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_user_icon).performClick();
        ProfileActivity profile = Device.follow(home, ProfileActivity.class);
        Device.waitUntil("profile", () -> ((TextView) profile.findViewById(R.id.tv_status)).getText().length() > 0);
        assertEquals("2", profile.getIntent().getStringExtra("userId"));
        assertEquals(home.getString(R.string.hookup), ((TextView) profile.findViewById(R.id.tv_target)).getText().toString());
        Device.screenshot(profile, "profile_from_popular");

        // Moving the pager back to page 0 must check the nearby radio button and show the filter
        // item again.
        pager.setCurrentItem(0);
        Device.waitUntil("nearby page", () -> ((RadioButton) home.findViewById(R.id.rb_nearby_toolbar)).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.home_activity_filter).isVisible());
    }

    /** The device's fix arrives and the nearby list fills. */
    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a position with no bound view, so
        // callers pass only rows already shown.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A new install, with a store that holds this user's VIP subscription and a server that takes it. */
    private static HomeActivity vipSignUp() throws Exception {
        // Boots again, this time with the paid store as the billing binder.
        Device.boot(paidStore());
        Device.server.handle("/DatingWeb/vip/verifyPurchaseForAndriod_v2.do",
                p -> "{\"code\":0,\"message\":\"ok\",\"data\":{\"result\":" + p.get("signedData").contains("one_month") + "}}");
        HomeActivity home = Flows.signUp();
        // The server's answer must have made the user VIP by the time home is reached.
        assertTrue(UserManager.getInstance().getCurrentUser().getIsVip());
        return home;
    }

    /** The store answering for a user who owns the one-month subscription. */
    private static IBinder paidStore() {
        // Calls other than getPurchases go to the billing service Robolectric sets up, bound with
        // a null intent.
        IInAppBillingService store = IInAppBillingService.Stub.asInterface(
                Robolectric.setupService(InAppBillingStandInService.class).onBind(null));
        return new IInAppBillingService.Stub() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // Whatever the arguments, one owned one_month purchase is reported, with response
                // code 0 and its signature.
                Bundle owned = new Bundle();
                owned.putInt("RESPONSE_CODE", 0);
                owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(
                        "{\"productId\":\"one_month\",\"purchaseToken\":\"token-1\",\"purchaseState\":0}")));
                owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList("signature-1")));
                return owned;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws android.os.RemoteException {
                return store.getSkuDetails(apiVersion, packageName, type, skus);
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) throws android.os.RemoteException {
                return store.getBuyIntent(apiVersion, packageName, sku, type, payload);
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws android.os.RemoteException {
                return store.consumePurchase(apiVersion, packageName, purchaseToken);
            }
        };
    }

    /** Taps the shown view with this text, as the toolbar's menu item. */
    private static void clickText(Activity activity, String text) {
        // The search starts at this activity's decor view, so views in a dialog's own window are
        // not found.
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view reads " + text, view);
        view.performClick();
    }

    /**
     * Depth-first search that returns the first shown TextView whose text equals the given string;
     * a hidden view returns null at once, so its whole subtree is skipped.
     */
    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        // contentEquals compares against any CharSequence, so styled text matches as well.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof check in the loop condition ends the loop at once for a view that is not
        // a group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
