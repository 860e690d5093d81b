/*
 * Response for a picture report that reads nothing from the body: success is ignored, errors
 * answer false, and both getResponseObject and getErrorData return null, so the result carries no
 * data.
 */
package com.valvaro.wink.response;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportPicResponse extends DateResponse {
	
	public ReportPicResponse(String url,Map<String, Object> params,String taskTag) throws JSONException {
		super(url,params,taskTag);
	}

	@Override
	protected boolean onResponseStateError(int code, JSONObject response) {
		return false;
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
