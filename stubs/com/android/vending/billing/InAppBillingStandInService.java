// Stand-in for the Google Play billing service (the store cannot run here). It always answers unpaid: nothing is
// owned, its buy screen cancels, and nothing can be consumed. Only a test may bring a Stub that answers paid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class InAppBillingStandInService extends Service {

    /** Product id to price in micros of US dollars. */
    private static final Map<String, Long> CATALOGUE = new LinkedHashMap<>();

    static {
        CATALOGUE.put("seven_day", 9_990_000L);
        CATALOGUE.put("one_month", 19_990_000L);
        CATALOGUE.put("three_month", 49_990_000L);
        CATALOGUE.put("one_chat", 990_000L);
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle reply = reply(0);
            reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return reply;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                Long micros = CATALOGUE.get(productId);
                if (micros != null) {
                    details.add(describe(productId, type, micros));
                }
            }
            Bundle reply = reply(0);
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            if (!CATALOGUE.containsKey(sku)) {
                return reply(4);
            }
            Intent storeScreen = new Intent(InAppBillingStandInService.this, InAppBillingStandInActivity.class);
            Bundle reply = reply(0);
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingStandInService.this, 0,
                    storeScreen, PendingIntent.FLAG_IMMUTABLE));
            return reply;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return 8;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static Bundle reply(int responseCode) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", responseCode);
        return reply;
    }

    private static String describe(String productId, String type, long micros) {
        Map<String, Object> product = new LinkedHashMap<>();
        product.put("productId", productId);
        product.put("type", type);
        // Prices are always formatted in US dollars with two decimals, so 19_990_000 micros gives
        // $19.99. Google Play formats each price for the user's own currency.
        product.put("price", String.format(Locale.US, "$%.2f", micros / 1e6));
        product.put("title", productId);
        product.put("description", productId);
        product.put("price_currency_code", "USD");
        product.put("price_amount_micros", micros);
        return new JSONObject(product).toString();
    }
}
