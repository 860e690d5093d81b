/*
 * Maps the whole successful reply onto a PopularUsersBean through JsonUtils and returns that bean
 * as the result. The error hook returns false and no error data is produced.
 */
package com.valvaro.wink.response;

import com.valvaro.wink.bean.PopularUsersBean;
import com.valvaro.wink.util.JsonUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PopularUserResponse extends DateResponse<PopularUsersBean> {

    private PopularUsersBean popularUsersBean;

    public PopularUserResponse(String url, Map<String, Object> params, String tag) throws JSONException {
        super(url, params, tag);
    }

    @Override
    public PopularUsersBean getResponseObject() {
        return popularUsersBean;
    }

    @Override
    protected boolean onResponseStateError(int errCode, JSONObject data) {
        return false;
    }

    @Override
    protected void onResponseStateSuccess(JSONObject response) {
        // The reply is turned back into a string because JsonUtils.fromJson is given text here,
        // not a JSONObject.
        popularUsersBean = JsonUtils.fromJson(response.toString(), PopularUsersBean.class);
    }

    @Override
    Object getErrorData(JSONObject object, int errCode) {
        return null;
    }
}
