/*
 * Parses a successful reply into a list of NearbyUser. JsonUtils maps the whole JSON onto the
 * inner TempData holder, and its list field is kept as the result. The error hook returns false
 * and no error data is produced.
 */
package com.valvaro.wink.response;

import com.valvaro.wink.NearbyUser;
import com.valvaro.wink.util.JsonUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NearbyResponse extends DateResponse<List<NearbyUser>> {

    private List<NearbyUser> nearbyUserList;

    public NearbyResponse(String url, Map<String, Object> params, String tag) throws JSONException {
        super(url, params, tag);
    }

    @Override
    protected boolean onResponseStateError(int errCode, JSONObject data) {
        return false;
    }

    @Override
    protected void onResponseStateSuccess(JSONObject response) {
        TempData tempData = JsonUtils.fromJson(response.toString(), TempData.class);
        nearbyUserList = tempData.list;
    }

    @Override
    public List<NearbyUser> getResponseObject() {
        return nearbyUserList;
    }

    @Override
    Object getErrorData(JSONObject object, int errCode) {
        return null;
    }

    /**
     * Target type for the JsonUtils mapping. The field name list has to match the reply's key for
     * the list to be filled.
     */
    class TempData {
        public List<NearbyUser> list;
    }

}
