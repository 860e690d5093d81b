/*
 * Collects the large and small picture addresses from a successful reply into a map keyed url_big
 * and url_small.
 */
package com.valvaro.wink.response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPicResponse extends DateResponse<Map<String, String>> {

    private Map<String, String> datas;

    public ModifyPicResponse(String url, Map<String, Object> params, String tag) throws JSONException {
        super(url, params, tag);
    }

    @Override
    public Map<String, String> getResponseObject() {
        return datas;
    }

    @Override
    protected boolean onResponseStateError(int errCode, JSONObject data) {
        return true;
    }

    @Override
    protected void onResponseStateSuccess(JSONObject response) {
        try {
            // The map is created before either field is read, and both reads happen before any
            // put. A missing key therefore leaves an empty map rather than null or a half-filled
            // one. Before any success the result is null.
            datas = new HashMap<>();
            String urlBig = response.getString("url_big");
            String urlSmall = response.getString("url_small");
            datas.put("url_big",urlBig);
            datas.put("url_small",urlSmall);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object getErrorData(JSONObject object, int errCode) {
        return null;
    }
}
