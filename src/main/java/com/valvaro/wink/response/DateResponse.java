package com.valvaro.wink.response;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every API reply. The server answers {"code": 0 or an error code, "message": ...,
 * "data": {...}}; a subclass reads data in onResponseStateSuccess, or in onResponseStateError and
 * getErrorData for an error code.
 */
public abstract class DateResponse<T> {

    private final Map<String, Object> params;
    private int code;
    private String message;
    private boolean errorReported;
    private Object errorObject;

    public DateResponse(String url, Map<String, Object> params, String tag) throws JSONException {
        this.params = params;
    }

    /**
     * With raw set, the whole body is the data and counts as a success.
     */
    public void parse(JSONObject body, boolean raw) {
        code = raw ? 0 : body.optInt("code", -1);
        message = body.optString("message");
        JSONObject data = raw ? body : body.optJSONObject("data");
        if (data == null) {
            data = new JSONObject();
        }
        if (code == 0) {
            onResponseStateSuccess(data);
        } else {
            // The subclass decides whether its listener hears of the error code.
            errorReported = onResponseStateError(code, data);
            errorObject = getErrorData(data, code);
        }
    }

    public Map<String, Object> getRequestParams() {
        return params;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public boolean isErrorReported() {
        return errorReported;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getErrorObject() {
        return errorObject;
    }

    /**
     * Returns true when the listener is to get the error.
     */
    protected abstract boolean onResponseStateError(int errCode, JSONObject data);

    protected abstract void onResponseStateSuccess(JSONObject response);

    public abstract T getResponseObject();

    abstract Object getErrorData(JSONObject object, int errCode);
}
