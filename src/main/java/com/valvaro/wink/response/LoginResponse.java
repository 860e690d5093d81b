/*
 * Turns a login reply into a CurrentUser. On success every field is read with a strict getter, so
 * a single absent key stops the build and leaves the result null. For error code 10010,
 * getErrorData builds a fuller CurrentUser from the same fields plus b_time and e_time, with true
 * as the last argument. Every other error code yields null.
 */
package com.valvaro.wink.response;

import com.valvaro.wink.CurrentUser;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse extends DateResponse<CurrentUser> {

    private CurrentUser mUser;

    public LoginResponse(String url, Map<String, Object> params, String tag) throws JSONException {
        super(url, params, tag);
    }

    @Override
    protected boolean onResponseStateError(int errCode, JSONObject data) {
        return true;
    }

    /**
     * All seven fields are read before the constructor runs, so mUser is either set in full or
     * left unchanged.
     */
    @Override
    protected void onResponseStateSuccess(JSONObject response) {
        try {
            int uid = response.getInt("userid");
            String token = response.getString("usertoken");
            int gender = response.getInt("gender");
            int isFee = response.getInt("isfee");
            int target = response.getInt("target");
            String icon = response.getString("url_small");
            String icon_big = response.getString("url_big");
            mUser = new CurrentUser(uid, gender, icon, icon_big, target, token, isFee);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public CurrentUser getResponseObject() {
        return mUser;
    }

    /**
     * Reads from the error payload, not from mUser. A missing key in the 10010 branch is printed,
     * and control then reaches the break and returns null.
     */
    @Override
    public Object getErrorData(JSONObject object, int errCode) {
        switch (errCode) {
            case 10010:
                try {
                    int uid = object.getInt("userid");
                    String token = object.getString("usertoken");
                    int gender = object.getInt("gender");
                    int isFee = object.getInt("isfee");
                    int target = object.getInt("target");
                    String icon = object.getString("url_small");
                    String icon_big = object.getString("url_big");
                    long bTime = object.getLong("b_time");
                    long eTime = object.getLong("e_time");
                    return new CurrentUser(uid, gender, icon, icon_big, target, token, isFee, bTime, eTime, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        return null;
    }
}
