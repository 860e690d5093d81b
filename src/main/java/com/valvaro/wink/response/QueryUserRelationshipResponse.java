/*
 * Turns a successful response into a list of nearby users by mapping the whole JSON body onto
 * TempClass and keeping its list field, which getResponseObject hands back; errors answer false
 * and carry no error data.
 */
package com.valvaro.wink.response;

import com.valvaro.wink.NearbyUser;
import com.valvaro.wink.util.JsonUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryUserRelationshipResponse extends DateResponse<List<NearbyUser>> {
	
	/**
	 * Null until onResponseStateSuccess has run.
	 */
	private List<NearbyUser> list;

	public QueryUserRelationshipResponse(String url,Map<String, Object> params,String taskTag) throws JSONException {
		super(url,params,taskTag);	
	}

	@Override
	protected boolean onResponseStateError(int code, JSONObject response) {
		return false;
	}

	@Override
	protected void onResponseStateSuccess(JSONObject response) {
		list=JsonUtils.fromJson(response.toString(), TempClass.class).list;
	}

	@Override
	public List<NearbyUser> getResponseObject() {
		return list;
	}
	
	class TempClass{
		public List<NearbyUser> list;
	}

	@Override
	Object getErrorData(JSONObject response, int code) {
		return null;
	}
}
