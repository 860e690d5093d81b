/*
 * Lets subclasses take an image from the camera or the album. onCreate builds the picker dialog
 * once, and choosing an item starts the matching activity for a result. onActivityResult turns
 * what comes back into a uri for onImageSelected, writing camera pictures to a temp file first.
 * Every dismissal of the dialog calls onPickerDismissed, including the one that follows a choice.
 */
package com.valvaro.wink.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.valvaro.wink.R;
import com.valvaro.wink.StorageDirectories;
import com.valvaro.wink.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base of the fragments that take a picture from the album or the camera: the picker dialog
 * offers both, and the chosen picture comes back to onImageSelected as a uri.
 */
public abstract class BaseImagePickerFragment extends BaseFragment {

    /**
     * Request codes that tell the two results apart in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 3001;
    private static final int REQUEST_ALBUM = 3002;

    /**
     * Built in onCreate, so showPickerDialog must not run before onCreate.
     */
    protected AlertDialog pickerDialog;

    protected abstract void onImageSelected(Uri uri);

    protected abstract void onPickerDismissed();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pickerDialog = new AlertDialog.Builder(getActivity())
                .setItems(new CharSequence[]{getString(R.string.camera), getString(R.string.album)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is the camera and item 1 the album, matching the order of the
                        // array above.
                        if (which == 0) {
                            openCamera();
                        } else {
                            openAlbum();
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onPickerDismissed();
                    }
                })
                .create();
    }

    protected void showPickerDialog() {
        pickerDialog.show();
    }

    protected void openCamera() {
        // With no output uri in the intent, the camera returns only a small bitmap in the "data"
        // extra, which onActivityResult reads.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    protected void openAlbum() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_ALBUM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and empty results end here with no callback.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_ALBUM && data.getData() != null) {
            onImageSelected(data.getData());
        } else if (requestCode == REQUEST_CAMERA && data.getExtras() != null) {
            // The camera hands back its picture in the "data" extra; it is kept as a file.
            Bitmap picture = (Bitmap) data.getExtras().get("data");
            try {
                File file = AppUtils.createTimestampFile(StorageDirectories.getInstance().getTempDir());
                FileOutputStream out = new FileOutputStream(file);
                // JPEG at quality 90. The stream is closed before the file's uri is handed on, so
                // the receiver reads a finished file.
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                onImageSelected(Uri.fromFile(file));
            } catch (IOException e) {
                // If the write fails, no callback is made.
                e.printStackTrace();
            }
        }
    }
}
