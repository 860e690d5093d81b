/*
 * Shows users near the current user in a vertical list and reloads it as location fixes arrive.
 * onViewCreated registers the fragment with the location, nearby and user singletons, builds the
 * list over NearbyManager's users, and calls checkLocation. checkLocation either arms a ten-second
 * waiting toast or asks the user to enable a location source. In onLocationAvailable, the first
 * fix, or a move of more than half a kilometre, triggers loadNearby. The response replaces
 * NearbyManager's users before refreshList redraws. filterType is shared by the filter dialog, the
 * empty-state text and each request, and requestPending makes loadNearby ignore calls while a
 * request is outstanding.
 */
package com.valvaro.wink.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvaro.wink.CurrentUser;
import com.valvaro.wink.R;
import com.valvaro.wink.UserManager;
import com.valvaro.wink.adapter.NearbyUserListAdapter;
import com.valvaro.wink.listener.UserChangeListener;
import com.valvaro.wink.location.LocationManager;
import com.valvaro.wink.location.LocationErrorReason;
import com.valvaro.wink.util.AppUtils;
import com.valvaro.wink.util.ToastUtil;
import com.valvaro.wink.model.NearbyManager;
import com.valvaro.wink.request.DateError;
import com.valvaro.wink.request.DateService;
import com.valvaro.wink.request.IDateService;
import com.valvaro.wink.response.DateResponse;
import com.valvaro.wink.response.DateResponseListener;
import com.valvaro.wink.response.NearbyResponse;
import com.valvaro.wink.ui.HomeActivity;
import com.valvaro.wink.ui.PayActivity;
import com.valvaro.wink.widget.CircleImageView;
import com.valvaro.wink.widget.CustomLinearLayoutManager;
import com.valvaro.wink.widget.FontRadioButton;
import com.valvaro.wink.widget.ItemSpacingDecoration;

import org.json.JSONException;

/**
 * @FileName com.valvaro.wink.ui.fragment.NearbyFragment.java
 * @Description 附近好友
 */
