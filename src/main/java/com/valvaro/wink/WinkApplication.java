/*
 * Application entry point that sets up shared services at process start and tracks the foreground
 * to arm or clear a daily push. onCreate stores the context for static access, then runs
 * initServices in a fixed order. Storage folders must be resolved before the image loader uses the
 * image folder as its disk cache. Activity callbacks flip appPaused and write the next push time
 * to preferences.
 */
package com.valvaro.wink;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valvaro.wink.location.LocationManager;
import com.valvaro.wink.util.PreferenceStore;
import com.valvaro.wink.gcm.GCMMessageReceiver;
import com.valvaro.wink.model.AppConfigManager;
import com.valvaro.wink.receiver.PeriodicPushService;

import java.io.IOException;
import java.util.Calendar;

public class WinkApplication extends Application {

  private static Context appContext;
  /**
   * The no-argument Handler binds to the Looper of the thread that initialises this class.
   */
  private static final Handler mainHandler = new Handler();

  private static boolean appPaused = false;

  @Override
  public void onCreate() {
    super.onCreate();
    // Set first so getAppContext, which ClientInfo's static field initializer calls, returns this
    // context during initServices.
    appContext = this;
    // If image loader setup throws, LocationManager and ClientInfo are skipped, but onCreate still
    // registers the receiver and callbacks.
    try {
      initServices();
    } catch (IOException e) {
      e.printStackTrace();
    }
    registerReceiver(new GCMMessageReceiver(), new IntentFilter("com.rcplatformhk.gcm.ACTION_GCM_NEW_MESSAGE"));
    registerActivityCallbacks();
  }

  private void initServices() throws IOException {
    StorageDirectories.getInstance().refresh();
    initImageLoader();
    LocationManager.getInstance().init(this);
    ClientInfo.init(getApplicationContext());
  }

  public static long getServerTime() {
    return AppConfigManager.getInstance().getServerTime();
  }

  private void initImageLoader() throws IOException {
    // Memory cache is capped at 5 * 1024 * 1024 = 5,242,880 bytes, while the disk cache has no
    // size cap and lives in the image folder set by refresh.
    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(WinkApplication.this)
        .diskCache(new UnlimitedDiskCache(StorageDirectories.getInstance().getImageDir()))
        .memoryCache(new LRULimitedMemoryCache(5 * 1024 * 1024))
        .threadPoolSize(5)
        .build();
    ImageLoader.getInstance().init(config);
  }

  public static boolean isAppPaused() {
    return appPaused;
  }

  public static Context getAppContext() {
    return appContext;
  }

  public static Handler getMainHandler() {
    return mainHandler;
  }

  private void registerActivityCallbacks() {
    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
      @Override
      public void onActivityStopped(Activity activity) {
      }

      @Override
      public void onActivityStarted(Activity activity) {
      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
      }

      @Override
      public void onActivityResumed(Activity activity) {
        // Any resumed activity marks the app foreground and clears a pending push time.
        appPaused = false;
        cancelScheduledPush();
      }

      @Override
      public void onActivityPaused(Activity activity) {
        // Each pause re-arms the push, so switching between activities briefly schedules, then
        // clears.
        appPaused = true;
        scheduleDailyPush();
      }

      @Override
      public void onActivityDestroyed(Activity activity) {
        // After a resume the flag is false, so destruction during a normal switch schedules
        // nothing.
        if (appPaused) {
          scheduleDailyPush();
        }
      }

      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      }
    });
  }

  // Schedules the next push for tomorrow at 20:00 and starts the push service.
  private void scheduleDailyPush() {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(System.currentTimeMillis());
    // At 23:30 on the 5th this gives the 6th, and the fields below make it 20:00:00.000 on the
    // 6th; even at 08:00 the push goes to the next day.
    cal.add(Calendar.DATE, 1);
    cal.set(Calendar.HOUR_OF_DAY, 20);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    PreferenceStore.setNextPushTime(cal.getTimeInMillis());
    appContext.startService(new Intent(appContext, PeriodicPushService.class));
  }

  private void cancelScheduledPush() {
    // Writes 0 in place of a time, replacing the one scheduleDailyPush stored.
    PreferenceStore.setNextPushTime(0);
  }
}
