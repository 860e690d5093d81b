/*
 * Reads the server time from the systime key of a successful response and returns it boxed as a
 * Long; errors answer false and give no error data.
 */
package com.valvaro.wink.response;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerTimeResponse extends DateResponse<Long> {

	/**
	 * Stays 0 when systime is absent or not a number, since the JSONException is only printed, so
	 * a failed read looks the same as time zero.
	 */
	private long serverTime;

	public ServerTimeResponse(String url,Map<String, Object> params,String taskTag) throws JSONException {
		super(url,params,taskTag);
	}

	@Override
	protected boolean onResponseStateError(int code, JSONObject response) {
		return false;
	}

	@Override
	protected void onResponseStateSuccess(JSONObject response) {
		try {
			serverTime = response.getLong("systime");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Long getResponseObject() {
		return serverTime;
	}

	@Override
	public Object getErrorData(JSONObject response,int code) {
		return null;
	}

}
