/*
 * Runs the main screen: a bottom RadioGroup switches between a discover area, which is a two-page
 * ViewPager of nearby and popular lists, and setting, message and chat room fragments that are
 * shown or hidden in a shared container. A toolbar radio pair mirrors the ViewPager page. onCreate
 * builds the toolbar, then the content, then the services, because initServices hands one
 * DateService to the manager singletons and registers this activity as a location, message and
 * match listener. Incoming matches and likes fill a single banner view; while the activity is
 * stopped they are parked in pending fields and replayed in onStart. The filterEnabled flag and
 * selectedTabId decide what onPrepareOptionsMenu shows.
 */
package com.valvaro.wink.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.valvaro.wink.AttentionAnimator;
import com.valvaro.wink.CurrentUser;
import com.valvaro.wink.R;
import com.valvaro.wink.UserManager;
import com.valvaro.wink.adapter.HomePagerAdapter;
import com.valvaro.wink.analytics.EventUtils;
import com.valvaro.wink.dialog.PromptDialog;
import com.valvaro.wink.im.BaseMessage;
import com.valvaro.wink.im.MatchMessage;
import com.valvaro.wink.im.MessageTypes;
import com.valvaro.wink.location.LocationManager;
import com.valvaro.wink.location.LocationErrorReason;
import com.valvaro.wink.model.ChatManager;
import com.valvaro.wink.model.GroupChatManager;
import com.valvaro.wink.model.MatchManager;
import com.valvaro.wink.model.MessageManager;
import com.valvaro.wink.model.NearbyManager;
import com.valvaro.wink.model.WinkModel;
import com.valvaro.wink.request.DateError;
import com.valvaro.wink.request.DateService;
import com.valvaro.wink.request.IDateService;
import com.valvaro.wink.response.DateResponse;
import com.valvaro.wink.response.DateResponseListener;
import com.valvaro.wink.response.SendMsgTimeLimitResponse;
import com.valvaro.wink.ui.fragment.ChatRoomFragment;
import com.valvaro.wink.ui.fragment.MessageFragment;
import com.valvaro.wink.ui.fragment.NearbyFragment;
import com.valvaro.wink.ui.fragment.SettingFragment;
import com.valvaro.wink.util.AppUtils;
import com.valvaro.wink.util.BlurUtil;
import com.valvaro.wink.util.PreferenceStore;
import com.valvaro.wink.widget.FontRadioButton;
import com.valvaro.wink.widget.FontTextView;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;

public class HomeActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener, LocationManager.LocationStateListener, NearbyManager.MatchListener {

    private ViewPager viewPager;
    private FragmentManager fragmentManager;
    /**
     * Keys double as fragment tags in transaction.add and are compared in switchFragment and
     * updateTitle, so renaming a key means changing all three places.
     */
    private Map<String, Fragment> fragments = new Hashtable<>();
    private HomePagerAdapter pagerAdapter;
    private IDateService dateService;

    private ActionBar actionBar;
    private FontRadioButton discoverRadio;

    private ImageView unreadPoint;

    private FontRadioButton messageRadio;

    private RadioGroup homeBar;

    private Toolbar toolbar;

    private RadioGroup toolbarCustomView;

    private AttentionAnimator matchBanner;

    private View likedMatchView;
    private ImageView iconFromUser;

    private ImageView matchIcon;
    private ImageView userIcon;
    private FontTextView notificationContent;

    /**
     * Each pending slot keeps only the latest message; a second match arriving while stopped
     * overwrites the first.
     */
    private BaseMessage pendingMatch;
    private BaseMessage pendingLike;


    private PromptDialog promptDialog;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * RGB_565 uses two bytes per pixel with no alpha, and the loading icon stands in for empty,
     * in-progress and failed loads.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheOnDisk(true)
            .showImageForEmptyUri(R.mipmap.ic_loading_icon)
            .showImageOnLoading(R.mipmap.ic_loading_icon)
            .showImageOnFail(R.mipmap.ic_loading_icon).build();

    /**
     * Read by onPrepareOptionsMenu to show the filter item; only the discover area on pager page 0
     * sets it true.
     */
    private boolean filterEnabled = false;

