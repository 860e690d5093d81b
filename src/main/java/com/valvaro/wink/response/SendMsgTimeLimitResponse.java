/*
 * Reads the integer flag from a successful response and returns it boxed as the result; errors
 * answer true and carry no data.
 */
package com.valvaro.wink.response;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMsgTimeLimitResponse extends DateResponse<Integer> {
	/**
	 * Starts at 0 and keeps that value when flag is missing or not an int, because the
	 * JSONException is only printed.
	 */
	private int flag = 0;

	public SendMsgTimeLimitResponse(String url,Map<String, Object> params,String taskTag) throws JSONException {
		super(url,params,taskTag);
	}

	@Override
	protected boolean onResponseStateError(int code, JSONObject response) {
		return true;
	}

	@Override
	protected void onResponseStateSuccess(JSONObject response) {
		try {
			flag = response.getInt("flag");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Integer getResponseObject() {
		return flag;
	}

	@Override
	Object getErrorData(JSONObject response, int code) {
		return null;
	}
}
