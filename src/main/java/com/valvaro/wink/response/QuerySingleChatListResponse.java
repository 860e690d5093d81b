/*
 * Parses a successful reply into a list of NearbyUser by mapping the JSON onto TempClass with
 * JsonUtils and keeping its list field. It reads the same shape as NearbyResponse, but its error
 * hook returns true.
 */
package com.valvaro.wink.response;

import com.valvaro.wink.NearbyUser;
import com.valvaro.wink.util.JsonUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuerySingleChatListResponse extends DateResponse<List<NearbyUser>> {

    private List<NearbyUser> list;

    public QuerySingleChatListResponse(String url, Map<String, Object> params, String tag) throws JSONException {
        super(url, params, tag);
    }

    @Override
    public List<NearbyUser> getResponseObject() {
        return list;
    }

    @Override
    protected boolean onResponseStateError(int errCode, JSONObject data) {
        return true;
    }

    @Override
    protected void onResponseStateSuccess(JSONObject response) {
        TempClass tempClass = JsonUtils.fromJson(response.toString(), TempClass.class);
        list = tempClass.list;
    }

    @Override
    Object getErrorData(JSONObject object, int errCode) {
        return null;
    }

    /**
     * The field name list has to match the reply's key for JsonUtils to fill it.
     */
    class TempClass {
        public List<NearbyUser> list;
    }

}
