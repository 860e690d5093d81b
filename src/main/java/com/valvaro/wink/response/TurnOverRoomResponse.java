/*
 * Response for turning over a room that reads nothing from the body: success is ignored, errors
 * answer true, and getResponseObject and getErrorData both return null.
 */
package com.valvaro.wink.response;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TurnOverRoomResponse extends DateResponse {
	public TurnOverRoomResponse(String url, Map params, String taskTag) throws JSONException {
		super(url, params, taskTag);
	}

	@Override
	protected boolean onResponseStateError(int code, JSONObject response) {
		return true;
	}

	@Override
	protected void onResponseStateSuccess(JSONObject response) {
	}

	@Override
	public Object getResponseObject() {
		return null;
	}

	@Override
	Object getErrorData(JSONObject response, int code) {
		return null;
	}
}
