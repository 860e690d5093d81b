package com.valvaro.wink.model;

import android.app.Activity;
import android.os.Looper;

import com.valvaro.wink.UserManager;
import com.valvaro.wink.WinkApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * App-wide threads: the main thread through WinkApplication's handler and one background worker,
 * and the start-up load of the stored user.
 */
public class WinkModel {

    public interface OnModelInitListner {
        void onInitOver();
    }

    private static final WinkModel instance = new WinkModel();
    private static final ExecutorService background = Executors.newSingleThreadExecutor();

    public static WinkModel getInstance() {
        return instance;
    }

    /**
     * Loads the stored user off the main thread, then calls back on it.
     */
    public void init(Activity activity, final OnModelInitListner listener) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                UserManager.getInstance().loadCurrentUser();
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInitOver();
                    }
                });
            }
        });
    }

    /**
     * Runs at once when called on the main thread, otherwise posts to it.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            runOnMainThread(runnable);
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        WinkApplication.getMainHandler().post(runnable);
    }

    public static void post(Runnable runnable) {
        runOnMainThread(runnable);
    }

    public static void runInBackground(Runnable runnable) {
        background.execute(runnable);
    }
}
