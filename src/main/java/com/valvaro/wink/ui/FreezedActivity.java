package com.valvaro.wink.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valvaro.wink.CurrentUser;
import com.valvaro.wink.R;
import com.valvaro.wink.UserManager;
import com.valvaro.wink.util.AppUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * Tells a frozen user until when the account is frozen, and takes feedback on it.
 */
public class FreezedActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freezed);
        CurrentUser user = UserManager.getInstance().getCurrentUser();
        String until = DateFormat.getDateTimeInstance().format(new Date(user.getfreezeEndTime()));
        // Only a frozen login stores the end time; a freeze met during use has none to show.
        ((TextView) findViewById(R.id.tv_freeze_until)).setText(UserManager.getInstance().isFrozen()
                ? getString(R.string.account_frozen_until, until) : getString(R.string.account_frozen));
        findViewById(R.id.tv_feed_back).setOnClickListener(this);
        findViewById(R.id.bt_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_feed_back) {
            AppUtils.showFeedbackDialog(this, UserManager.getInstance().getCurrentUser().getId() + "", getString(R.string.feedback_title_freezed));
        } else {
            finish();
        }
    }
}
