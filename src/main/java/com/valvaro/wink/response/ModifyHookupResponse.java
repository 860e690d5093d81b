/*
 * Response whose reply content is unused. The error hook returns true, success does nothing, and
 * the result and error data are both null.
 */
package com.valvaro.wink.response;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyHookupResponse extends DateResponse{

    public ModifyHookupResponse(String url, Map params, String tag) throws JSONException {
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
