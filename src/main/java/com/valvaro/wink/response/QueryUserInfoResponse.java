/*
 * Maps the whole successful reply onto a QueryUserInfoBean through JsonUtils and returns it. The
 * error hook returns false and getErrorData yields null.
 */
package com.valvaro.wink.response;

import com.valvaro.wink.bean.QueryUserInfoBean;
import com.valvaro.wink.util.JsonUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryUserInfoResponse extends DateResponse<QueryUserInfoBean> {

    /**
     * Null until onResponseStateSuccess runs, so reading the result before a successful reply
     * gives null.
     */
    private QueryUserInfoBean queryUserInfoBean;

    public QueryUserInfoResponse(String url, Map<String, Object> params, String tag) throws JSONException {
        super(url, params, tag);
    }

    @Override
    public QueryUserInfoBean getResponseObject() {
        return queryUserInfoBean;
    }

    @Override
    protected boolean onResponseStateError(int errCode, JSONObject data) {
        return false;
    }

    @Override
    protected void onResponseStateSuccess(JSONObject response) {
        queryUserInfoBean = JsonUtils.fromJson(response.toString(), QueryUserInfoBean.class);
    }

    @Override
    Object getErrorData(JSONObject object, int errCode) {
        return null;
    }
}
