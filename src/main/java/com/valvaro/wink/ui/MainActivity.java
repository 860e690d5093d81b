/*
 * Runs the app's launch sequence. Login starts once the shared model finishes initializing and the
 * terms have been agreed in the startup dialog, using the stored user id and token. It then makes
 * sure a session and the system configuration exist, and checks store purchases for users not
 * marked free before opening the home screen. Login errors can lead to registration (request 1000)
 * or the frozen-account page (request 1001), and their results return to the flow through
 * onActivityResult. The flow ends either in goHome, which opens HomeActivity and finishes this
 * activity, or in exitApp.
 */
package com.valvaro.wink.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.valvaro.wink.CurrentUser;
import com.valvaro.wink.R;
import com.valvaro.wink.UserManager;
import com.valvaro.wink.bean.SystemConfigure;
import com.valvaro.wink.billing.BillingHelper;
import com.valvaro.wink.billing.PurchaseRecord;
import com.valvaro.wink.util.AppUtils;
import com.valvaro.wink.util.Logger;
import com.valvaro.wink.util.PreferenceStore;
import com.valvaro.wink.gcm.RegistrationIntentService;
import com.valvaro.wink.im.PubNubManager;
import com.valvaro.wink.model.AppConfigManager;
import com.valvaro.wink.model.WinkModel;
import com.valvaro.wink.request.DateError;
import com.valvaro.wink.request.DateService;
import com.valvaro.wink.request.IDateService;
import com.valvaro.wink.response.DateResponse;
import com.valvaro.wink.response.DateResponseListener;
import com.valvaro.wink.response.LoginResponse;
import com.valvaro.wink.response.VerifyPurchaseResponse;
import com.valvaro.wink.widget.ChoiceDialog;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Registers itself as the listener for model init, the configuration session, billing setup, the
 * purchase query and the terms dialog, so each asynchronous step calls back here to start the
 * next.
 */
