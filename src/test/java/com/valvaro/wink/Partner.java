package com.valvaro.wink;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A seeded user's app talking straight to the stub server: the requests and PubNub messages its code sends when
 * it likes, matches or writes to another user, and what it reads from a channel's history.
 */
public final class Partner {

    public final int id;

    public Partner(int id) {
        this.id = id;
    }

    /** Likes the user: the server records it and the like message goes to the user's channel. */
    public void like(int user) throws IOException {
        Device.http("/DatingWeb/likeaction/likeUser_v2.do", form("userid1", id, "usertoken1", "seed-" + id, "userid2", user, "status", 0));
        send(user, 0, "", 0);
    }

    /** After the mutual like: opens the match chat and tells the user. */
    public void match(int user) throws IOException {
        Device.http("/DatingWeb/im/initiateChat_v2.do", form("userid", id, "usertoken", "seed-" + id, "userid2", user, "channel", 1));
        send(user, 1, "", 0);
    }

    /** A VIP opening a chat: the server opens it and the greeting goes to the user. */
    public void vipChat(int user) throws IOException {
        Device.http("/DatingWeb/im/initiateChat_v2.do", form("userid", id, "usertoken", "seed-" + id, "userid2", user, "channel", 2));
        send(user, 1, "", 1);
    }

    /** Publishes a message of the type on the user's channel. */
    public void send(int user, int type, String content, int chatType) throws IOException {
        publish("wink_" + user, type, content, chatType);
    }

    /** Turns the room over to join it, as the partner's app does. */
    public void join(int room) throws IOException {
        Device.http("/DatingWeb/im/turnoverRoom_v2.do", form("userid", id, "usertoken", "seed-" + id, "roomid", room, "type", 1));
    }

    /** Publishes a message of the type on a channel, as BaseMessage's JSON, with the sender in the meta. */
    public void publish(String channel, int type, String content, int chatType) throws IOException {
        Map<String, Object> message = form("userId", id, "timeStamp", System.currentTimeMillis(), "imagePath", picture(),
                "messageType", type, "messageContent", content, "chatType", chatType, "sendStatus", 0);
        Device.http("/publish/YOUR_PUBNUB_PUBLISH_KEY/YOUR_PUBNUB_SUBSCRIBE_KEY/0/" + channel + "/0/" + encode(new Gson().toJson(message))
                + "?store=1&uuid=" + id + "&meta=" + encode("{\"userId\":\"" + id + "\"}"), null);
    }

    /** The partner's small picture, as its login answers it. */
    public String picture() throws IOException {
        String login = Device.http("/DatingWeb/user/userLogin_v2.do", form("userid", id, "usertoken", "seed-" + id));
        return JsonParser.parseString(login).getAsJsonObject().getAsJsonObject("data").get("url_small").getAsString();
    }

    /** The messages stored on the partner's channel (what others sent it), oldest first. */
    public JsonArray received() {
        return history("wink_" + id);
    }

    /** The messages stored on a channel, oldest first, as any app reads them. */
    static JsonArray history(String channel) {
        try {
            return JsonParser.parseString(Device.http("/v2/history/sub-key/YOUR_PUBNUB_SUBSCRIBE_KEY/channel/" + channel, null))
                    .getAsJsonArray().get(0).getAsJsonArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Map<String, Object> form(Object... keysAndValues) {
        Map<String, Object> form = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return form;
    }

    private static String encode(String text) throws IOException {
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
    }
}
