package com.valvaro.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingStandInActivity;
import com.android.vending.billing.InAppBillingStandInService;
import com.valvaro.wink.ui.ChoicePayActivity;
import com.valvaro.wink.ui.HomeActivity;
import com.valvaro.wink.ui.PayActivity;
import com.valvaro.wink.ui.SingleChatActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VipPurchaseJobTest {

    /**
     * A success body for the stub server's verification endpoints; only tests that register it
     * expect the user to become VIP or the chat to open.
     */
    private static final String PAID = "{\"code\":0,\"message\":\"ok\",\"data\":{\"result\":true}}";

    /**
     * A store where buying goes through: the stand-in's products, and a buy screen that this test
     * answers for the store with a purchase of the asked product and payload.
     */
    static class PaidStore extends IInAppBillingService.Stub {
        /**
         * Products and purchases are delegated to a bound InAppBillingStandInService, so prices
         * match the default store. asInterface works here because that binder is a local Stub.
         */
        final IInAppBillingService catalogue = IInAppBillingService.Stub.asInterface(
                Robolectric.setupService(InAppBillingStandInService.class).onBind(null));
        /**
         * sku and payload are recorded by getBuyIntent and read by the assertions and by pay.
         * Calling pay before the app asks for a buy intent leaves both null, so the purchase JSON
         * would lack those keys.
         */
        String sku;
        String payload;

        public Bundle getPurchases(int api, String pkg, String type, String token) throws android.os.RemoteException {
            return catalogue.getPurchases(api, pkg, type, token);
        }

        public Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) throws android.os.RemoteException {
            return catalogue.getSkuDetails(api, pkg, type, skus);
        }

        public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
            this.sku = sku;
            this.payload = payload;
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", 0);
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent(RuntimeEnvironment.getApplication(), InAppBillingStandInActivity.class), PendingIntent.FLAG_IMMUTABLE));
            return reply;
        }

        public int consumePurchase(int api, String pkg, String token) {
            // A response of 0 reports every consume as successful.
            return 0;
        }

        /** The buy screen's answer: paid. */
        void pay(Activity buyer) throws Exception {
            // The app starts the buy screen for result, and this record supplies the intent that
            // receiveResult must match.
            Intent buy = shadowOf(buyer).getNextStartedActivityForResult().intent;
            // Starting for result is also queued among plain started activities. Popping it here
            // keeps later peeks, such as the wait for the chat start, from seeing the buy screen.
            shadowOf(buyer).getNextStartedActivity();
            // The token is built from the payload, so a payload of "abc" gives "token-abc".
            String purchase = new JSONObject().put("productId", sku).put("developerPayload", payload)
                    .put("purchaseToken", "token-" + payload).toString();
            // The result carries the RESPONSE_CODE, INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE
            // extras in the shape the default store's cancel result also uses for its code.
            shadowOf(buyer).receiveResult(buy, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "signature"));
        }
    }

    /** From the nearby filter: a non-VIP user picks "hookup" and gets the VIP page. */
    private PayActivity openFromFilter(HomeActivity home) {
        // For a user who is not VIP, picking hookup in the filter dialog opens PayActivity. The
        // continue button becomes enabled once products are loaded.
        shadowOf(home).clickMenuItem(R.id.home_activity_filter);
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        filter.findViewById(R.id.rb_hookup).performClick();
        PayActivity pay = Device.follow(home, PayActivity.class);
        Device.waitUntil("products", () -> pay.findViewById(R.id.bt_continue).isEnabled());
        return pay;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void filterOpensVipPageWithPricesAndUnpaidPurchaseComesBackCancelled() throws Exception {
        Device.boot();
        HomeActivity home = Flows.signUp();
        PayActivity pay = openFromFilter(home);
        ViewPager pager = pay.findViewById(R.id.vp_pay_item);
        // The pager starts on page 1 and moves to page 2 after three seconds of main-looper time.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("$1.43/day", text(pay, R.id.tv_seven_day_middle));
        assertEquals("$0.67/day", text(pay, R.id.tv_one_month_middle));
        assertEquals("Save 53%", text(pay, R.id.tv_one_month_bottom));
        assertEquals("$0.56/day", text(pay, R.id.tv_three_month_middle));
        assertEquals("Save 61%", text(pay, R.id.tv_three_month_bottom));
        // idleFor advances the main looper clock by three seconds and runs the posts that fall
        // due, including the pager's move.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, pager.getCurrentItem());
        Device.screenshot(pay, "pay");

        pay.findViewById(R.id.tv_product_three_month).performClick();
        pay.findViewById(R.id.bt_continue).performClick();
        Intent buy = shadowOf(pay).peekNextStartedActivityForResult().intent;
        Activity store = Robolectric.buildActivity(InAppBillingStandInActivity.class, buy).setup().get();
        Device.returnResult(store, pay);
        Device.waitUntil("cancelled", () -> !pay.isFinishing());
        assertFalse(pay.isFinishing());
        assertFalse(UserManager.getInstance().isVip());
    }

    @Test
    public void paidPurchaseThatTheServerVerifiesMakesTheUserVip() throws Exception {
        PaidStore store = new PaidStore();
        Device.boot(store);
        // Registering PAID for the VIP verification path is what lets this purchase make the user
        // VIP.
        Device.server.handle("/DatingWeb/vip/verifyPurchaseForAndriod_v2.do", params -> PAID);
        HomeActivity home = Flows.signUp();
        PayActivity pay = openFromFilter(home);
        pay.findViewById(R.id.bt_continue).performClick();
        // Continuing without picking a product buys the one-month product, whose id equals the
        // one_month string.
        assertEquals(pay.getString(R.string.one_month), store.sku);
        store.pay(pay);
        Device.waitUntil("paid", pay::isFinishing);
        Device.returnResult(pay, home);
        assertTrue(UserManager.getInstance().isVip());
    }

    @Test
    public void receiptThatTheServerRefusesKeepsTheScreenOpen() throws Exception {
        PaidStore store = new PaidStore();
        Device.boot(store);
        HomeActivity home = Flows.signUp();
        PayActivity pay = openFromFilter(home);
        pay.findViewById(R.id.bt_continue).performClick();
        store.pay(pay);
        // No verification handler is registered in this test, so the server refuses the receipt
        // and the pay screen shows the server_error toast.
        Device.waitUntil("refused", () -> pay.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pay.isFinishing());
        assertFalse(UserManager.getInstance().isVip());
    }

    @Test
    public void paidChatFromChoicePayOpensTheChat() throws Exception {
        PaidStore store = new PaidStore();
        Device.boot(store);
        // Paid chats are verified on a different path from VIP purchases, so it gets its own PAID
        // handler.
        Device.server.handle("/api/old/wink/vips/google", params -> PAID);
        HomeActivity home = Flows.signUp();
        // A location is set so the nearby list can load people.
        Device.locate(Device.LAT, Device.LON);
        RecyclerView nearby = home.findViewById(R.id.fragment_nearby_recyclerview);
        Device.waitUntil("people nearby", () -> nearby.getChildCount() > 0);
        nearby.getChildAt(0).findViewById(R.id.nearby_chat).performClick();
        ChoicePayActivity choice = Device.follow(home, ChoicePayActivity.class);
        Device.screenshot(choice, "choice_pay");
        choice.findViewById(R.id.bt_choice_once).performClick();
        Device.waitUntil("buy screen", () -> shadowOf(choice).peekNextStartedActivityForResult() != null);
        assertEquals(choice.getString(R.string.one_chat), store.sku);
        store.pay(choice);
        Device.waitUntil("paid chat", choice::isFinishing);
        // The test pins ActionCode 2467 in the result, which returnResult then delivers to home.
        assertEquals(2467, shadowOf(choice).getResultIntent().getIntExtra("ActionCode", 0));
        Device.returnResult(choice, home);
        Device.waitUntil("chat", () -> shadowOf(home).peekNextStartedActivity() != null);
        SingleChatActivity chat = Device.follow(home, SingleChatActivity.class);
        // The chat opened after payment carries a channel extra beginning with wink_.
        assertTrue(chat.getIntent().getStringExtra("channel").startsWith("wink_"));
    }

    @Test
    public void failedStoreSetupShowsTheRetryDialog() throws Exception {
        Device.boot();
        // Making the billing bind action unbindable makes store setup fail, so PayActivity shows
        // the retry dialog in place of products.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        HomeActivity home = Flows.signUp();
        shadowOf(home).clickMenuItem(R.id.home_activity_filter);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rb_hookup).performClick();
        PayActivity pay = Device.follow(home, PayActivity.class);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(retry.isShowing());
        assertEquals(pay.getString(R.string.request_inappbilling_date_failed), shadowOf(retry).getMessage().toString());
    }
}
