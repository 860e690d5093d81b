/*
 * Typed to return a User, yet getResponseObject returns null and the success hook reads nothing,
 * so callers get no user from it. The error hook returns false and no error data is produced.
 */
package com.valvaro.wink.response;

import com.valvaro.wink.User;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuerySingleChatResponse extends DateResponse<User> {

    public QuerySingleChatResponse(String url, Map<String, Object> params, String tag) throws JSONException {
        super(url, params, tag);
    }

    @Override
    public User getResponseObject() {
        return null;
    }

    @Override
    protected boolean onResponseStateError(int errCode, JSONObject data) {
        return false;
    }

    @Override
    protected void onResponseStateSuccess(JSONObject response) {

    }

    @Override
    Object getErrorData(JSONObject object, int errCode) {
        return null;
    }

}
