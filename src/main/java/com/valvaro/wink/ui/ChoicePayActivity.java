package com.valvaro.wink.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Toast;

import com.valvaro.wink.R;
import com.valvaro.wink.UserManager;
import com.valvaro.wink.bean.AndroidVipPayDto;
import com.valvaro.wink.billing.BillingHelper;
import com.valvaro.wink.billing.ProductDetails;
import com.valvaro.wink.request.DateError;
import com.valvaro.wink.request.DateService;
import com.valvaro.wink.response.DateResponseListener;
import com.valvaro.wink.response.VerifyOncePurchaseResponse;
import com.valvaro.wink.util.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

/**
 * Offers a user who may not chat yet either VIP, through PayActivity, or one paid chat. It returns
 * RESULT_OK with the "ActionCode" extra 1888 for VIP or 2467 for the paid chat.
 */
public class ChoicePayActivity extends BaseActivity implements View.OnClickListener,
        BillingHelper.BillingCallback, BillingHelper.PurchaseCallback, BillingHelper.QueryCallback {

    private int payChannel;
    private BillingHelper billingHelper;
    private DateService dateService;

    public static void start(Activity activity, int payChannel) {
        Intent intent = new Intent(activity, ChoicePayActivity.class);
        intent.putExtra("payChannel", payChannel);
        activity.startActivityForResult(intent, 2467);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_pay);
        payChannel = getIntent().getIntExtra("payChannel", 0);
        dateService = new DateService(this);
        findViewById(R.id.bt_choice_vip).setOnClickListener(this);
        findViewById(R.id.bt_choice_once).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_choice_vip) {
            PayActivity.start(this, payChannel);
        } else {
            showProgressDialog();
            billingHelper = new BillingHelper();
            billingHelper.connect(this, this);
        }
    }

    @Override
    public void onSetupFinished() {
        billingHelper.querySkuDetails(this, new ArrayList<>(Arrays.asList(getString(R.string.one_chat))));
    }

    @Override
    public void onSetupFailed() {
        showErrorToast(R.string.request_inappbilling_date_failed);
    }

    @Override
    public void onSkuDetailsReceived(ArrayList<ProductDetails> skuDetails) {
        if (skuDetails.isEmpty()) {
            showErrorToast(R.string.request_inappbilling_date_failed);
            return;
        }
        try {
            billingHelper.launchPurchaseFlow(this, skuDetails.get(0), this);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            showErrorToast(R.string.purch_failed);
        }
    }

    @Override
    public void onSkuDetailsError() {
        showErrorToast(R.string.request_inappbilling_date_failed);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1888 && resultCode == RESULT_OK) {
            finishWithAction(1888);
        } else if (billingHelper == null || !billingHelper.onActivityResult(requestCode, resultCode, data)) {
            hideProgressDialog();
        }
    }

    @Override
    public void onPurchaseSucceeded(ProductDetails sku, String purchaseData, String dataSignature) {
        AndroidVipPayDto dto = new AndroidVipPayDto();
        dto.userid = UserManager.getInstance().getCurrentUser().getId();
        dto.signedData = purchaseData;
        dto.signature = dataSignature;
        try {
            dateService.verifyOncePurchase(dto, new DateResponseListener<VerifyOncePurchaseResponse>(this, false) {
                @Override
                public void onComplete(VerifyOncePurchaseResponse response) {
                    if (response.getResponseObject()) {
                        finishWithAction(2467);
                    } else {
                        showErrorToast(R.string.server_error);
                    }
                }

                @Override
                public void onError(DateError error) {
                    showErrorToast(R.string.network_error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPurchaseCancelled(ProductDetails sku) {
        hideProgressDialog();
    }

    @Override
    public void onPurchaseFailed(ProductDetails sku) {
        showErrorToast(R.string.purch_failed);
    }

    private void showErrorToast(int resId) {
        hideProgressDialog();
        ToastUtil.show(getApplicationContext(), resId, Toast.LENGTH_SHORT);
    }

    private void finishWithAction(int actionCode) {
        hideProgressDialog();
        setResult(RESULT_OK, new Intent().putExtra("ActionCode", actionCode));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dateService.release();
    }
}
