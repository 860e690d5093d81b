/*
 * Offers camera, album and location inputs for the chat, and sends what the user picks through
 * ChatActivity. Images come back through the base picker's onImageSelected and are turned into a
 * file path before sending. Locations come back from LocationPickActivity through
 * onActivityResult. chatActivity is set in onViewCreated and cleared in onDetach, so results that
 * arrive while it is null are dropped.
 */
package com.valvaro.wink.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valvaro.wink.R;
import com.valvaro.wink.util.ToastUtil;
import com.valvaro.wink.util.AppUtils;
import com.valvaro.wink.ui.ChatActivity;
import com.valvaro.wink.ui.LocationPickActivity;

public class InputChooseFragment extends BaseImagePickerFragment implements View.OnClickListener {

    private ChatActivity chatActivity;

    private TextView locationView;

    @Override
    protected void onImageSelected(Uri uri) {
        if (chatActivity != null) {
            // A Uri that resolves to no file path shows a toast instead of sending.
            String path = AppUtils.getRealPathFromUri(chatActivity, uri);
            if (!TextUtils.isEmpty(path)) {
                chatActivity.sendImage(path);
            } else {
                ToastUtil.showToast(chatActivity.getApplicationContext(), R.string.cannot_find_image, Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        chatActivity = null;
    }

    @Override
    protected void onPickerDismissed() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_input_choose, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.view_hide).setOnClickListener(this);
        view.findViewById(R.id.tv_camera).setOnClickListener(this);
        view.findViewById(R.id.tv_album).setOnClickListener(this);
        locationView = (TextView) view.findViewById(R.id.tv_location);
        locationView.setOnClickListener(this);
        chatActivity = (ChatActivity) getActivity();
    }

    public void setLocationVisible(boolean visible) {
        locationView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * Every tap ends by hiding the chooser through the activity. This includes view_hide, which
     * has no case of its own and so only closes the chooser.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_location: {
                openLocationPicker();
                break;
            }
            case R.id.tv_camera: {

                openCamera();
                break;
            }
            case R.id.tv_album: {
                openAlbum();
                break;
            }
        }

        closeChooser();
    }

    private void closeChooser() {
        chatActivity.hideInputChoose();
    }

    private void openLocationPicker() {
        // 10000 is the request code that onActivityResult matches.
        startActivityForResult(new Intent(chatActivity, LocationPickActivity.class), 10000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, and results that arrive after detach, are ignored.
        if (chatActivity != null && resultCode == Activity.RESULT_OK) {
            if (requestCode == 10000) {
                onLocationPicked(data);
            }
        }
    }

    private void onLocationPicked(Intent data) {
        // Both extras default to -1, and the location is sent unless both are still -1. So
        // latitude 0 with longitude -1 is still sent. Longitude is passed to sendLocation first,
        // then latitude.
        double latitude = data.getDoubleExtra("latitude", -1);
        double longitude = data.getDoubleExtra("longitude", -1);
        if (latitude != -1 || longitude != -1) {
            chatActivity.sendLocation(longitude, latitude);
        }
    }

    @Override
    protected void openCamera() {
        super.openCamera();
    }

    @Override
    protected void openAlbum() {
        super.openAlbum();
    }
}
