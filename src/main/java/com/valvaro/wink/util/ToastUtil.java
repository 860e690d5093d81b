/*
 * Shows a toast for a string resource; showToast only forwards its arguments to show.
 */
package com.valvaro.wink.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void show(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void showToast(Context context, int resId, int duration) {
        show(context, resId, duration);
    }
}
