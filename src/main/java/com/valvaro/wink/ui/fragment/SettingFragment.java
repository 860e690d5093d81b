/*
 * Shows and edits the signed-in user's portrait and intention. Tapping the portrait opens the
 * inherited picker. The chosen picture is resolved to a path, then scaled and recompressed on a
 * background thread. The upload is handed back through WinkModel.post before DateService sends it
 * with the user's credentials and position. Checking a radio button sends the new intention at
 * once, and the local user is changed and saved only after the server accepts it.
 */
package com.valvaro.wink.ui.fragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvaro.wink.CurrentUser;
import com.valvaro.wink.R;
import com.valvaro.wink.StorageDirectories;
import com.valvaro.wink.UserManager;
import com.valvaro.wink.gcm.GcmTokenStore;
import com.valvaro.wink.model.WinkModel;
import com.valvaro.wink.request.DateError;
import com.valvaro.wink.request.DateService;
import com.valvaro.wink.response.DateResponseListener;
import com.valvaro.wink.response.ModifyHookupResponse;
import com.valvaro.wink.response.ModifyPicResponse;
import com.valvaro.wink.util.AppUtils;
import com.valvaro.wink.util.ImageUtils;
import com.valvaro.wink.util.ToastUtil;
import com.valvaro.wink.widget.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;

/**
 * The user's own portrait and intention. A new portrait is uploaded and handed to UserManager;
 * a new intention is stored on the server and on the user.
 */
public class SettingFragment extends BaseImagePickerFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Created in onViewCreated, so onDestroy checks it for null in case the view was never made.
     */
    private DateService dateService;
    private CircleImageView portraitView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dateService = new DateService(getActivity());
        CurrentUser user = UserManager.getInstance().getCurrentUser();
        portraitView = (CircleImageView) view.findViewById(R.id.circle_portrait);
        portraitView.setOnClickListener(this);
        ImageLoader.getInstance().displayImage(user.getUrl_small(), portraitView);

        RadioGroup targetGroup = (RadioGroup) view.findViewById(R.id.rg_intention);
        // Maps the stored target to a button by index: 0 and 1 both check rb_new_friends, 2 checks
        // rb_hookup and 3 checks rb_longterm. A target outside 0 to 3 throws on the next line.
        int[] targets = {R.id.rb_new_friends, R.id.rb_new_friends, R.id.rb_hookup, R.id.rb_longterm};
        targetGroup.check(targets[user.getTarget()]);
        // The listener is attached after the initial check, so showing the stored value sends no
        // request.
        targetGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        showPickerDialog();
    }

    @Override
    protected void onImageSelected(Uri uri) {
        // A file: uri gives its path directly; other uris are looked up in the media store.
        final String path = AppUtils.getRealPathFromUri(getActivity(), uri);
        if (path == null) {
            ToastUtil.show(getActivity(), R.string.cannot_find_image, Toast.LENGTH_SHORT);
            return;
        }
        WinkModel.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Runs off the calling thread. With size 1080 a 4000-pixel photo tries sample 2
                // (2000 ≥ 1080) and stops before 4 (1000 < 1080), so it is decoded at 2000 pixels.
                Bitmap bitmap = ImageUtils.loadScaledBitmap(1080, path);
                if (bitmap == null) {
                    // A file that cannot be decoded is dropped without a message.
                    return;
                }
                try {
                    final File file = AppUtils.createTempImageFile(StorageDirectories.getInstance().getTempDir());
                    FileOutputStream out = new FileOutputStream(file);
                    // Quality 50, well below the camera path's 90, keeps the upload small.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
                    out.close();
                    // The upload is posted through WinkModel rather than started from this worker
                    // thread.
                    WinkModel.post(new Runnable() {
                        @Override
                        public void run() {
                            uploadPortrait(file);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void uploadPortrait(File file) {
        CurrentUser user = UserManager.getInstance().getCurrentUser();
        try {
            // The user's stored position and the push token go along with the file.
            dateService.userInfoModify(user.getId(), user.getUsertoken(), GcmTokenStore.getToken(getActivity()), user.getLon(), user.getLat(), file,
                    new DateResponseListener<ModifyPicResponse>(getActivity(), true) {
                        @Override
                        public void onComplete(ModifyPicResponse response) {
                            // Both urls from the response go to UserManager, and the small one is
                            // shown at once.
                            UserManager.getInstance().updateAvatarUrls(response.getResponseObject().get("url_small"), response.getResponseObject().get("url_big"));
                            ImageLoader.getInstance().displayImage(response.getResponseObject().get("url_small"), portraitView);
                        }

                        @Override
                        public void onError(DateError error) {
                            ToastUtil.show(getActivity(), R.string.network_error, Toast.LENGTH_SHORT);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The checked button maps to a target: rb_hookup gives HOOKUP, rb_longterm gives 3, and
        // any other id gives NEW_FRIENDS.
        final int target = checkedId == R.id.rb_hookup ? CurrentUser.HOOKUP : checkedId == R.id.rb_longterm ? 3 : CurrentUser.NEW_FRIENDS;
        final CurrentUser user = UserManager.getInstance().getCurrentUser();
        try {
            dateService.userInfoModifyHookup(user.getId(), user.getUsertoken(), target, new DateResponseListener<ModifyHookupResponse>(getActivity(), true) {
                @Override
                public void onComplete(ModifyHookupResponse response) {
                    // Local state changes only here, so after a failed request the stored target
                    // keeps its old value.
                    user.setTarget(target);
                    UserManager.getInstance().saveCurrentUser();
                }

                @Override
                public void onError(DateError error) {
                    ToastUtil.show(getActivity(), R.string.network_error, Toast.LENGTH_SHORT);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPickerDismissed() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dateService != null) {
            dateService.release();
        }
    }
}