public class NearbyFragment extends Fragment implements View.OnClickListener,
        UserChangeListener, LocationManager.LocationStateListener, NearbyManager.NearbyStatusListener {
    private HomeActivity activity;
    private RecyclerView recyclerView;
    private NearbyUserListAdapter adapter;
    private FrameLayout portraitFrame;
    private CircleImageView portrait;
    private ImageView gpsIcon;
    private TextView promptText;
    private TextView feedbackView;
    private Button filterButton;
    private AlertDialog filterDialog;
    private LinearLayout userInfoContainer;

    private IDateService dateService;

    /**
     * Last fix handled by onLocationAvailable; it stays null until the first fix, and
     * checkLocation and the distance check both depend on that.
     */
    private Location location;
    /**
     * Current target filter: 0 is everyone, and 1 to 3 match the new-friends, hookup and long-term
     * radio buttons in showFilterDialog; non-zero values are only set through selectFilter for VIP
     * users.
     */
    private int filterType = 0;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Read once when the fragment is constructed; reloadNearby and the filter listener take their
     * coordinates from this reference.
     */
    private CurrentUser currentUser = UserManager.getInstance().getCurrentUser();
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    /**
     * Handles the delayed message 0 posted by checkLocation by showing the waiting-for-location
     * toast.
     */
    private Handler timeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            ToastUtil.show(activity.getApplicationContext(), R.string.waiting_location, Toast.LENGTH_SHORT);
        }
    };
    /**
     * Set true just before a nearby request is sent and cleared in onComplete or onError;
     * loadNearby does nothing while it is true.
     */
    private boolean requestPending = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nearby, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are registered here with the singletons and removed in onDestroy.
        activity = (HomeActivity) getActivity();
        dateService = new DateService(activity);
        LocationManager.getInstance().addListener(this);
        NearbyManager.getInstance().addNearbyListener(this);

        UserManager.getInstance().addListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_nearby_recyclerview);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with NearbyManager's current list, so users from an earlier load show
        // immediately.
        adapter = new NearbyUserListAdapter(activity, NearbyManager.getInstance().getNearbyUsers());
        recyclerView.setAdapter(adapter);
        int divider = getResources().getDimensionPixelSize(R.dimen.divier_nearby_list);
        recyclerView.addItemDecoration(new ItemSpacingDecoration(0, divider, 0, 0));

        portraitFrame = (FrameLayout) view.findViewById(R.id.framelayout_nearby_portrait);
        userInfoContainer = (LinearLayout) view.findViewById(R.id.show_current_user_info_container);
        portrait = (CircleImageView) view.findViewById(R.id.circle_nearby_portrait);
        imageLoader.displayImage(UserManager.getInstance().getCurrentUser().getUrl_small(), portrait, imageOptions);
        gpsIcon = (ImageView) view.findViewById(R.id.iv_show_gps_status);
        promptText = (TextView) view.findViewById(R.id.tv_prompt_message);
        feedbackView = (TextView) view.findViewById(R.id.tv_feed_back);
        feedbackView.setOnClickListener(this);
        filterButton = (Button) view.findViewById(R.id.bt_adjust_filter);
        filterButton.setOnClickListener(this);
        // Runs last because it changes the visibility and text of the views looked up above.
        checkLocation();
    }

    public void refreshList() {
        // A null list and an empty list both lead to the empty state; otherwise the list is made
        // visible again, since showEmptyState hides it.
        if (NearbyManager.getInstance().getNearbyUsers() == null || NearbyManager.getInstance().getNearbyUsers().size() <= 0) {
            showEmptyState();
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.setUsers(NearbyManager.getInstance().getNearbyUsers());
        }
    }

    private void showEmptyState() {
        feedbackView.setVisibility(View.GONE);
        int text = R.string.no_people_found;
        // With filter 0 nobody is nearby at all, so the filter button is hidden; with a narrower
        // filter the button is shown so the user can widen the search.
        if (filterType == 0) {
            text = R.string.nobody_aroud_you;
            filterButton.setVisibility(View.GONE);
        } else {
            filterButton.setVisibility(View.VISIBLE);
        }
        promptText.setText(text);
        recyclerView.setVisibility(View.GONE);
    }

    public void clearList() {
        adapter.openChatDialog();
    }

    public void removeUser(int userId) {
        adapter.removeUserById(userId);
    }

    private void showWaitingLocation() {
        // The waiting state is shown only when the stored position is exactly 0,0; any stored
        // position leaves the views unchanged.
        if (currentUser.getLat() == 0 && currentUser.getLon() == 0) {
            portraitFrame.setVisibility(View.GONE);
            gpsIcon.setVisibility(View.VISIBLE);
            promptText.setVisibility(View.VISIBLE);
            promptText.setText(getString(R.string.waiting_location));
        }
    }

    private void showLocationFound() {
        portraitFrame.setVisibility(View.VISIBLE);
        gpsIcon.setVisibility(View.GONE);
        promptText.setVisibility(View.VISIBLE);
        // getString needs the fragment to be attached, and this method is also reached from the
        // location callback.
        if (isAdded()) {
            promptText.setText(getString(R.string.get_yout_location));
        }
    }

    private void checkLocation() {
        // Without a fix and with a provider enabled, only the timeout is armed; with no provider,
        // the waiting state is shown and a dialog offers the system location settings.
        if (location == null) {
            if (LocationManager.getInstance().hasEnabledProvider()) {
                // If no fix arrives within 10 * 1000 ms (ten seconds), the handler shows a
                // "waiting for location" toast; onLocationAvailable removes that message.
                timeoutHandler.sendEmptyMessageDelayed(0, 10 * 1000);
            } else {
                showWaitingLocation();
                DialogInterface.OnClickListener locationSettingsListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button opens the location source settings; every
                        // button press dismisses the dialog.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                                break;
                        }
                        dialog.dismiss();
                    }
                };
                AppUtils.showLocationSourceDialog(activity, R.string.open_location_provider, R.string.cancel, R.string.message_open_location_source, locationSettingsListener);
            }
        } else {
            showLocationFound();
        }
    }

    public void reloadNearby() {
        // Uses the stored coordinates and the current filter, so nothing is requested while both
        // coordinates are 0.
        loadNearby(currentUser.getLon(), currentUser.getLat(), filterType);
    }

    public void loadNearby(double longtitude, double latitude, int filterType) {
        if (!requestPending) {
            // Only the pair 0,0 counts as no position: for example, longitude 0.0 with latitude
            // 31.2 still sends a request.
            if (longtitude != 0 || latitude != 0) {
                requestPending = true;
                CurrentUser user = UserManager.getInstance().getCurrentUser();
                try {
                    // The listener clears requestPending on both the success and error paths; on
                    // success it stores the users in NearbyManager first.
                    dateService.requestUserNeaby(user.getId(), user.getUsertoken(), longtitude, latitude, user.getGender(), filterType, new DateResponseListener(activity, true) {
                        @Override
                        public void onComplete(DateResponse response) {
                            handleResponse((NearbyResponse) response);
                        }

                        public void handleResponse(NearbyResponse response) {
                            NearbyManager.getInstance().setNearbyUsers(response.getResponseObject());
                            refreshList();
                            requestPending = false;
                        }

                        @Override
                        public void onError(DateError error) {
                            requestPending = false;
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void showFilterDialog() {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_choice_target_layout, null);
        // The All button is made visible and checked for filter 0; filters 1 to 3 check their own
        // button, so the dialog opens on the current choice.
        FontRadioButton button = (FontRadioButton) dialogView.findViewById(R.id.rb_all);
        button.setVisibility(View.VISIBLE);
        switch (filterType) {
            case 0:
                button.setChecked(true);
                break;
            case 1:
                button = (FontRadioButton) dialogView.findViewById(R.id.rb_new_friends);
                button.setChecked(true);
                break;
            case 2:
                button = (FontRadioButton) dialogView.findViewById(R.id.rb_hookup);
                button.setChecked(true);
                break;
            case 3:
                button = (FontRadioButton) dialogView.findViewById(R.id.rb_longterm);
                button.setChecked(true);
                break;
            default:
                break;
        }
        RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.rg_choice_target);
        // The listener is attached after the initial setChecked, so preselecting the current
        // filter does not trigger a reload.
        radioGroup.setOnCheckedChangeListener(filterChangeListener);
        filterDialog = new AlertDialog.Builder(activity).setTitle(R.string.i_am_looking_for).setView(dialogView).setNegativeButton(R.string.cancel, null).create();
        filterDialog.show();
    }

    private RadioGroup.OnCheckedChangeListener filterChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.rb_all:
                    // Choosing All needs no VIP check; it reloads and closes the dialog only when
                    // the filter actually changes.
                    if (filterType != 0) {
                        filterType = 0;
                        loadNearby(currentUser.getLon(), currentUser.getLat(), filterType);
                        filterDialog.dismiss();
                    }
                    break;
                case R.id.rb_new_friends:
                    selectFilter(1, group);
                    break;
                case R.id.rb_hookup:
                    selectFilter(2, group);
                    break;
                case R.id.rb_longterm:
                    selectFilter(3, group);
                    break;
                default:
                    break;
            }
        }
    };

    private void selectFilter(int filterType, RadioGroup group) {
        // Non-VIP users are sent to PayActivity and the group is reset to All; the resulting
        // rb_all callback does nothing when filterType is already 0.
        if (!currentUser.getIsVip()) {
            PayActivity.start(activity, 3);
            group.check(R.id.rb_all);
        } else {
            // The parameter shadows the field, hence NearbyFragment.this; a reload and dismiss
            // happen only when the chosen filter differs from the current one.
            if (NearbyFragment.this.filterType != filterType) {
                NearbyFragment.this.filterType = filterType;
                loadNearby(currentUser.getLon(), currentUser.getLat(), NearbyFragment.this.filterType);
                filterDialog.dismiss();
            }
        }
    }

    /**
     * Releases the request service and the listeners registered in onViewCreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the service that any pending nearby request was sent through, before the
        // singletons drop this fragment as a listener.
        dateService.release();
        LocationManager.getInstance().removeListener(this);
        NearbyManager.getInstance().removeNearbyListener(this);
        UserManager.getInstance().removeListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_feed_back:
                // The user id is turned into a string by concatenation before being passed to the
                // feedback dialog.
                AppUtils.showFeedbackDialog(activity, UserManager.getInstance().getCurrentUser().getId() + "", getString(R.string.feedback_title_freezed));
                break;
            case R.id.bt_adjust_filter:
                showFilterDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onLocationAvailable(Location loc) {
        // Removing message 0 cancels the waiting toast armed by checkLocation, whether or not it
        // has already fired.
        timeoutHandler.removeMessages(0);
        showLocationFound();
        if (location != null) {
            // distanceTo gives metres, so for example 600 m becomes 0.6 km and reloads, while 400
            // m becomes 0.4 km and keeps the current list.
            float distance = location.distanceTo(loc);
            float km = distance / 1000;
            if (km > 0.5) {
                loadNearby(loc.getLongitude(), loc.getLatitude(), filterType);
            }
        } else {
            loadNearby(loc.getLongitude(), loc.getLatitude(), filterType);
        }
        // Stored after the comparison so the distance is always measured from the previous fix;
        // the coordinates are also written to UserManager's current user for later reloads.
        this.location = loc;
        UserManager.getInstance().getCurrentUser().setLon(loc.getLongitude());
        UserManager.getInstance().getCurrentUser().setLat(loc.getLatitude());
    }

    @Override
    public void onLocationError(LocationErrorReason state) {
    }

    @Override
    public void onVipChanged(int status) {
    }

    @Override
    public void onStatusChanged(int userId, int status) {
        removeUser(userId);
        // When the removal leaves the list empty, refreshList switches to the empty state; a
        // non-empty list is left as the adapter has it.
        if (NearbyManager.getInstance().getNearbyUsers().size() < 1) {
            refreshList();
        }
    }

    @Override
    public void onAvatarChanged(String urlSmall, String urlBig) {
        // Reads the small avatar URL from UserManager's current user rather than from the urlSmall
        // argument.
        imageLoader.displayImage(UserManager.getInstance().getCurrentUser().getUrl_small(), portrait, imageOptions);
    }
}
