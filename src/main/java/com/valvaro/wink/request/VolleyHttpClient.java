/*
 * Sends the app's HTTP calls through a Volley request queue that each client instance creates for
 * itself. Every public send method wraps its arguments in a DateRequest, or in a
 * DateMultiPartRequest for uploads, and passes it to the private sendRequest. That method tags the
 * request with this client, gives it a single attempt with a 30-second timeout and enqueues it.
 * Because every request carries the same tag, stop() cancels all requests this instance has queued
 * and not yet finished.
 */
package com.valvaro.wink.request;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.valvaro.wink.response.DateResponse;
import com.valvaro.wink.response.DateResponseListener;

import java.io.File;
import java.util.Map;

import org.json.JSONException;

public class VolleyHttpClient implements DateHttpClient {

    /**
     * Per-attempt timeout in milliseconds, narrowed to int when the retry policy is built.
     */
    private static final long TIMEOUT = 30000;
    private RequestQueue mRequestQueue;

    public VolleyHttpClient(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
    }

    @Override
    public <T extends DateResponse> void sendRequest(String url, Map<String, Object> params, DateResponseListener<T> listener,
                                                     Class<T> clazz) throws JSONException {
        // No HTTP method is passed here, so DateRequest's constructor chooses the method.
        sendRequest(new DateRequest(url, params, listener, clazz));
    }

    @Override
    public <T extends DateResponse> void sendRequestGET(String url, Map<String, Object> params,
                                                        DateResponseListener<T> listener, Class<T> clazz) throws JSONException {
        sendRequest(new DateRequest(Request.Method.GET, url, params, listener, clazz));
    }

    /**
     * The tag must be set before the request is enqueued so that stop() can find it. A retry count
     * of 0 means a request that times out after 30 s is not sent again.
     */
    private void sendRequest(Request request) {
        request.setTag(this);
        request.setRetryPolicy(new DefaultRetryPolicy(
                (int) TIMEOUT,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(request);
    }

    @Override
    public <T extends DateResponse> void sendRequest(String url, Map<String, Object> params, DateResponseListener<T> listener, Class<T> clazz, boolean raw) throws JSONException {
        sendRequest(new DateRequest(url, params, listener, clazz, raw));
    }

    @Override
    public <T extends DateResponse> void upload(String url, Map<String, Object> params, File file, DateResponseListener<T> listener, Class<T> clz) throws JSONException {
        sendRequest(new DateMultiPartRequest(url, params, file, listener, clz));
    }

    @Override
    public void stop() {
        mRequestQueue.cancelAll(this);
    }


}
