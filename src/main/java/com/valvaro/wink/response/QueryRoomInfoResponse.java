/*
 * Builds the list of group chat rooms from a reply that holds list_all and list_joined. Every room
 * in list_all is marked as a group chat. Each room whose id matches a room in list_joined is then
 * flagged as joined, and the marked list_all becomes the result.
 */
package com.valvaro.wink.response;

import com.valvaro.wink.util.JsonUtils;
import com.valvaro.wink.im.Chat;
import com.valvaro.wink.im.ChatGroup;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryRoomInfoResponse extends DateResponse<List<ChatGroup>> {

    private List<ChatGroup> list_all;

    public QueryRoomInfoResponse(String url, Map<String, Object> params, String tag) throws JSONException {
        super(url, params, tag);
    }

    @Override
    public List<ChatGroup> getResponseObject() {
        return list_all;
    }

    @Override
    protected boolean onResponseStateError(int errCode, JSONObject data) {
        return false;
    }

    @Override
    protected void onResponseStateSuccess(JSONObject response) {
        TempData tempData = JsonUtils.fromJson(response.toString(), TempData.class);
        // list_all is looped over without a null check, so the reply is expected to contain it.
        for (ChatGroup group : tempData.list_all) {
            group.setmChatType(Chat.GROUP_CHAT);
        }
        // The nested loops compare ids with equals. For 5 rooms and 2 joined rooms that is at most
        // 10 comparisons, and break stops at the first match because one match is enough.
        if (tempData.list_joined != null && tempData.list_joined.size() > 0) {
            for (ChatGroup group : tempData.list_all) {
                for (ChatGroup joined : tempData.list_joined) {
                    if (group.getId().equals(joined.getId())) {
                        group.setJoin(true);
                        break;
                    }
                }
            }
        }
        // Assigned only after marking is done, so the result stays null until a reply has been
        // parsed.
        list_all = tempData.list_all;
    }

    @Override
    Object getErrorData(JSONObject object, int errCode) {
        return null;
    }

    class TempData {
        public List<ChatGroup> list_all;
        public List<ChatGroup> list_joined;
    }
}
