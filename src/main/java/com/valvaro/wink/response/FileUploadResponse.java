/*
 * Reads the address of the uploaded file from the url_big field of a successful reply and returns
 * it as the result.
 */
package com.valvaro.wink.response;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadResponse extends DateResponse<String> {

    private String mUrl;

    public FileUploadResponse(String url, Map<String, Object> params, String tag) throws JSONException {
        super(url, params, tag);
    }

    @Override
    public String getResponseObject() {
        return mUrl;
    }

    @Override
    protected boolean onResponseStateError(int errCode, JSONObject data) {
        return true;
    }

    /**
     * If url_big cannot be read, the exception is only printed and mUrl keeps its old value. The
     * result is then null unless an earlier success already set it.
     */
    @Override
    protected void onResponseStateSuccess(JSONObject response) {
        try {
            mUrl = response.getString("url_big");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object getErrorData(JSONObject object, int errCode) {
        return null;
    }
}
