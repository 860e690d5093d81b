/*
 * Holds one instance per process with the session user id, a clock offset and the loaded
 * configuration. fetchSystemConfigure chains two DateService requests: the server time sets the
 * offset, and only then is the configuration requested, stored and handed to the one listener. A
 * failure in either step, including a JSONException while building a request, goes to
 * onSystemConfigureFailed. Set the listener before fetching, since callbacks without one are
 * dropped.
 */
package com.valvaro.wink.model;

import com.valvaro.wink.WinkApplication;
import com.valvaro.wink.bean.SystemConfigure;
import com.valvaro.wink.request.DateError;
import com.valvaro.wink.request.DateService;
import com.valvaro.wink.response.DateResponseListener;
import com.valvaro.wink.response.ServerConfigResponse;
import com.valvaro.wink.response.ServerTimeResponse;

import org.json.JSONException;

/**
 * The session's user, the server's clock and the system configuration.
 */
public class AppConfigManager {

    public interface ModelSessionListener {
        void onSystemConfigureLoaded(SystemConfigure config);

        void onSystemConfigureFailed();
    }

    private static final AppConfigManager instance = new AppConfigManager();

    /**
     * Zero until startSession sets it.
     */
    private int sessionUserId;
    private long serverTimeOffset;
    private SystemConfigure systemConfigure;
    private ModelSessionListener sessionListener;

    public static AppConfigManager getInstance() {
        return instance;
    }

    /**
     * Only one listener is kept; a later call replaces it, and null stops callbacks.
     */
    public void setSessionListener(ModelSessionListener listener) {
        this.sessionListener = listener;
    }

    public int getSessionUserId() {
        return sessionUserId;
    }

    public void startSession(int userId, String token) {
        this.sessionUserId = userId;
    }

    public SystemConfigure getSystemConfigure() {
        return systemConfigure;
    }

    /**
     * Same as getSystemConfigure; both return null before the first load.
     */
    public SystemConfigure getConfig() {
        return getSystemConfigure();
    }

    /**
     * The local clock corrected by the difference to the server's clock last fetched.
     */
    public long getServerTime() {
        return System.currentTimeMillis() + serverTimeOffset;
    }

    /**
     * Fetches the server time, then the configuration; the listener hears once, when both are in
     * or when one fails.
     */
    public void fetchSystemConfigure(final int userId, final String userToken) {
        final DateService dateService = new DateService(WinkApplication.getAppContext());
        try {
            dateService.requestServerTime(userId, userToken, new DateResponseListener<ServerTimeResponse>(WinkApplication.getAppContext(), false) {
                @Override
                public void onComplete(ServerTimeResponse response) {
                    // If the server reports 1,000,500 while the local clock reads 1,000,000, the
                    // offset is 500. Request latency ends up inside the offset.
                    serverTimeOffset = response.getResponseObject() - System.currentTimeMillis();
                    // The configuration is requested only after the time arrives, so getServerTime
                    // is already corrected when the listener hears.
                    fetchConfigure(dateService, userId, userToken);
                }

                @Override
                public void onError(DateError error) {
                    notifyFailed();
                }
            });
        } catch (JSONException e) {
            notifyFailed();
        }
    }

    private void fetchConfigure(DateService dateService, int userId, String userToken) {
        try {
            dateService.requestServerConfigs(userId, userToken, new DateResponseListener<ServerConfigResponse>(WinkApplication.getAppContext(), false) {
                @Override
                public void onComplete(ServerConfigResponse response) {
                    // The stored configuration is replaced even when no listener is set.
                    systemConfigure = response.getResponseObject();
                    if (sessionListener != null) {
                        sessionListener.onSystemConfigureLoaded(systemConfigure);
                    }
                }

                @Override
                public void onError(DateError error) {
                    notifyFailed();
                }
            });
        } catch (JSONException e) {
            notifyFailed();
        }
    }

    private void notifyFailed() {
        if (sessionListener != null) {
            sessionListener.onSystemConfigureFailed();
        }
    }
}
