/*
 * Returns the integer status field of a successful reply, boxed, as the result.
 */
package com.valvaro.wink.response;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LikeOrDeleteResponse extends DateResponse<Integer> {

    public LikeOrDeleteResponse(String url, Map<String, Object> params, String tag) throws JSONException {
        super(url, params, tag);
    }

    @Override
    public Integer getResponseObject() {
        return status;
    }

    /**
     * Starts at 0. It keeps that value if no success arrives, or if status is missing or cannot be
     * read as an int, because the JSONException is only printed.
     */
    private int status;

    @Override
    protected boolean onResponseStateError(int errCode, JSONObject data) {
        return true;
    }

    @Override
    protected void onResponseStateSuccess(JSONObject response) {
        try {
            status = response.getInt("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    Object getErrorData(JSONObject object, int errCode) {
        return null;
    }
}
