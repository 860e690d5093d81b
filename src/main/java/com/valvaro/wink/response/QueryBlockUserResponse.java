/*
 * Reads an integer flag from a successful reply and returns it boxed as the result.
 */
package com.valvaro.wink.response;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryBlockUserResponse extends DateResponse<Integer> {

    private int flag;

    public QueryBlockUserResponse(String url, Map<String, Object> params, String tag) throws JSONException {
        super(url, params, tag);
    }

    @Override
    public Integer getResponseObject() {
        return flag;
    }

    @Override
    protected boolean onResponseStateError(int errCode, JSONObject data) {
        return false;
    }

    @Override
    protected void onResponseStateSuccess(JSONObject response) {
        // optInt gives 0 when flag is absent or not numeric, so callers cannot tell a missing key
        // from a flag of 0. The field is also 0 before any success.
        flag = response.optInt("flag");
    }

    @Override
    Object getErrorData(JSONObject object, int errCode) {
        return null;
    }
}
