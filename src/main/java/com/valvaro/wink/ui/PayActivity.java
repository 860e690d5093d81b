/*
 * Shows the subscription purchase screen. An auto-scrolling pager of six feature pages sits above
 * three product items (seven days, one month, three months), and the one-month item is selected at
 * start. Billing setup leads to a product details query whose results fill in per-day prices and
 * savings labels and attach each ProductDetails as the tag of its item view. The continue button
 * starts the store purchase for the selected item's tag, and the store result returns through
 * onActivityResult to the billing helper. A successful purchase is verified with the server before
 * the activity finishes with RESULT_OK, and the pay channel given to start goes with the analytics
 * events and the verification request.
 */
package com.valvaro.wink.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valvaro.wink.CurrentUser;
import com.valvaro.wink.R;
import com.valvaro.wink.UserManager;
import com.valvaro.wink.adapter.PayPagerAdapter;
import com.valvaro.wink.analytics.EventUtils;
import com.valvaro.wink.billing.BillingHelper;
import com.valvaro.wink.billing.ProductDetails;
import com.valvaro.wink.util.AppUtils;
import com.valvaro.wink.util.ToastUtil;
import com.valvaro.wink.request.DateError;
import com.valvaro.wink.request.DateService;
import com.valvaro.wink.response.DateResponse;
import com.valvaro.wink.response.DateResponseListener;
import com.valvaro.wink.response.VerifyPurchaseResponse;
import com.valvaro.wink.widget.CustomLinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class PayActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener,
        BillingHelper.BillingCallback,
        BillingHelper.PurchaseCallback,
        BillingHelper.QueryCallback{
    private ViewPager pager;
    private RadioGroup tabGroup;
    private ActionBar actionBar;
    /**
     * Parent of the three product items; findViewWithTag on it locates an item by its current tag.
     */
    private CustomLinearLayout itemContainer;
    private DateService dateService;
    private BillingHelper billingHelper;
    /**
     * Read from the start intent, with 0 as the default; picks the first feature page and is
     * passed with each analytics event and the verification request.
     */
    private int payChannel;
    /**
     * Text of the seven_day, one_month and three_month string resources, used as the product ids
     * in the details query.
     */
    private String sevenDayLabel, oneMonthLabel, threeMonthLabel;
    private Button continueButton;
    /**
     * The enlarged item; its tag is what the continue button buys.
     */
    private View selectedView;
    /**
     * Set when the seven-day product is found among the details; while it is null, the details
     * handling stops after the first pass.
     */
    private ProductDetails selectedProduct;

    /**
     * Titles in the same order as the pager images, so one page position indexes both; six entries
     * each.
     */
    private List<Integer> featureTitles = Arrays.asList(
            R.string.special_style,
            R.string.efficient_filter,
            R.string.have_fun_in_chatroom,
            R.string.unlimited_message,
            R.string.location,
            R.string.quick_match);
    /**
     * Each message scrolls one page, and scrollToNext posts the next message, so the pager keeps
     * cycling until the messages are removed.
     */
    private Handler autoScrollHandler = new Handler(){
        @Override
        public void handleMessage(Message msg ) {
            scrollToNext();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay);
        // Must be read before initViews, which uses it to choose the first page.
        payChannel = getIntent().getIntExtra("payChannel", 0);
        initViews();
        initToolbar();

        sevenDayLabel = getString(R.string.seven_day);
        oneMonthLabel = getString(R.string.one_month);
        threeMonthLabel = getString(R.string.three_month);
        // Setup leads to onSetupFinished, which queries the product details.
        initBillingHelper();
        dateService = new DateService(this);
    }

    private void initBillingHelper() {
        billingHelper = new BillingHelper();
        billingHelper.connect(this, this);
    }

    private void initViews() {
        tabGroup = (RadioGroup)findViewById(R.id.rg);
        pager = (ViewPager)findViewById(R.id.vp_pay_item);
        pager.addOnPageChangeListener(this);
        PayPagerAdapter adapter = new PayPagerAdapter(
                this,
                Arrays.asList(
                        R.mipmap.special_style,
                        R.mipmap.efficient_filter,
                        R.mipmap.fun_in_chatroom,
                        R.mipmap.unlimited_message,
                        R.mipmap.location,
                        R.mipmap.quick_match));
        pager.setAdapter(adapter);
        // Touches on the pager pause and resume the auto-scroll through onTouch.
        pager.setOnTouchListener(this);
        // Called after the adapter is set, because ViewPager ignores setCurrentItem while it has
        // no adapter.
        selectPage(payChannel);
        itemContainer = (CustomLinearLayout)findViewById(R.id.pay_item_container);
        findViewById(R.id.tv_product_seven_day).setOnClickListener(this);
        findViewById(R.id.tv_product_three_month).setOnClickListener(this);
        LinearLayout oneMonthItem = (LinearLayout) findViewById(R.id.tv_product_one_month);
        oneMonthItem.setOnClickListener(this);
        // One-month starts selected: enlarged by 1.2, passed to the container and stored as
        // selectedView.
        oneMonthItem.setScaleX(1.2f);
        oneMonthItem.setScaleY(1.2f);
        itemContainer.setView(oneMonthItem);
        selectedView = oneMonthItem;
        continueButton = (Button)findViewById(R.id.bt_continue);
        continueButton.setOnClickListener(this);
    }

    // Shows the feature page that matches the channel the purchase screen was opened from.
    private void selectPage(int payChannel) {
        // Channels without a case, such as 10 or a negative value, leave the pager on its current
        // page; channel 6, for example, shows page 4, the location image.
        switch (payChannel) {
            case 0:
            case 3:
                pager.setCurrentItem(1);
                break;
            case 1:
            case 2:
                pager.setCurrentItem(0);
                break;
            case 4:
            case 5:
                pager.setCurrentItem(3);
                break;
            case 6:
                pager.setCurrentItem(4);
                break;
            case 7:
            case 8:
                pager.setCurrentItem(5);
                break;
            case 9:
                pager.setCurrentItem(2);
                break;
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.selector_home_as_upindicator));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow just finishes without setting a result, so the caller gets the default
        // cancelled result.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public static void start(Activity activity, int payChannel) {
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra("payChannel", payChannel);
        // Request code 1888 lets the caller find this screen's result; RESULT_OK is set only after
        // a verified purchase.
        activity.startActivityForResult(intent, 1888);
    }

    @Override
    public void onSetupFinished() {
        queryProductDetails();
    }

    @Override
    public void onSetupFailed() {
        // No dialog is shown for an activity that is finishing. Retry builds and connects a new
        // helper, and cancel just closes the dialog.
        if(!isFinishing()){
            hideProgressDialog();
            showRetryDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            initBillingHelper();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            });
        }
    }

    private void showRetryDialog(DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.retry, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setMessage(R.string.request_inappbilling_date_failed)
                .create().show();
    }

    private String calcSavePercent(float dailyPriceInSmall, float price) {
        // Returns the share saved against the reference daily price, (price - dailyPriceInSmall) /
        // price; with 1.427 and 0.666 it is about 0.533 before formatting.
        float savePercent = (price - dailyPriceInSmall) / price;
        String percentLabel = AppUtils.formatPercent(savePercent);
        return percentLabel;
    }

    @Override
    public void onSkuDetailsReceived(ArrayList<ProductDetails> products) {
        hideProgressDialog();
        // An empty list leaves the continue button and the labels as they are.
        if (products.isEmpty()) {
            return;
        }
        continueButton.setEnabled(true);

        // The seven-day product's daily price is the reference for the savings labels.
        float dailyPriceSevenDay = 0, dailyPriceInSmall;
        for (ProductDetails productDetail : products) {
            final String sku = productDetail.productId;
            // Only the seven-day product is handled in this pass: its item is found by its sku tag
            // and retagged with its details, and the loop stops there.
            if (getResources().getString(R.string.seven_day).equals(sku)) {
                View targetItem = itemContainer.findViewWithTag(sku);
                if (targetItem != null) {
                    if (targetItem.getId() == R.id.tv_product_seven_day) {
                        selectedProduct = productDetail;
                        // The daily price comes from the fixed 9.99 over 7 days, about 1.427, not
                        // from the store details.
                        dailyPriceSevenDay = 9.99f / 7;
                        final String dailyPriceLabelSeven = getString(R.string.product_price_per_day,
                                AppUtils.formatPrice(dailyPriceSevenDay));
                        ((TextView) targetItem.findViewById(R.id.tv_seven_day_middle)).setText("$" + dailyPriceLabelSeven);
                        targetItem.setTag(productDetail);
                        break;
                    }
                }

            }
        }
        if (selectedProduct == null) {
            return;
        }
        // The second pass fills the one-month and three-month items, found by the sku strings
        // their tags still hold.
        for (ProductDetails productDetail : products) {
            final String sku = productDetail.productId;
            final float price_one_month, price_three_month;
            View targetItem = itemContainer.findViewWithTag(sku);
            if (targetItem != null) {
                String bottomLabel;
                int priceInSmallResId = 0;
                switch (targetItem.getId()) {
                    case R.id.tv_product_one_month:
                        price_one_month = 19.99f;
                        // 19.99 over 30 days is about 0.666 per day; against the seven-day 1.427,
                        // that saves about 53%.
                        dailyPriceInSmall = price_one_month / 30;
                        bottomLabel = calcSavePercent(dailyPriceInSmall, dailyPriceSevenDay);
                        final String dailyPriceLabelOne = getString(R.string.product_price_per_day,
                                AppUtils.formatPrice(dailyPriceInSmall));
                        ((TextView) targetItem.findViewById(R.id.tv_one_month_middle)).setText("$" + dailyPriceLabelOne);
                        ((TextView) targetItem.findViewById(R.id.tv_one_month_bottom)).setText(
                                getString(R.string.save, bottomLabel));
                        priceInSmallResId = R.string.product_price_per_day;
                        break;
                    case R.id.tv_product_three_month:
                        price_three_month = 49.99f;
                        // 49.99 over 90 days is about 0.555 per day, a saving of about 61% against
                        // 1.427.
                        dailyPriceInSmall = price_three_month / 90;
                        bottomLabel = calcSavePercent(dailyPriceInSmall, dailyPriceSevenDay);
                        final String dailyPriceLabelThree = getString(R.string.product_price_per_day,
                                AppUtils.formatPrice(dailyPriceInSmall));
                        ((TextView) targetItem.findViewById(R.id.tv_three_month_middle)).setText(
                                "$" + dailyPriceLabelThree);
                        ((TextView) targetItem.findViewById(R.id.tv_three_month_bottom)).setText(
                                getString(R.string.save, bottomLabel));
                        priceInSmallResId = R.string.product_price_per_day;
                        break;
                }
                // priceInSmallResId stays 0 for any other view id, so only the one-month and
                // three-month items get their tag replaced here.
                if (priceInSmallResId != 0) {
                    targetItem.setTag(productDetail);
                }
            }
        }
    }

    @Override
    public void onSkuDetailsError() {
        // Same guard and retry dialog as a failed setup, but retry only repeats the details query
        // on the existing helper.
        if (!isFinishing()) {
            hideProgressDialog();
            showRetryDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            queryProductDetails();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            });
        }
    }

    private void queryProductDetails() {
        ArrayList<String> productList = new ArrayList<>(
                Arrays.asList(sevenDayLabel, oneMonthLabel, threeMonthLabel));
        // Results arrive in onSkuDetailsReceived or onSkuDetailsError.
        billingHelper.querySkuDetails(this, productList);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_continue:
                // Buys whatever ProductDetails onSkuDetailsReceived attached to the selected
                // item's tag.
                ProductDetails selectedProduct = (ProductDetails)selectedView.getTag();
                purchase(selectedProduct);
                break;
            case R.id.tv_product_seven_day:
                // Each product click logs its analytics event with the pay channel, even when that
                // item is already selected.
                EventUtils.IAP.sevenDayClick(payChannel);
                selectProductView(view);
                break;
            case R.id.tv_product_one_month:
                EventUtils.IAP.oneMonthClick(payChannel);
                selectProductView(view);
                break;
            case R.id.tv_product_three_month:
                EventUtils.IAP.threeMonthClick(payChannel);
                selectProductView(view);
                break;
        }
    }

    private void selectProductView(View currentSelected) {
        // A click on the selected item changes nothing. Otherwise the new item is enlarged and
        // handed to the container, the layout is redone, and the old item returns to normal size.
        if (selectedView != currentSelected) {
            currentSelected.setScaleX(1.2f);
            currentSelected.setScaleY(1.2f);
            itemContainer.setView(currentSelected);
            itemContainer.requestLayout();
            itemContainer.invalidate();

            selectedView.setScaleX(1.0f);
            selectedView.setScaleY(1.0f);
            selectedView = currentSelected;
        }
    }

    private void purchase(ProductDetails selectedProduct) {
        try {
            // The store outcome arrives through onActivityResult and then the PurchaseCallback
            // methods.
            billingHelper.launchPurchaseFlow(this, selectedProduct, this);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The progress dialog stays up while billingHelper handles the result, and is hidden here
        // only when the result is not its own; later purchase callbacks hide it otherwise.
        showProgressDialog();
        boolean isHandle = billingHelper.onActivityResult(requestCode, resultCode, data);
        if (!isHandle) {
            hideProgressDialog();
        }
    }

    @Override
    public void onPurchaseSucceeded(final ProductDetails productDetails, String dataJson, String signature) {
        try {
            CurrentUser currentUser = UserManager.getInstance().getCurrentUser();
            // The store's purchase data and signature go to the server with the pay channel; only
            // a server-confirmed purchase finishes the screen.
            dateService.verifyPurchase(currentUser.getId(), dataJson, signature, payChannel,
                    new DateResponseListener(this, false) {
                        @Override
                        public void onComplete(DateResponse response) {
                            applyPurchaseResponse((VerifyPurchaseResponse) response);
                        }

                        public void applyPurchaseResponse(VerifyPurchaseResponse response) {
                            boolean isSuccess = response.getResponseObject();
                            if (isSuccess) {
                                EventUtils.IAP.purchedSuccess(productDetails, payChannel);
                                finishWithResult();
                            } else {
                                EventUtils.IAP.purchedFail(productDetails, payChannel);
                                // A rejected verification and a failed request both log a failed
                                // purchase and keep the screen open with a toast; only the toast
                                // text differs.
                                showErrorToast(R.string.server_error);
                            }
                        }

                        @Override
                        public void onError(DateError error) {
                            EventUtils.IAP.purchedFail(productDetails, payChannel);
                            showErrorToast(R.string.network_error);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPurchaseCancelled(ProductDetails productDetail) {
        // A cancelled purchase just hides the progress dialog, with no toast.
        hideProgressDialog();
    }

    @Override
    public void onPurchaseFailed(ProductDetails productDetail) {
        showErrorToast(R.string.purch_failed);
    }

    private void showErrorToast(int resId) {
        // Hides the progress dialog before the toast, so each error path that uses it also ends
        // the wait.
        hideProgressDialog();
        ToastUtil.show(getApplicationContext(), resId, Toast.LENGTH_SHORT);
    }

    private void finishWithResult() {
        hideProgressDialog();
        // RESULT_OK tells the starter that the purchase was verified.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Keeps the tab indicator and toolbar title on the page being scrolled; the radio group
        // needs one child per page, six in all.
        tabGroup.check(tabGroup.getChildAt(position).getId());
        actionBar.setTitle(featureTitles.get(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void scrollToNext() {
        int nextIndex;
        int currentIndex = pager.getCurrentItem();
        // At the last page (index 5 with six images), the next page wraps to 0.
        int lastIndex = pager.getAdapter().getCount()-1;
        if (currentIndex == lastIndex) {
            nextIndex = 0;
        } else {
            nextIndex = ++currentIndex;
        }
        pager.setCurrentItem(nextIndex);
        // Reposts the message, which keeps the loop going.
        scheduleAutoScroll();
    }

    private void scheduleAutoScroll() {
        // Posts message 0 after 3000 ms; cancelAutoScroll removes pending messages with that id.
        autoScrollHandler.sendEmptyMessageDelayed(0, 3000);
    }

    private void cancelAutoScroll() {
        autoScrollHandler.removeMessages(0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A finger on the pager stops the auto-scroll; lifting it or a cancelled gesture
                // starts the 3-second wait again.
                cancelAutoScroll();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                scheduleAutoScroll();
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Scrolling runs only while the activity is started; onStop removes pending messages.
        scheduleAutoScroll();
    }

    @Override
    protected void onStop() {
        super.onStop();
        cancelAutoScroll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending scroll messages are removed so the handler does not act on a destroyed activity,
        // and the date service is released.
        cancelAutoScroll();
        dateService.release();
    }
}
