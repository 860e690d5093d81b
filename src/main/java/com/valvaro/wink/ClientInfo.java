/*
 * Gathers client identifiers and locale codes into static fields that init fills. The UUID is read
 * from preferences, or generated and saved when none exists. It then stands in for an empty
 * deviceId, which in turn stands in for an empty phoneId, so that order of steps must hold.
 */
package com.valvaro.wink;

import android.content.Context;
import android.text.TextUtils;

import com.valvaro.wink.util.AppUtils;
import com.valvaro.wink.util.PreferenceStore;

import java.util.Locale;
import java.util.UUID;

public class ClientInfo {

  public static final String countryCode = Locale.getDefault().getCountry();
  public static final String languageCode = Locale.getDefault().getLanguage();

  public static String uuid;
  public static String deviceId;

  public static String networkType;
  public static String phoneId;
  public static String appChannel = AppUtils.getAppChannel(WinkApplication.getAppContext());


  public static void init(Context context) {
    // Must run first, because the uuid it sets is the fallback for an empty deviceId below.
    ensureUuid(context);
    // Replaces the value the static initializer computed from the application context.
    appChannel = AppUtils.getAppChannel(context);
    deviceId = AppUtils.getDeviceId(context);
    // Concatenating with an empty string turns the returned value into its text form.
    networkType = AppUtils.getNetworkType(context)+"";

    if (TextUtils.isEmpty(deviceId)) {
      deviceId = uuid;
    }
    phoneId = AppUtils.getPhoneId(context);
    if (TextUtils.isEmpty(phoneId)) {
      phoneId = deviceId;
    }

  }

  private static void ensureUuid(Context context) {
    String cachedId = PreferenceStore.getUuid();
    if (TextUtils.isEmpty(cachedId)) {
      cachedId = UUID.randomUUID().toString();
      PreferenceStore.saveUuid(cachedId);
    }
    uuid = cachedId;
  }
}
