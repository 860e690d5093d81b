/*
 * Collects a portrait, a gender and a friendship intention for registration. On submit it scales
 * the portrait and gives all three to RegisterActivity. Picking an image loads it into the
 * portrait view, and once loading completes, the disk-cached file of that image is kept as
 * imageFile. Each portrait load and each radio change runs updateSubmitState, which enables submit
 * once all three values are set. Submit re-encodes imageFile on a background thread and posts the
 * outcome through WinkModel.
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.valvaro.wink.R;
import com.valvaro.wink.StorageDirectories;
import com.valvaro.wink.analytics.EventUtils;
import com.valvaro.wink.util.ImageUtils;
import com.valvaro.wink.util.ToastUtil;
import com.valvaro.wink.util.AppUtils;
import com.valvaro.wink.model.WinkModel;
import com.valvaro.wink.ui.RegisterActivity;
import com.valvaro.wink.widget.CircleImageView;
import com.valvaro.wink.widget.FontButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RegisterFragment extends BaseImagePickerFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private FontButton submitButton;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private RegisterActivity registerActivity;
    private CircleImageView portraitView;
    private File imageFile;
    /**
     * Both start at -1, meaning no choice yet. onCheckedChanged sets them and updateSubmitState
     * checks them.
     */
    private int gender = -1; // 性别
    private int intention = -1; // 交友意向

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the root LayoutParams from the layout XML are not generated.
        return inflater.inflate(R.layout.fragment_register, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerActivity = (RegisterActivity) getActivity();
        portraitView = (CircleImageView) view.findViewById(R.id.circle_portrait);
        portraitView.setOnClickListener(this);

        RadioGroup genderGroup = (RadioGroup) view.findViewById(R.id.rg_gender);
        genderGroup.setOnCheckedChangeListener(this);

        RadioGroup purposeGroup = (RadioGroup) view.findViewById(R.id.rg_intention);
        purposeGroup.setOnCheckedChangeListener(this);

        submitButton = (FontButton) view.findViewById(R.id.bt_submit);
        submitButton.setOnClickListener(this);
    }

    @Override
    protected void onImageSelected(Uri uri) {
        // rememberFile is true, so the loaded image becomes the file used on submit.
        loadPortrait(uri.toString(), true);

    }

    private void loadPortrait(String imageUri, boolean rememberFile) {
        // cacheOnDisk is needed because the listener reads the file back from the disk cache.
        // considerExifParams applies the EXIF orientation when decoding.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true).considerExifParams(true).build();

        SimpleImageLoadingListener listener = null;

        if (rememberFile) {
            listener = new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // imageFile is the disk cache copy for this URI, and it is set only after
                    // loading completes.
                    imageFile = imageLoader.getDiskCache().get(imageUri);
                    updateSubmitState();
                }
            };
        }

        imageLoader.displayImage(imageUri, portraitView, options, listener);
    }

    /**
     * Decodes and writes off the calling thread, then posts exactly one of two runnables: success
     * or failure.
     */
    private void scaleAndSaveImage(final String path) {

        new Thread() {
            @Override
            public void run() {
                super.run();

                // 1080 is the size argument passed to ImageUtils.loadScaledBitmap. A null bitmap
                // skips writing and ends in the failure toast.
                Bitmap bitmap = ImageUtils.loadScaledBitmap(1080, path);
                File file = null;
                boolean succeed = false;

                if (bitmap != null) {
                    try {
                        file = AppUtils.createTempImageFile(StorageDirectories.getInstance().getTempDir());
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        // Writes JPEG at quality 50 into a new temp file. An IOException leaves
                        // succeed false.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);
                        fileOutputStream.close();
                        succeed = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


                Runnable runnable = null;

                // Success needs a created file that exists and a write that finished without an
                // exception.
                if (file != null && file.exists() && succeed) {
                    final File tempFile = file;
                    runnable = new Runnable() {
                        @Override
                        public void run() {

                            // gender and intention are read when this runnable runs, not when
                            // submit was tapped.
                            registerActivity.onPortraitScaled(gender, tempFile, intention);
                        }
                    };
                } else {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(registerActivity, R.string.scale_image_failed, Toast.LENGTH_SHORT);
                        }
                    };
                }

                if (runnable != null) {
                    WinkModel.post(runnable);
                }
            }
        }.start();
    }

    @Override
    protected void onPickerDismissed() {

    }

    @Override
    protected void showPickerDialog() {
        // Shows the base class's dialog directly.
        pickerDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.circle_portrait: {
                showPickerDialog();
                // imageFile does not change here, so this only checks the current state again.
                updateSubmitState();
                break;
            }

            case R.id.bt_submit: {
                // imageFile is set only after a portrait finishes loading, and updateSubmitState
                // enables this button only once it is set.
                String path = imageFile.getPath();
                scaleAndSaveImage(path);
                break;
            }
        }
    }

    private void updateSubmitState() {
        // This only ever enables the button; nothing in this method disables it.
        if (gender != -1 && intention != -1 && imageFile != null) {
            submitButton.setEnabled(true);
        }
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // Both radio groups share this listener, so checkedId decides which field changes: male
        // sets 1, female 0, long-term 3, new friends 1 and hookup 2, each with its own analytics
        // event. An unknown id changes nothing but still checks submit again.
        switch (checkedId) {
            case R.id.rb_male: {
                EventUtils.Regist.male();
                gender = 1;
                break;
            }
            case R.id.rb_female: {
                EventUtils.Regist.female();
                gender = 0;
                break;
            }
            case R.id.rb_longterm: {
                EventUtils.Regist.long_term();
                intention = 3;
                break;
            }
            case R.id.rb_new_friends: {
                EventUtils.Regist.make_new_friend();
                intention = 1;
                break;
            }

            case R.id.rb_hookup: {
                EventUtils.Regist.hook();
                intention = 2;
                break;
            }
        }

        updateSubmitState();
    }
}
