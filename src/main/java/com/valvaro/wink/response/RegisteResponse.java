/*
 * Builds the registered CurrentUser from a successful response, combining the id, token and two
 * picture URLs sent by the server with the gender and target values from the request params. If
 * any JSON key is missing, the exception is only printed and getResponseObject returns null.
 */
package com.valvaro.wink.response;

import com.valvaro.wink.CurrentUser;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisteResponse extends DateResponse<CurrentUser> {

	private static final String REQUEST_PARAM_KEY_GENDER = "gender";
	
	private static final String RESPONSE_KEY_USER_TOKEN = "usertoken";
	private static final String RESPONSE_KEY_USER_ID = "userid";
	private CurrentUser mUser;

	public RegisteResponse(String url,Map<String, Object> params,String taskTag) throws JSONException {
		super(url,params,taskTag);
	}

	@Override
	protected boolean onResponseStateError(int code, JSONObject response) {
		return true;
	}

	@Override
	protected void onResponseStateSuccess(JSONObject response) {
		try {
			int userId = response.getInt(RESPONSE_KEY_USER_ID);
			String userToken = response.getString(RESPONSE_KEY_USER_TOKEN);
			// Gender and target are unboxed from Integer, so they must have been put in the
			// request map as Integer values; a missing key would unbox null and throw
			// NullPointerException.
			int gender = (Integer) getRequestParams().get(REQUEST_PARAM_KEY_GENDER);
			int target = (Integer) getRequestParams().get("target");
			String url_small=response.getString("url_small");
			String url_big=response.getString("url_big");
			mUser = new CurrentUser(userId, gender,url_small,url_big, target,
					userToken,0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public CurrentUser getResponseObject() {
		return mUser;
	}

	@Override
	public Object getErrorData(JSONObject response, int code) {
		return null;
	}
}
