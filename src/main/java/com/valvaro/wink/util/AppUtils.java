/*
 * Static helpers shared across the app, none of them keeping state. Prices and distances are
 * formatted with US digits, dates and times in the device locale, and ages by calendar day or by
 * elapsed minutes grouped into the app's strings. Other helpers read device and network identity,
 * resolve picture uris to paths, create image files in a given folder, hide the keyboard and build
 * the feedback and location-source dialogs.
 */
package com.valvaro.wink.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.valvaro.wink.R;
import com.valvaro.wink.WinkApplication;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers for sizes, formatting, device identity, files, the keyboard and common dialogs.
 */
public class AppUtils {

    public static int dpToPx(Context context, float dp) {
        // The cast truncates, e.g. 1.5 dp at density 1.5 gives 2.25 and then 2 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static String formatPrice(float price) {
        // Locale.US keeps the decimal point a dot in any device language, e.g. 3.456 gives "3.46".
        return String.format(Locale.US, "%.2f", price);
    }

    /**
     * 0.53 gives "53%".
     */
    public static String formatPercent(float fraction) {
        // Math.round rounds halves up, e.g. 0.125 gives 12.5 and then "13%".
        return Math.round(fraction * 100) + "%";
    }

    public static String formatDate(long time) {
        // Each call builds its own formatter, so no formatter is shared between threads.
        return new SimpleDateFormat("MM/dd", Locale.getDefault()).format(new Date(time));
    }

    public static String formatTime(long time) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));
    }

    public static String formatDistance(float km) {
        return String.format(Locale.US, "%.1f", km);
    }

    /**
     * Calendar days from time to now: 0 on the same day, 1 for yesterday.
     */
    public static int daysBetween(long now, long time) {
        // Both ends are moved to local midnight before dividing by a day's milliseconds, so 23:50
        // yesterday against 00:10 today counts 1 although only 20 minutes passed.
        return (int) ((startOfDay(now) - startOfDay(time)) / (24 * 60 * 60 * 1000L));
    }

    private static long startOfDay(long time) {
        // The default Calendar uses the device time zone, so a day here is the local day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * How long ago time was, at now: "just now", then minutes, hours or days.
     */
    public static String formatElapsedTime(long time, long now) {
        Context context = WinkApplication.getAppContext();
        // A time later than now counts as zero minutes and gives "just now". For example, 150
        // minutes gives 2 hours and 3000 minutes gives 2 days, both by integer division.
        long minutes = Math.max(0, now - time) / 60000;
        if (minutes < 1) {
            return context.getString(R.string.time_just_now);
        } else if (minutes < 60) {
            return context.getString(R.string.time_minutes_ago, minutes);
        } else if (minutes < 24 * 60) {
            return context.getString(R.string.time_hours_ago, minutes / 60);
        }
        return context.getString(R.string.time_days_ago, minutes / (24 * 60));
    }

    /**
     * The store channel named by the manifest's UMENG_CHANNEL meta-data, or "".
     */
    public static String getAppChannel(Context context) {
        if (context == null) {
            return "";
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle and a missing entry both give "".
            return info.metaData == null ? "" : info.metaData.getString("UMENG_CHANNEL", "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The telephony device id, or null where the system does not give it out.
     */
    public static String getPhoneId(Context context) {
        try {
            // Reading the device id needs phone-state permission, and without it the
            // SecurityException turns into null.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * The active network's ConnectivityManager type, -1 when offline.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // The value is one of ConnectivityManager's TYPE_ constants.
        return info == null ? -1 : info.getType();
    }

    /**
     * The app's name in the API's paths: the last part of its package, "wink".
     */
    public static String getPathSegment(Context context) {
        String packageName = context.getPackageName();
        // Takes everything after the last dot; a name without a dot comes back whole, since
        // lastIndexOf gives -1 and the substring starts at 0.
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    public static File createTempImageFile(File dir) throws IOException {
        // The result of mkdirs is ignored; if the folder is missing, createTempFile then throws
        // IOException.
        dir.mkdirs();
        // createTempFile adds a generated middle part to the name, so repeated calls in the same
        // folder get different files.
        return File.createTempFile("portrait", ".jpg", dir);
    }

    public static File createTimestampFile(File dir) throws IOException {
        dir.mkdirs();
        // Only a path is returned and nothing is created on disk until the caller writes to it.
        // Two calls within the same millisecond give the same name.
        return new File(dir, System.currentTimeMillis() + ".jpg");
    }

    /**
     * The file behind a file: or media content: uri, or null.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Other schemes are queried for the media store's DATA column; no provider or no row gives
        // null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // Closing in finally releases the cursor on every path, including when the row is
            // missing.
            cursor.close();
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isGooglePlayAvailable(Context context) {
        try {
            // Availability means only that the Play services package is installed; its version is
            // not checked.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean canRegisterPush(Context context) {
        // Push registration is allowed exactly when Play services is installed.
        return isGooglePlayAvailable(context);
    }

    /**
     * Asks for feedback and hands it, with the user id, to a mail app.
     */
    public static void showFeedbackDialog(final Activity activity, final String userId, final String title) {
        final EditText input = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The address comes from a string resource, and the chooser lets the user
                        // pick the mail app.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.feedback_email)));
                        // The subject is the title followed by the user id in parentheses.
                        intent.putExtra(Intent.EXTRA_SUBJECT, title + " (" + userId + ")");
                        intent.putExtra(Intent.EXTRA_TEXT, input.getText().toString());
                        activity.startActivity(Intent.createChooser(intent, title));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public static void showLocationSourceDialog(Activity activity, int positiveRes, int negativeRes, int messageRes,
                                                DialogInterface.OnClickListener listener) {
        // One listener serves both buttons and tells them apart by its which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        new AlertDialog.Builder(activity)
                .setMessage(messageRes)
                .setPositiveButton(positiveRes, listener)
                .setNegativeButton(negativeRes, listener)
                .show();
    }
}
