package com.valvaro.wink.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.valvaro.wink.response.DateResponse;
import com.valvaro.wink.response.DateResponseListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request for the app's API: it posts the params as a form (or puts them in the query for
 * GET), builds the named DateResponse from the reply and calls the listener.
 */
public class DateRequest<T extends DateResponse> extends Request<T> {

    /**
     * When the system property wink.server holds a host:port, the API goes there, without TLS,
     * instead of the code's own host.
     */
    static String resolveUrl(String url) {
        String server = System.getProperty("wink.server");
        return server == null ? url : url.replace("https://api.example/", "http://" + server + "/");
    }

    protected final Map<String, Object> params;
    private final DateResponseListener<T> listener;
    private final Class<T> clazz;
    private final boolean raw;

    public DateRequest(String url, Map<String, Object> params, DateResponseListener<T> listener, Class<T> clazz) {
        this(Method.POST, url, params, listener, clazz, false);
    }

    public DateRequest(int method, String url, Map<String, Object> params, DateResponseListener<T> listener, Class<T> clazz) {
        this(method, url, params, listener, clazz, false);
    }

    public DateRequest(String url, Map<String, Object> params, DateResponseListener<T> listener, Class<T> clazz, boolean raw) {
        this(Method.POST, url, params, listener, clazz, raw);
    }

    private DateRequest(int method, String url, Map<String, Object> params, DateResponseListener<T> listener, Class<T> clazz, boolean raw) {
        super(method, resolveUrl(method == Method.GET ? url + (url.contains("?") ? "&" : "?") + encodeQuery(params) : url), null);
        this.params = params;
        this.listener = listener;
        this.clazz = clazz;
        this.raw = raw;
        setShouldCache(false);
    }

    public static String encodeParms(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encodeQuery(Map<String, Object> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encodeParms(entry.getKey())).append('=').append(encodeParms(String.valueOf(entry.getValue())));
        }
        return query.toString();
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> form = new HashMap<String, String>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                form.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return form;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            T dateResponse = clazz.getConstructor(String.class, Map.class, String.class)
                    .newInstance(getUrl(), params, clazz.getSimpleName());
            JSONObject body = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
            dateResponse.parse(body, raw);
            return Response.success(dateResponse, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException | ReflectiveOperationException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (response.isSuccess()) {
            listener.onComplete(response);
        } else if (response.isErrorReported()) {
            listener.deliverError(new DateError(response.getCode(), response.getMessage(), response.getErrorObject()));
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        listener.deliverError(new DateError(-1, String.valueOf(error), null));
    }
}
