/*
 * Shows one image whose URI comes from the launching intent's data, with an up button that closes
 * the screen. Once loading completes, it places a watermark at the top-right corner of the drawn
 * picture. That position comes from the image view's matrix, so the watermark follows the scaled
 * picture rather than the view's bounds.
 */
package com.valvaro.wink.ui;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.valvaro.wink.R;
import com.valvaro.wink.StorageDirectories;
import com.valvaro.wink.util.AppUtils;

public class ImageActivity extends BaseActivity{

    private Toolbar toolbar;

    private ImageView watermark;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image);

        initToolbar();

        loadImage();

    }

    private void initToolbar()
    {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.selector_home_as_upindicator));
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // On Lollipop or later, finishAfterTransition plays any shared-element return
                // transition; @TargetApi only silences lint, while the runtime check picks the
                // call.
                if (StorageDirectories.isLollipopOrLater) {
                    finishAfterTransition();
                } else {
                    finish();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadImage()
    {
        // The intent must carry data; the URI string is handed to the image loader unchanged.
        String uri = getIntent().getData().toString();
        ImageView imageView = (ImageView)findViewById(R.id.iv_image);

        watermark = (ImageView)findViewById(R.id.wink_watermark);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        SimpleImageLoadingListener listener = new SimpleImageLoadingListener(){

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                final ImageView iv = (ImageView)view;
                // The offsets are 9dp down and 8dp in from the right; note that deltaY is the
                // first parameter. A picture from the memory cache comes before the first layout,
                // so the position is taken once the views are laid out.
                iv.post(new Runnable() {
                    @Override
                    public void run() {
                        positionWatermark(iv, AppUtils.dpToPx(ImageActivity.this, 9), AppUtils.dpToPx(ImageActivity.this, 8));
                    }
                });
            }
        };

        ImageLoader.getInstance().displayImage(uri, imageView, options, listener);
    }

    private void positionWatermark(ImageView iv, int deltaY, int deltaX)
    {
        this.watermark.setVisibility(View.VISIBLE);
        final Matrix imageMatrix = iv.getImageMatrix();
        final Rect drawableRect = iv.getDrawable().getBounds();

        float[] values = new float[9];
        // Matrix values 0, 2 and 5 are the x scale and the x and y translation, all in the image
        // view's coordinates.
        imageMatrix.getValues(values);

        float left = values[2];
        float top = values[5];

        // The x scale is used for both axes, which holds only for uniform scaling. For a 1000x800
        // drawable at scale 0.72 translated to (0, 212), right is 720 and bottom is 212 + 576 =
        // 788.
        float right = left + (values[0] * drawableRect.width());
        float bottom = top + (values[0] * drawableRect.height());

        int wWidth = this.watermark.getWidth();
        int wHeight = this.watermark.getHeight();

        int toolbarHeight = this.toolbar.getHeight();

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Margins count from the parent, while left and top are in image view coordinates; the
        // toolbar height is added to top as the offset between the two.
        lp.setMargins(((int) right) - wWidth - deltaX, ((int)top) + toolbarHeight + deltaY, deltaX, wHeight + ((int) top) + deltaY);

        this.watermark.setLayoutParams(lp);
    }
}
