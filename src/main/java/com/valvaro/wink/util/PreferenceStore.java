/*
 * Keeps the app's flags and values as static getters and setters over one SharedPreferences file,
 * fetched through the application context on every call, so this class holds no copy of its own.
 * Setters write with apply(), which updates the in-memory values at once and saves to disk in the
 * background. The current user is stored as JSON text, and the set of hidden channel ids is copied
 * on the way in and on the way out.
 */
package com.valvaro.wink.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvaro.wink.CurrentUser;
import com.valvaro.wink.WinkApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Every stored flag and value of the app, in the private "wink_pref" preferences.
 */
public class PreferenceStore {

    /**
     * Every accessor goes through here, so all reads and writes share the same file name and
     * private mode.
     */
    private static SharedPreferences prefs() {
        return WinkApplication.getAppContext().getSharedPreferences("wink_pref", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no user is stored.
     */
    public static CurrentUser loadCurrentUser() {
        // A missing key returns null without parsing; any stored text is parsed by JsonUtils into
        // a CurrentUser.
        String json = prefs().getString("current_user", null);
        return json == null ? null : JsonUtils.fromJson(json, CurrentUser.class);
    }

    public static void saveCurrentUser(CurrentUser user) {
        prefs().edit().putString("current_user", JsonUtils.toJson(user)).apply();
    }

    public static String getUuid() {
        // An empty string stands for no stored uuid.
        return prefs().getString("uuid", "");
    }

    public static void saveUuid(String uuid) {
        prefs().edit().putString("uuid", uuid).apply();
    }

    public static boolean isTermsAgreed() {
        return prefs().getBoolean("terms_agreed", false);
    }

    public static void setTermsAgreed(boolean agreed) {
        prefs().edit().putBoolean("terms_agreed", agreed).apply();
    }

    public static void setLoggedIn(boolean loggedIn) {
        prefs().edit().putBoolean("logged_in", loggedIn).apply();
    }

    public static void setPurchased(boolean purchased) {
        prefs().edit().putBoolean("purchased", purchased).apply();
    }

    public static int getLaunchCount() {
        return prefs().getInt("launch_count", 0);
    }

    public static void setLaunchCount(int count) {
        prefs().edit().putInt("launch_count", count).apply();
    }

    public static boolean isFirstLaunchDone() {
        return prefs().getBoolean("first_launch_done", false);
    }

    public static void setFirstLaunchDone(boolean done) {
        prefs().edit().putBoolean("first_launch_done", done).apply();
    }

    public static boolean isPromptEnabled() {
        // Defaults to true, unlike the other flags, so prompting stays on until it is turned off.
        return prefs().getBoolean("prompt_enabled", true);
    }

    public static void setPromptEnabled(boolean enabled) {
        prefs().edit().putBoolean("prompt_enabled", enabled).apply();
    }

    public static int getLastPromptLaunch() {
        return prefs().getInt("last_prompt_launch", 0);
    }

    public static void setLastPromptLaunch(int launch) {
        prefs().edit().putInt("last_prompt_launch", launch).apply();
    }

    /**
     * 0 when no push is scheduled.
     */
    public static long getNextPushTime() {
        return prefs().getLong("next_push_time", 0);
    }

    public static void setNextPushTime(long time) {
        prefs().edit().putLong("next_push_time", time).apply();
    }

    public static Set<String> loadHiddenChannelIds() {
        // The set that getStringSet returns must not be changed in place, so callers get a copy
        // they may edit freely.
        return new HashSet<String>(prefs().getStringSet("hidden_channel_ids", new HashSet<String>()));
    }

    public static void saveHiddenChannelIds(Set<String> ids) {
        prefs().edit().putStringSet("hidden_channel_ids", new HashSet<String>(ids)).apply();
    }
}
