/*
 * Decides whether a one-time purchase was verified: a success body with a numeric code other than
 * -1 counts as not verified; otherwise the boolean result key decides.
 */
package com.valvaro.wink.response;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyOncePurchaseResponse extends DateResponse<Boolean> {
	
	private boolean mVerifyComplete = false;
	
	public VerifyOncePurchaseResponse(String url,Map<String, Object> params,String taskTag) throws JSONException {
		super(url,params,taskTag);
	}

	@Override
	protected boolean onResponseStateError(int code, JSONObject response) {
		return true;
	}

	@Override
	protected void onResponseStateSuccess(JSONObject response) {
		// optInt gives -1 when code is absent or not numeric, so {"result":true} yields true while
		// {"code":0,"result":true} yields false.
		if(response.optInt("code", -1) == -1){
			try {
				mVerifyComplete = response.getBoolean("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}else{
			mVerifyComplete = false;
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
