/*
 * Keeps the push registration token in the private preferences file "gcm_pref" under key
 * "gcm_token"; a read before any save returns an empty string.
 */
package com.valvaro.wink.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public class GcmTokenStore {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("gcm_pref", Context.MODE_PRIVATE);
    }

    protected static void saveToken(Context context, String token) {
        getPreferences(context).edit().putString("gcm_token", token).apply();
    }

    public static String getToken(Context context){
        return getPreferences(context).getString("gcm_token","");
    }
}
