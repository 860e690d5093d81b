/*
 * Shows another user's profile, loaded from the server by the id passed in the launching intent.
 * onCreate parses that id, registers with NearbyManager as a status listener and then sends the
 * query, whose answer fills portrait, intention, distance, last login and the like status. The
 * report button hands the id to NearbyManager.reportUser, and the screen closes only when
 * NearbyManager later reports status 4 for that same id. onDestroy undoes what onCreate set up by
 * removing the listener and releasing the DateService.
 */
package com.valvaro.wink.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvaro.wink.CurrentUser;
import com.valvaro.wink.NearbyUser;
import com.valvaro.wink.R;
import com.valvaro.wink.UserManager;
import com.valvaro.wink.WinkApplication;
import com.valvaro.wink.bean.QueryUserInfoBean;
import com.valvaro.wink.model.NearbyManager;
import com.valvaro.wink.request.DateError;
import com.valvaro.wink.request.DateService;
import com.valvaro.wink.response.DateResponseListener;
import com.valvaro.wink.response.QueryUserInfoResponse;
import com.valvaro.wink.util.AppUtils;
import com.valvaro.wink.util.ToastUtil;

import org.json.JSONException;

/**
 * Another user's profile as queryUserInfo returns it: portrait, intention, distance, last login
 * and the likes between the two users; the user can be reported from here.
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener, NearbyManager.NearbyStatusListener {

    private DateService dateService;
    private int userId;
    /**
     * Every image state (loading, empty URL, failure) shows the same loading icon, and loaded
     * portraits are cached on disk.
     */
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.mipmap.ic_loading_icon)
            .showImageForEmptyUri(R.mipmap.ic_loading_icon)
            .showImageOnFail(R.mipmap.ic_loading_icon)
            .cacheOnDisk(true)
            .build();

    /**
     * from names the screen it is opened from.
     */
    public static void start(Context context, String userId, int from) {
        Intent intent = new Intent(context, ProfileActivity.class);
        // The id travels as a string and onCreate parses it back with Integer.parseInt, so it must
        // hold only digits.
        intent.putExtra("userId", userId);
        intent.putExtra("from", from);
        context.startActivity(intent);
    }

    public static void startWithUserId(Context context, String userId, int from) {
        start(context, userId, from);
    }

    public static void startWithUser(Activity activity, NearbyUser user, int from) {
        // The numeric id is turned into a string only because start and onCreate carry it in that
        // form.
        start(activity, "" + user.getUserid(), from);
    }

    public static void open(ChatActivity chatActivity, String userId, int chatType) {
        start(chatActivity, userId, chatType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.selector_home_as_upindicator));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.profile);
        findViewById(R.id.bt_report).setOnClickListener(this);
        // A missing or non-numeric extra throws here, e.g. "42" gives 42 but "abc" ends onCreate
        // with a NumberFormatException.
        userId = Integer.parseInt(getIntent().getStringExtra("userId"));
        dateService = new DateService(this);
        // Registering before any report can be sent means the status callback is in place for it;
        // the matching removal is in onDestroy.
        NearbyManager.getInstance().addNearbyListener(this);
        queryUserInfo();
    }

    private void queryUserInfo() {
        CurrentUser currentUser = UserManager.getInstance().getCurrentUser();
        try {
            // The current user's id and token go with each query; a JSONException while building
            // it is only printed, so the screen stays empty.
            dateService.queryUserInfo(currentUser.getId(), currentUser.getUsertoken(), userId,
                    new DateResponseListener<QueryUserInfoResponse>(this, true) {
                        @Override
                        public void onComplete(QueryUserInfoResponse response) {
                            showUser(response.getResponseObject());
                        }

                        @Override
                        public void onError(DateError error) {
                            ToastUtil.show(ProfileActivity.this, R.string.network_error, Toast.LENGTH_SHORT);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showUser(QueryUserInfoBean info) {
        NearbyUser user = info.user_info;
        ImageLoader.getInstance().displayImage(user.getUrl_big(), (ImageView) findViewById(R.id.iv_portrait), imageOptions);
        // getTarget() indexes this array directly, so only targets 0 to 3 can be shown; 2, for
        // example, shows the hookup text.
        int[] targets = {R.string.all, R.string.new_friends, R.string.hookup, R.string.long_term};
        ((TextView) findViewById(R.id.tv_target)).setText(targets[user.getTarget()]);

        CurrentUser currentUser = UserManager.getInstance().getCurrentUser();
        // distanceBetween writes the metres into the first slot, and dividing by 1000 gives
        // kilometres, e.g. 2500 m becomes 2.5 before the unit string is added. The last-login text
        // below is measured against server time, not the device clock.
        float[] metres = new float[1];
        Location.distanceBetween(currentUser.getLat(), currentUser.getLon(), user.getLat(), user.getLon(), metres);
        ((TextView) findViewById(R.id.tv_distance)).setText(AppUtils.formatDistance(metres[0] / 1000) + getString(R.string.distance_unit));
        ((TextView) findViewById(R.id.tv_time)).setText(AppUtils.formatElapsedTime(user.getLast_login_date(), WinkApplication.getServerTime()));

        // status1 is this user's answer to the other, status2 the other's answer.
        int status = R.string.profile_no_likes;
        // The mutual case must be tested first, since each single check below would also match it;
        // both liked gives a match, only status2 liked gives likes you.
        if (info.status1 == QueryUserInfoBean.IS_LIKEED && info.status2 == QueryUserInfoBean.IS_LIKEED) {
            status = R.string.profile_match;
        } else if (info.status2 == QueryUserInfoBean.IS_LIKEED) {
            status = R.string.profile_likes_you;
        } else if (info.status1 == QueryUserInfoBean.IS_LIKEED) {
            status = R.string.profile_you_like;
        }
        ((TextView) findViewById(R.id.tv_status)).setText(status);
    }

    @Override
    public void onClick(View v) {
        // Only the report button has this listener, so every click here is a report.
        NearbyManager.getInstance().reportUser(this, dateService, userId);
    }

    @Override
    public void onStatusChanged(int userId, int status) {
        // 4 is a report the server took.
        if (userId == this.userId && status == 4) {
            ToastUtil.show(this, R.string.user_reported, Toast.LENGTH_SHORT);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen, and the item still goes to the superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed here so that NearbyManager keeps no callback into a destroyed
        // screen.
        NearbyManager.getInstance().removeNearbyListener(this);
        dateService.release();
    }
}