    /**
     * Starts as rb_discover, so onCheckedChanged ignores the first check of the discover tab and
     * only reacts to real tab changes.
     */
    private int selectedTabId = R.id.rb_discover;
    /**
     * Set in onStop and cleared in onStart; showMatch and showLike defer their work while it is
     * true.
     */
    private boolean stopped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        initViews();

    }

    private void initViews() {
        initToolbar();
        initContent();
        initServices();
    }

    private void initServices() {
        // Created here and not at field level, which means the banner becomes usable only after
        // initContent has run.
        matchBanner = new AttentionAnimator(this);

        dateService = new DateService(this);

        ChatManager.getInstance().setDateService(dateService);

        GroupChatManager.getInstance().init(this, dateService);
        MatchManager.getInstance().init(this, dateService);

        NearbyManager.getInstance().init(this, dateService);

        // The listener is added before locating starts, so the first fix already reaches
        // onLocationAvailable.
        LocationManager.getInstance().addListener(this);
        LocationManager.getInstance().startLocating();

        MessageManager.getInstance().addMessageListener(this);
        NearbyManager.getInstance().addMatchListener(this);

        // syncSendTimeLimit and the room and match reloads run off the main thread.
        WinkModel.runInBackground(new ReloadTask());
    }

    private void initToolbar() {
        // Inflated with no parent; its size comes from the LayoutParams passed to setCustomView
        // below, which are 50dp high and centred.
        toolbarCustomView = (RadioGroup) LayoutInflater.from(this).inflate(R.layout.home_toolbar_customview, null);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(this, 50f), Gravity.CENTER);
        actionBar.setCustomView(toolbarCustomView, params);

        // Click listeners are used here rather than a checked-change listener, so tapping the
        // already selected page still reloads it, and the programmatic check in onPageSelected
        // does not trigger a reload.
        toolbarCustomView.findViewById(R.id.rb_popular_toolbar).setOnClickListener(this);
        toolbarCustomView.findViewById(R.id.rb_nearby_toolbar).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_activity_menu, menu);


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.home_activity_filter:
                if (pagerAdapter != null) {
                    // The nearby page owns the filter dialog.
                    NearbyFragment nearbyFragment = pagerAdapter.getNearbyFragment();
                    nearbyFragment.showFilterDialog();
                    EventUtils.IAP.indexClick(3);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.home_activity_filter).setVisible(filterEnabled);

        // INVISIBLE keeps the radio pair's space in the toolbar, so the toolbar layout does not
        // jump between tabs.
        if (selectedTabId == R.id.rb_discover) {
            toolbarCustomView.setVisibility(View.VISIBLE);
        } else {
            toolbarCustomView.setVisibility(View.INVISIBLE);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void initContent() {
        fragmentManager = getSupportFragmentManager();

        SettingFragment settingFragment = new SettingFragment();
        MessageFragment messageFragment = new MessageFragment();
        ChatRoomFragment chatRoomFragment = new ChatRoomFragment();

        fragments.put("SettingFragment", settingFragment);
        fragments.put("MessageFragment", messageFragment);
        fragments.put("ChatroomFragment", chatRoomFragment);

        // The pager's pages come from the adapter; the three map fragments live separately in
        // home_fragment_container.
        pagerAdapter = new HomePagerAdapter(fragmentManager);

        viewPager = (ViewPager) findViewById(R.id.discover_vp);
        viewPager.setAdapter(pagerAdapter);
        // With a limit of 1 and two pages, both pages stay alive while the pager is in use.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(this);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Every fragment is added and hidden in one transaction, so switchFragment only has to
        // toggle visibility and never adds fragments again.
        for (String tag : fragments.keySet()) {
            transaction.add(R.id.home_fragment_container, fragments.get(tag), tag);
            transaction.hide(fragments.get(tag));
        }
        transaction.commit();

        // The pager's view tag acts as the discover tab's name; switchFragment compares against it
        // to show the pager instead of a map fragment.
        switchFragment(viewPager.getTag().toString());

        unreadPoint = (ImageView) findViewById(R.id.iv_unread_point);

        discoverRadio = (FontRadioButton) findViewById(R.id.rb_discover);
        homeBar = (RadioGroup) findViewById(R.id.rg_homebar);
        homeBar.setOnCheckedChangeListener(this);
        messageRadio = (FontRadioButton) findViewById(R.id.rb_message);

        likedMatchView = findViewById(R.id.linear_be_liked_match_attention);
        likedMatchView.setOnClickListener(this);
        iconFromUser = (ImageView) likedMatchView.findViewById(R.id.iv_icon_from_user);
        matchIcon = (ImageView) findViewById(R.id.iv_be_match);
        userIcon = (ImageView) findViewById(R.id.iv_user_icon);
        notificationContent = (FontTextView) findViewById(R.id.tv_notification_content);

        promptDialog = new PromptDialog(this);
        // Must run after promptDialog exists, because the launch checks may call showPrompt.
        checkFirstLaunchPrompt();
    }

    /**
     * setChecked fires onCheckedChanged through the group listener, which performs the actual
     * switch to discover.
     */
    public void checkDiscoverTab()
    {
        this.discoverRadio.setChecked(true);
    }

    /**
     * Shows the fragment whose key equals name and hides the rest in one commit, then shows or
     * hides the pager. For example, "MessageFragment" shows the message fragment, sets its title,
     * clears filterEnabled and hides the pager. The pager's tag shows the pager, sets
     * filterEnabled only when page 0 is current, and blanks the title.
     */
    private void switchFragment(String name) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (String key : fragments.keySet()) {
            if (key.equals(name)) {
                transaction.show(fragments.get(key));
                updateTitle(key);
            } else {
                transaction.hide(fragments.get(key));
            }
        }
        transaction.commit();

        // String.equals accepts the Object tag and is true only when the tag is an equal String.
        if (name.equals(viewPager.getTag())) {
            viewPager.setVisibility(View.VISIBLE);
            if (viewPager.getCurrentItem() == 0) {
                this.filterEnabled = true;
            } else {
                this.filterEnabled = false;
            }
            actionBar.setTitle("");
        } else {
            viewPager.setVisibility(View.INVISIBLE);
        }
        invalidateOptionsMenu();
    }

    private void updateTitle(String name) {
        switch (name) {
            case "SettingFragment":
                // Each fragment tab hides the filter item; unknown names leave both the title and
                // the flag unchanged.
                filterEnabled = false;
                actionBar.setTitle(getString(R.string.setting));
                break;
            case "MessageFragment":
                filterEnabled = false;
                actionBar.setTitle(getString(R.string.message));
                break;
            case "ChatroomFragment":
                filterEnabled = false;
                actionBar.setTitle(getString(R.string.chatroom));
                break;
            default:
                break;
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Re-selecting the current tab is a no-op, so no reload happens twice for one tab.
        if (selectedTabId == checkedId) {
            return;
        }

        selectedTabId = checkedId;

        switch (checkedId) {
            case R.id.rb_discover:
                // Refreshes whichever pager page is current before revealing the discover area.
                if (viewPager.getCurrentItem() == 0) {
                    pagerAdapter.getNearbyFragment().reloadNearby();
                } else if (viewPager.getCurrentItem() == 1) {
                    pagerAdapter.getPopularFragment().refreshList();
                }
                switchFragment(viewPager.getTag().toString());
                break;
            case R.id.rb_chatroom:
                // Rooms are reloaded every time the chat room tab is entered.
                GroupChatManager.getInstance().loadRooms();
                switchFragment("ChatroomFragment");
                break;
            case R.id.rb_message:
                switchFragment("MessageFragment");
                break;
            case R.id.rb_setting:
                switchFragment("SettingFragment");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only RESULT_OK results are handled, for request codes 1888 and 2467. For 2467 the
        // ActionCode extra (default 0) picks the branch, and any value other than the two listed
        // does nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1888:
                    UserManager.getInstance().updateVip(2);
                    break;
                case 2467:
                    int actionCode = intent.getIntExtra("ActionCode", 0);
                    if (actionCode == 1888) {
                        UserManager.getInstance().updateVip(2);
                    } else if (actionCode == 2467) {
                        pagerAdapter.getNearbyFragment().clearList();
                    }
                    break;
            }
        }
    }

    /**
     * While stopped, only the message is stored for onStart. Otherwise the message is tagged on
     * the banner so a tap can route it, the sender's image and the current user's small image are
     * loaded, both icons are made visible and the banner is animated in.
     */
    private void showMatch(BaseMessage message)
    {
        if(stopped)
        {
            this.pendingMatch = message;
        }
        else {
            this.likedMatchView.setTag(message);
            this.loadImage(this.iconFromUser, message.getImagePath(), false);
            this.matchIcon.setVisibility(View.VISIBLE);
            this.userIcon.setVisibility(View.VISIBLE);
            this.loadImage(this.userIcon, UserManager.getInstance().getCurrentUser().getUrl_small(), false);
            this.notificationContent.setText(getString(R.string.it_s_a_match));
            this.matchBanner.show(this.likedMatchView);
        }
    }

    /**
     * Same flow as showMatch, but the match and own-user icons are GONE and the text reads as a
     * like.
     */
    private void showLike(BaseMessage message)
    {
        if(stopped) {
            this.pendingLike = message;
        }
        else {
            this.likedMatchView.setTag(message);
            this.loadImage(this.iconFromUser, message.getImagePath(), false);
            this.matchIcon.setVisibility(View.GONE);
            this.userIcon.setVisibility(View.GONE);
            this.notificationContent.setText(getString(R.string.sent_you_a_like));
            this.matchBanner.hide(this.likedMatchView);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // stopped must be cleared before the replay, or showMatch and showLike would park the
        // messages again. If both are pending, the like runs last, so its message is what the
        // banner tag holds.
        this.stopped = false;

        if(this.pendingMatch != null)
        {
            showMatch(this.pendingMatch);
            pendingMatch = null;
        }

        if(this.pendingLike != null) {
            showLike(this.pendingLike);
            pendingLike = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.stopped = true;
    }

    @Override
    public void onMatch(MatchMessage message) {
        showMatch(message);
    }

    @Override
    public void onLocationError(LocationErrorReason state) {

    }

    @Override
    public void onMatchReceived(BaseMessage message) {
        showMatch(message);
    }

    @Override
    public void onLikeReceived(BaseMessage message) {
        showLike(message);
    }

    /**
     * Unlike showMatch and showLike, this ignores stopped and updates the banner at once, even
     * while the activity is stopped.
     */
    public void showMessage(BaseMessage message) {
        this.likedMatchView.setTag(message);
        this.loadImage(this.iconFromUser, message.getImagePath(), false);
        this.matchIcon.setVisibility(View.GONE);
        this.userIcon.setVisibility(View.GONE);
        this.notificationContent.setText(R.string.sent_you_a_message);
        this.matchBanner.hide(this.likedMatchView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rb_popular_toolbar:
                // Switching pages also fires onPageSelected, which syncs the toolbar check and
                // filterEnabled; the reload here runs on every tap.
                viewPager.setCurrentItem(1);
                pagerAdapter.getPopularFragment().refreshList();
                break;

            case R.id.rb_nearby_toolbar:
                viewPager.setCurrentItem(0);
                pagerAdapter.getNearbyFragment().reloadNearby();
                break;

            default:
                switch(v.getId()) {
                    case R.id.linear_be_liked_match_attention:
                        // The tag is the message most recently put on the banner by showMatch,
                        // showLike or showMessage.
                        BaseMessage baseMessage = (BaseMessage)v.getTag();
                        // Content message types and type 1 both open a chat with the sender's
                        // channel, logging different events; type 0 opens the sender's profile by
                        // user id as a string, with the extra argument 4.
                        if(MessageTypes.isContentMessageType(baseMessage.getMessageType())) {
                            EventUtils.InAppPush.message_click();
                            SingleChatActivity.start(this, baseMessage.getSenderChannelId());
                        }
                        else if(baseMessage.getMessageType() == MessageTypes.MATCH) {
                            EventUtils.InAppPush.match_click();
                            SingleChatActivity.start(this, baseMessage.getSenderChannelId());
                        }
                        else if(baseMessage.getMessageType() == MessageTypes.LIKE) {
                            EventUtils.InAppPush.like_click();
                            ProfileActivity.startWithUserId(this, baseMessage.getUserId() + "", 4);
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the toolbar radio pair in step with swipes; check() does not fire the click
        // listeners, so swiping causes no reload.
        if (position == 0) {
            toolbarCustomView.check(R.id.rb_nearby_toolbar);
            this.filterEnabled = true;
        } else if (position == 1) {
            toolbarCustomView.check(R.id.rb_popular_toolbar);
            this.filterEnabled = false;
        }
        invalidateOptionsMenu();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Runs from ReloadTask on a background thread. It sends the current user's id and token, and
     * the response's integer becomes the user's VIP status. Errors are ignored, and a
     * JSONException raised while building the request is only printed.
     */
    private void syncSendTimeLimit() {
        CurrentUser currentUser = UserManager.getInstance().getCurrentUser();
        try {
            dateService.getSendMsgTimeLimit(currentUser.getId(),
                    currentUser.getUsertoken(),
                    new DateResponseListener(this, false) {

                        @Override
                        public void onComplete(DateResponse response) {
                            handleTimeLimit((SendMsgTimeLimitResponse) response);
                        }


                        @Override
                        public void onError(DateError error) {

                        }

                        public void handleTimeLimit(SendMsgTimeLimitResponse response) {
                            UserManager.getInstance().setVipStatus(response.getResponseObject().intValue());
                        }

                    });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void checkFirstLaunchPrompt() {
        // Until the first-launch flag is set, every creation of this activity increments the
        // stored launch count before the prompt checks run.
        if (PreferenceStore.isFirstLaunchDone() == false) {
            PreferenceStore.setLaunchCount(PreferenceStore.getLaunchCount() + 1);
            this.maybeShowPrompt();
            this.recordLaunch();
        }
    }

    /**
     * The prompt shows only when prompts are enabled and more than one launch has passed since the
     * last prompt. For example, count 5 with last 3 gives 2 and shows it, while count 4 with last
     * 3 gives 1 and does nothing.
     */
    public void maybeShowPrompt() {
        if (PreferenceStore.isPromptEnabled() == false) {

        } else if ((PreferenceStore.getLaunchCount() - PreferenceStore.getLastPromptLaunch()) <= 1) { //每两次
        } else {
            this.showPrompt();
        }
    }

    /**
     * Also triggers a single-chat fetch, and shows the prompt when the launch count is exactly 3.
     */
    public void recordLaunch() {
        MatchManager.getInstance().getSingleChats();

        if (PreferenceStore.getLaunchCount() == 3) {
            this.showPrompt();
        }
    }

    public void showPrompt() {
        // The dialog is shown only while the first-launch flag is still unset.
        if(!PreferenceStore.isFirstLaunchDone()) {
            promptDialog.show();
        }
    }

    @Override
    public void onLocationAvailable(Location location) {
        // A null location is ignored; otherwise the coordinates are written to the current user
        // and persisted at once.
        if (location != null) {
            UserManager.getInstance().getCurrentUser().setLat(location.getLatitude());
            UserManager.getInstance().getCurrentUser().setLon(location.getLongitude());
            UserManager.getInstance().saveCurrentUser();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the DateService created in initServices.
        dateService.release();
        LocationManager.getInstance().removeListener(this);
        MessageManager.getInstance().removeMessageListener(this);
        NearbyManager.getInstance().removeMatchListener(this);
        Log.e("dw", " homeactivity ondestroy");
    }

    /**
     * Submitted through WinkModel.runInBackground in initServices; its three steps run one after
     * another on that worker.
     */
    class ReloadTask implements Runnable {

        @Override
        public void run() {
            HomeActivity.this.syncSendTimeLimit();
            GroupChatManager.getInstance().loadRooms();
            MatchManager.getInstance().reload();
        }
    }

    @Override
    public void onBackPressed() {
        // Moves the task to the back instead of finishing, so the activity, its listeners and its
        // DateService stay alive.
        moveTaskToBack(true);
    }

    /**
     * With blur false, the library displays the image normally with displayOptions. With blur
     * true, the placeholder is shown, then the disk-cached file is blurred with level 6 on a
     * background thread and the result is posted back to the main thread. Every caller here passes
     * false.
     */
    private void loadImage(final ImageView imageView, final String url, final boolean blur) {
        imageLoader.displayImage(url, imageView, displayOptions, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(final String imageUri, View view, Bitmap loadedImage) {
                if (blur) {
                    imageView.setImageResource(R.mipmap.ic_loading_icon);
                    if (loadedImage != null) {
                        WinkModel.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                final Bitmap blurBitmap = BlurUtil.blurImage(HomeActivity.this, imageLoader.getDiskCache().get(imageUri).getPath(), 6);

                                if (blurBitmap != null) {
                                    WinkModel.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            imageView.setImageBitmap(blurBitmap);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        });
    }


    /**
     * Nothing sets this flag, so positionBadge reruns every time the window gains focus.
     */
    private boolean layoutDone = false;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(!this.layoutDone) {
            this.positionBadge(AppUtils.dpToPx(this, 15f), AppUtils.dpToPx(this, 5f));
        }
    }

    /**
     * The params have no rules, so margins are measured from the parent's top-left corner. With
     * dpToPx converting 15dp to 30px at density 2, message radio right 540 and badge width 20, the
     * left margin is 540 - 20 - 30 = 490, and the top margin is the bar's top plus 5dp.
     */
    private void positionBadge(int marginR, int marginT) {
        int top = this.homeBar.getTop();
        int right = this.messageRadio.getRight();

        int width = this.unreadPoint.getWidth();
        int height = this.unreadPoint.getHeight();

        RelativeLayout.LayoutParams positionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        positionParams.setMargins(right - width - marginR , top + marginT, marginR, top + height + marginT);

        this.unreadPoint.setLayoutParams(positionParams);
    }

    public void setUnreadPointVisible(boolean visible) {
        // INVISIBLE keeps the badge's layout slot, so its computed position stays valid.
        this.unreadPoint.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
