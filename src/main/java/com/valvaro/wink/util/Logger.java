/*
 * Sends debug messages to logcat; every method ends in Log.d, and the one-argument form uses the
 * tag "wink".
 */
package com.valvaro.wink.util;

import android.util.Log;

/**
 * Debug logging to logcat.
 */
public class Logger {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String message) {
        log("wink", message);
    }

    public static void logTagged(String tag, String message) {
        log(tag, message);
    }

    public static void d(String tag, String message) {
        log(tag, message);
    }
}
