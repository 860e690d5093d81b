/*
 * Response for a call whose reply is not read. The error hook returns true, the success hook does
 * nothing, and getResponseObject and getErrorData both return null.
 */
package com.valvaro.wink.response;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CancleMatchingResponse extends DateResponse {

    public CancleMatchingResponse(String url, Map params, String tag) throws JSONException {
        super(url, params, tag);
    }

    @Override
    public Object getResponseObject() {
        return null;
    }

    @Override
    protected boolean onResponseStateError(int errCode, JSONObject data) {
        return true;
    }

    @Override
    protected void onResponseStateSuccess(JSONObject response) {

    }

    @Override
    Object getErrorData(JSONObject object, int errCode) {
        return null;
    }
}
