/*
 * Lazily created singleton that resolves the app's working folders. refresh picks a "wink" root on
 * external storage when it is mounted, and otherwise under the internal files directory, then
 * derives temp and image subfolders from it. The getters return null until refresh has run, and
 * nothing here creates the folders on disk.
 */
package com.valvaro.wink;

import android.os.Build;
import android.os.Environment;

import com.facebook.FacebookSdk;

import java.io.File;

public class StorageDirectories {
  public static final int sdkVersion = Build.VERSION.SDK_INT;
  /**
   * True on API level 21 and above.
   */
  public static final boolean isLollipopOrLater = sdkVersion>=21;

  private File rootDir;
  private File tempDir;
  private File imageDir;

  public void refresh() {
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      rootDir = new File(Environment.getExternalStorageDirectory(), "wink");
    } else {
      rootDir = new File(FacebookSdk.getApplicationContext().getFilesDir().getAbsolutePath(), "wink");
    }
    tempDir = new File(rootDir, "temp");
    imageDir = new File(rootDir, "image");
  }

  public File getImageDir() {
    return imageDir;
  }

  public File getTempDir() {
    return tempDir;
  }

  private static StorageDirectories instance = null;
  private StorageDirectories() {

  }
  /**
   * The null check repeats inside the lock so two threads arriving together build only one
   * instance.
   */
  public static StorageDirectories getInstance() {
    if (instance==null) {
      synchronized (StorageDirectories.class) {
        if (instance==null) {
          instance = new StorageDirectories();
        }
      }
    }
    return instance;
  }
}
