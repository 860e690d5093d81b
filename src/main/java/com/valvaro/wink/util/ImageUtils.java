package com.valvaro.wink.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads pictures from files no larger than needed.
 */
public class ImageUtils {

    /**
     * Decodes the file with the largest power-of-two reduction that keeps its longer side at
     * least size pixels; null when the file is no picture.
     */
    public static Bitmap loadScaledBitmap(int size, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        if (longer <= 0) {
            return null;
        }
        int sample = 1;
        while (longer / (sample * 2) >= size) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap loadBitmap(int size, String path) {
        return loadScaledBitmap(size, path);
    }
}
