/*
 * Reports whether a purchase was verified by reading the boolean result key of a successful
 * response; errors answer true and return no error data.
 */
package com.valvaro.wink.response;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPurchaseResponse extends DateResponse<Boolean> {
	
	/**
	 * Stays false when result is missing or not a boolean, since the JSONException is only
	 * printed.
	 */
	private boolean mVerifyComplete = false;
	
	public VerifyPurchaseResponse(String url,Map<String, Object> params,String taskTag) throws JSONException {
		super(url,params,taskTag);
	}

	@Override
	protected boolean onResponseStateError(int code, JSONObject response) {
		return true;
	}

	@Override
	protected void onResponseStateSuccess(JSONObject response) {
		try {
			mVerifyComplete = response.getBoolean("result");
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}

	@Override
	public Boolean getResponseObject() {
		return mVerifyComplete;
	}


	@Override
	Object getErrorData(JSONObject response, int code) {
		return null;
	}
}
