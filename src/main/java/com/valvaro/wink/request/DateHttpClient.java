package com.valvaro.wink.request;

import com.valvaro.wink.response.DateResponse;
import com.valvaro.wink.response.DateResponseListener;

import java.io.File;
import java.util.Map;

import org.json.JSONException;

/**
 * Sends the app's API requests and reports each reply, as the named DateResponse, to its
 * listener.
 */
public interface DateHttpClient {

    <T extends DateResponse> void sendRequest(String url, Map<String, Object> params, DateResponseListener<T> listener,
                                              Class<T> clazz) throws JSONException;

    <T extends DateResponse> void sendRequestGET(String url, Map<String, Object> params, DateResponseListener<T> listener,
                                                 Class<T> clazz) throws JSONException;

    /**
     * With raw set, the whole reply is the response data, without the code envelope.
     */
    <T extends DateResponse> void sendRequest(String url, Map<String, Object> params, DateResponseListener<T> listener,
                                              Class<T> clazz, boolean raw) throws JSONException;

    <T extends DateResponse> void upload(String url, Map<String, Object> params, File file, DateResponseListener<T> listener,
                                         Class<T> clz) throws JSONException;

    void stop();
}
