/*
 * Response for a call whose reply carries no data. The error hook returns true, success stores
 * nothing, and both the result and the error data are null.
 */
package com.valvaro.wink.response;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockUserResponse extends DateResponse {

    public BlockUserResponse(String url, Map params, String tag) throws JSONException {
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