public class MainActivity extends BaseActivity implements
        BillingHelper.BillingCallback,
        BillingHelper.OwnedPurchasesCallback,
        WinkModel.OnModelInitListner,
        AppConfigManager.ModelSessionListener,
        ChoiceDialog.DialogActionListener {
    /**
     * Created in onCreate and released in onDestroy; carries the login and purchase verification
     * requests.
     */
    private IDateService dateService;
    /**
     * Only created when the logged-in user is not free; null until startBilling runs.
     */
    private BillingHelper billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(getApplication());

        // Set before any login, so a configuration fetch started from the login response reports
        // back through onSystemConfigureLoaded or onSystemConfigureFailed.
        AppConfigManager.getInstance().setSessionListener(this);
        initDateService();

        // Init reports through onInitOver while the terms dialog may already be showing, so login
        // starts from whichever of onInitOver or onAgreeClick applies.
        WinkModel.getInstance().init(this, this);
        showStartupDialog();
    }

    private void initDateService() {
        this.dateService = new DateService(this);
    }

    private void startPushRegistration() {
        // Push registration is skipped when AppUtils reports that this device can't register.
        if (AppUtils.canRegisterPush(this)) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    private void showStartupDialog() {
        boolean isAgreed = PreferenceStore.isTermsAgreed();
        if (!isAgreed) {
            // The activity is both the context and the action listener, so the agree and terms
            // buttons land in onAgreeClick and onTermsClick.
            ChoiceDialog dialog=new ChoiceDialog(this, this);
            // Cancelling the dialog without agreeing closes the app instead of going on without
            // agreement.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    exitApp();
                }
            });
            dialog.show();
        }
    }

    /**
     * Hides the progress dialog before finishing so it is not left attached to a finished
     * activity.
     */
    private void exitApp() {
        hideProgressDialog();
        finish();
    }

    @Override
    public void onInitOver() {
        boolean agreed=PreferenceStore.isTermsAgreed();
        // Auto-login needs earlier agreement; a first launch waits for onAgreeClick instead. With no
        // stored user the login leads to registration, as after agreeing.
        if (agreed) {
            login();
        }
    }

    @Override
    public void onAgreeClick(ChoiceDialog dialog) {
        dialog.dismiss();
        login();
    }

    @Override
    public void onTermsClick(ChoiceDialog dialog) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", getString(R.string.term_of_use));
        intent.setData(Uri.parse(getString(R.string.url_terms_of_use)));
        startActivity(intent);
    }

    /**
     * Sends the stored user id and token, or two empty strings when no user is stored; the numeric
     * id becomes text by joining it with an empty string, so an id of 42 is sent as "42".
     */
    private void login() {
        showProgressDialog();
        UserManager userManager = UserManager.getInstance();
        String id = "";
        String userToken = "";
        if (userManager.hasCurrentUser()) {
            CurrentUser currentUser = userManager.getCurrentUser();
            id = currentUser.getId() + "";
            userToken = currentUser.getUsertoken();
        }
        try {
            dateService.login(id, userToken, new DateResponseListener(this, false) {
                @Override
                public void onComplete(DateResponse response) {
                    applyLoginResponse((LoginResponse)response);
                }

                public void applyLoginResponse(LoginResponse response) {
                    CurrentUser currentUser = response.getResponseObject();
                    PreferenceStore.setLoggedIn(true);
                    userManager.setCurrentUser(currentUser);
                    // A session is started only when none has a user id yet (0), so a repeated
                    // login keeps the existing session.
                    if (AppConfigManager.getInstance().getSessionUserId()== 0) {
                        AppConfigManager.getInstance().startSession(currentUser.getId(), currentUser.getUsertoken());
                    }
                    // The configuration is fetched once; when it is already loaded, the flow goes on
                    // with it.
                    if (AppConfigManager.getInstance().getSystemConfigure() == null) {
                        AppConfigManager.getInstance().fetchSystemConfigure(currentUser.getId(), currentUser.getUsertoken());
                    } else {
                        onSystemConfigureLoaded(AppConfigManager.getInstance().getSystemConfigure());
                    }
                }

                @Override
                public void onError(DateError error) {
                    Logger.log(" Login error ");
                    int errorCode = error.getCode();
                    // Code 10010 carries the user in its error data; it is stored before the
                    // frozen page opens so checkUserStatus can read the frozen state afterwards.
                    if (errorCode == 10010) {
                        CurrentUser currentUser =(CurrentUser) error.getErrorData();
                        userManager.setCurrentUser(currentUser);
                    }
                    // Codes that handleErrorCode turns into another screen skip the retry dialog;
                    // it appears only for other codes.
                    boolean isHandled = handleErrorCode(errorCode);
                    if (!isHandled) {
                        showLoginErrorDialog();
                    }
                    hideProgressDialog();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void openFreezedPage() {
        Intent intent = new Intent(this, FreezedActivity.class);
        // Request 1001 brings the flow back to checkUserStatus in onActivityResult, whatever the
        // result code.
        startActivityForResult(intent, 1001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1000 is registration: OK carries the new user, cancel exits, and any other
        // result code leaves the activity waiting.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                applyReturnedUser(data);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                exitApp();
            }
        } else if (requestCode == 1001) {
            checkUserStatus();
        }
    }

    private void applyReturnedUser(Intent data) {
        // A missing user extra leaves the activity as it is, with no login and no exit.
        CurrentUser currentUser = (CurrentUser)data.getSerializableExtra("currentUser");
        if (currentUser != null) {
            UserManager userManager = UserManager.getInstance();
            userManager.setCurrentUser(currentUser);
            login();
        }
    }

    private void checkUserStatus() {
        UserManager userManager = UserManager.getInstance();
        // Frozen accounts leave the app; others go straight home without the configuration and
        // billing steps.
        boolean isFrozen = userManager.isFrozen();
        if (isFrozen) {
            exitApp();
        } else {
            goHome();
        }
    }

    private void showLoginErrorDialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        login();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        exitApp();
                        break;
                }
            }
        };
        AlertDialog dialog=new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.login_failed)
                .setPositiveButton(R.string.retry, listener)
                .setNegativeButton(R.string.exit, listener)
                .create();
        // Not cancelable, so the only ways out are retry, which runs login again, or exit.
        dialog.setCancelable(false);
        dialog.show();
    }

    // Returns true when the error code led to another screen.
    private boolean handleErrorCode(int errorCode) {
        boolean isHandled = true;
        switch (errorCode) {
            // 10002 opens registration and 10010 the frozen page; any other code returns false.
            case 10002:
                openRegister();
                break;
            case 10010:
                openFreezedPage();
                break;
            default:
                isHandled = false;
        }
        return isHandled;
    }

    private void openRegister() {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivityForResult(intent, 1000);
    }

    private void goHome() {
        // Needs a current user, stored earlier by the login response or by the registration or
        // frozen-page results.
        PubNubManager.getInstance().init(UserManager.getInstance().getCurrentUser());
        // The token is registered on the user's channel, so it waits for the user and PubNub.
        startPushRegistration();
        HomeActivity.start(this);
        // Finishing after HomeActivity starts removes this launch screen from the back stack.
        exitApp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dateService.release();
    }

    private void startBilling() {
        initBilling();
    }

    /**
     * Connects a new helper; setup ends in onSetupFinished or onSetupFailed.
     */
    private void initBilling() {
        billingHelper = new BillingHelper();
        billingHelper.connect(this, this);
    }

    @Override
    public void onSystemConfigureLoaded(SystemConfigure config) {
        // An getIsfree value of 1 skips billing and goes home; any other value checks store
        // purchases first.
        if (UserManager.getInstance().getCurrentUser().getIsfree() == 1) {
            hideProgressDialog();
            goHome();
        } else {
            startBilling();
        }
    }

    @Override
    public void onSystemConfigureFailed() {
        // A configuration failure offers the same retry/exit dialog as a login error, and retry
        // repeats the whole login.
        hideProgressDialog();
        showLoginErrorDialog();
    }

    @Override
    public void onSetupFinished() {
        // Owned purchases come back through onPurchasesReceived or onPurchasesError.
        billingHelper.queryPurchases(this);
    }

    @Override
    public void onSetupFailed() {
        // Without billing, the user is treated as non-VIP and still reaches home.
        fallbackToHome();
    }

    @Override
    public void onPurchasesReceived(ArrayList<PurchaseRecord> purchaseRecords) {
        // Any owned purchase counts. Only the first record is sent for verification, with pay
        // channel 0.
        boolean isVip = !purchaseRecords.isEmpty();
        if (isVip) {
            final PurchaseRecord lastRecord = purchaseRecords.get(0);
            CurrentUser currentUser = UserManager.getInstance().getCurrentUser();
            try {
                dateService.verifyPurchase(currentUser.getId(), lastRecord.originalJson, lastRecord.signature, 0, new DateResponseListener(MainActivity.this, false) {

                    @Override
                    public void onComplete(DateResponse response) {
                        applyPurchaseResponse((VerifyPurchaseResponse) response);
                    }

                    public void applyPurchaseResponse(VerifyPurchaseResponse response) {
                        // A verified purchase stores the purchased flag and sets VIP level 2; a
                        // rejected one sets level 0, and home opens in either case.
                        boolean isSuccess = response.getResponseObject();
                        if (isSuccess) {
                            PreferenceStore.setPurchased(true);
                            UserManager.getInstance().updateVip(2);
                        } else {
                            UserManager.getInstance().updateVip(0);
                        }
                        goHome();
                        hideProgressDialog();
                    }

                    @Override
                    public void onError(DateError error) {
                        // A failed verification request falls back to non-VIP rather than blocking
                        // the start.
                        fallbackToHome();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // No owned purchases means VIP level 0.
            UserManager.getInstance().updateVip(0);
            hideProgressDialog();
            goHome();
        }
    }

    @Override
    public void onPurchasesError() {
        fallbackToHome();
    }

    /**
     * Shared by the billing setup, purchase query and verification failures: marks the user as VIP
     * level 0, hides the progress dialog and opens home.
     */
    private void fallbackToHome() {
        UserManager.getInstance().updateVip(0);
        hideProgressDialog();
        goHome();
    }
}
