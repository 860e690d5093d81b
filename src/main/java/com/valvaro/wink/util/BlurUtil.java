/*
 * Blurs a picture by averaging each pixel with its neighbours. blur decodes a reduced copy through
 * ImageUtils and copies its pixels into an array. It then replaces each pixel by the mean of the
 * square around it, clipped at the edges, and builds a new ARGB bitmap. blurImage passes its int
 * radius straight to blur.
 */
package com.valvaro.wink.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a picture file with a box blur of the given radius on a reduced copy.
 */
public class BlurUtil {

    public static Bitmap blur(Context context, String path, float radius) {
        Bitmap source = ImageUtils.loadScaledBitmap(200, path);
        if (source == null) {
            return null;
        }
        // The radius is truncated and raised to at least 1, e.g. 2.7 gives 2 and a 5 by 5 window.
        int r = Math.max(1, (int) radius);
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] blurred = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int alpha = 0, red = 0, green = 0, blue = 0, count = 0;
                // Windows are clipped at the borders, so a corner pixel at radius 1 averages 4
                // pixels instead of 9.
                for (int dy = Math.max(0, y - r); dy <= Math.min(height - 1, y + r); dy++) {
                    for (int dx = Math.max(0, x - r); dx <= Math.min(width - 1, x + r); dx++) {
                        int p = pixels[dy * width + dx];
                        // The unsigned shift keeps alpha in 0 to 255. Each channel is summed on
                        // its own and divided by count when the pixel is rebuilt.
                        alpha += p >>> 24;
                        red += (p >> 16) & 0xff;
                        green += (p >> 8) & 0xff;
                        blue += p & 0xff;
                        count++;
                    }
                }
                blurred[y * width + x] = (alpha / count) << 24 | (red / count) << 16 | (green / count) << 8 | blue / count;
            }
        }
        return Bitmap.createBitmap(blurred, width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap blurImage(Context context, String path, int radius) {
        return blur(context, path, radius);
    }
}
