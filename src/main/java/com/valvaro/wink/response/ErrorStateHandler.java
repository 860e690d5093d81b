/*
 * Turns a server error code into a side effect and reports whether that side effect started a new
 * screen.
 */
package com.valvaro.wink.response;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.valvaro.wink.R;
import com.valvaro.wink.util.ToastUtil;
import com.valvaro.wink.ui.FreezedActivity;

public class ErrorStateHandler {

    /**
     * Code 10010 starts FreezedActivity in a fresh task that clears the existing one and returns
     * true. Code 20000 only shows a short server_error toast and returns false, and any other code
     * also returns false.
     */
    public boolean handleState(Context context, int errCode) {
        Intent intent = null;
        switch (errCode) {
            case 10010:
                intent = new Intent(context, FreezedActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            case 20000:
                ToastUtil.showToast(context, R.string.server_error, Toast.LENGTH_SHORT);
                break;
        }
        if (intent != null) {
            context.startActivity(intent);
            return true;
        }
        return false;
    }

}
