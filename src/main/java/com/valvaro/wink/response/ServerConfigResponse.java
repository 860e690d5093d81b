/*
 * Parses a successful response into a SystemConfigure that getResponseObject hands back. The body
 * is re-serialized to a string and mapped by JsonUtils onto Temp, whose single field carries the
 * configuration under the name SystemConfigure; errors answer true and give no error data.
 */
package com.valvaro.wink.response;

import com.valvaro.wink.bean.SystemConfigure;
import com.valvaro.wink.util.JsonUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfigResponse extends DateResponse<SystemConfigure> {

	/**
	 * Null until a success response has been handled.
	 */
	private SystemConfigure systemConfigure;

	public ServerConfigResponse(String url,Map<String, Object> params,String taskTag) throws JSONException {
		super(url,params,taskTag);
	}

	@Override
	protected boolean onResponseStateError(int code, JSONObject response) {
		return true;
	}

	@Override
	protected void onResponseStateSuccess(JSONObject response) {
		Temp temp=JsonUtils.fromJson(response.toString(),Temp.class);
		systemConfigure = temp.SystemConfigure;
	}
	
	@Override
	public SystemConfigure getResponseObject() {
		return systemConfigure;
	}
	class Temp{
		public SystemConfigure SystemConfigure;
	}

	@Override
	Object getErrorData(JSONObject response,int code) {
		return null;
	}

}
