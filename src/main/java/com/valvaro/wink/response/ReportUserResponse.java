/*
 * Response for a user report that reads nothing from the body: success is ignored, errors answer
 * true, and getResponseObject and getErrorData both return null, so no data comes back.
 */
package com.valvaro.wink.response;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportUserResponse extends DateResponse {


	public ReportUserResponse(String url, Map params, String taskTag) throws JSONException {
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
