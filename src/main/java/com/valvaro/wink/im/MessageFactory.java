/*
 * Builds message objects, either by parsing JSON into BaseMessage through JsonUtils or by wrapping
 * arguments in the matching message subclass. It also builds push payload maps. Each typed create
 * method fixes the message type through its subclass. Like, match, unmatch and block messages get
 * empty content, and match, unmatch and block also get chat type 0. A payload map nests an aps map
 * holding badge, sound and a localized alert key, and carries messageType MESSAGE_TYPE_APS (-1).
 */
package com.valvaro.wink.im;

import com.google.gson.JsonSyntaxException;
import com.valvaro.wink.util.JsonUtils;
import com.valvaro.wink.util.TextCodec;

import java.util.HashMap;
import java.util.Map;

public class MessageFactory {

    public static BaseMessage fromJsonWithTimestamp(String messageJson, long timestamp) throws JsonSyntaxException {
        BaseMessage message = fromJson(messageJson);
        // Divides a PubNub timetoken, counted in units of 100 nanoseconds, into milliseconds. For
        // example, 15000000000000000 becomes 1500000000000.
        message.setTimeStamp(timestamp / 10000L);
        return message;
    }

    public static BaseMessage fromJson(String messageJson) throws JsonSyntaxException {
        return JsonUtils.fromJson(messageJson, BaseMessage.class);
    }

    /**
     * Group chat text (chat type 2) is decoded; other chat types keep the text as given.
     */
    public static TextMessage createTextMessage(int senderId, String imagePath, String messageContent, int chatType, long timeStamp) {
        // group chat text is decoded before use
        if (chatType == Chat.GROUP_CHAT) {
            messageContent = TextCodec.decode(messageContent);
        }
        
        return new TextMessage(senderId, timeStamp, imagePath, messageContent, chatType);
    }
    
    public static ImageMessage createImageMessage(int senderId, String imagePath, String imageUrl, int chatType, long timeStamp) {

        // The image URL is carried in the content slot.
        return new ImageMessage(senderId, timeStamp, imagePath, imageUrl, chatType);
    }

    /**
     * Group join messages are always created with chat type 2.
     */
    public static GroupJoinedMessage createGroupJoinedMessage(int senderId, long timeStamp, String imagePath, String messageContent) {

        return new GroupJoinedMessage(senderId, timeStamp, imagePath, messageContent, Chat.GROUP_CHAT);
    }

    public static LocationMessage createLocationMessage(int senderId, String imagePath, double longitude, double latitude, int chatType, long timeStamp) {
        return new LocationMessage(senderId, timeStamp, imagePath, longitude, latitude, chatType);
    }

    public static LikeMessage createLikeMessage(int senderId, String imagePath, int chatType, long timeStamp) {

        // Like messages carry empty content.
        return new LikeMessage(senderId, timeStamp, imagePath, "", chatType);
    }

    public static MatchMessage createMatchMessage(int senderId, String imagePath, long timeStamp) {

        return new MatchMessage(senderId, timeStamp, imagePath, "", 0);
    }

    public static UnmatchMessage createUnmatchMessage(int senderId, String imagePath, long timeStamp) {

        return new UnmatchMessage(senderId, timeStamp, imagePath, "", 0);
    }

    public static BlockMessage createBlockMessage(int senderId, String imagePath, long timeStamp) {

        return new BlockMessage(senderId, timeStamp, imagePath, "", 0);
    }

    public static VipChatMessage createVipChatMessage(int senderId, String imagePath, double timeStamp) {

        // The timestamp stays a double here, whereas every other create method takes a long.
        return new VipChatMessage(senderId, timeStamp, imagePath);
    }

    /**
     * The three payload shortcuts differ only in the alert key they pass to buildPushPayload.
     */
    public static Map<String,Object> newLikePushPayload(){
        return buildPushPayload("IM_NEW_LIKE");
    }

    public static Map<String,Object> manLikePushPayload(){
        return buildPushPayload("IM_MAN_LIKE");
    }

    public static Map<String,Object> newMessagePushPayload(){
        return buildPushPayload("IM_NEW_MESSAGE");
    }

    /**
     * For example, "IM_NEW_LIKE" gives {aps: {badge: 1, sound: "default", alert: {loc-key:
     * "IM_NEW_LIKE"}}, messageType: -1}. Each call builds new maps, so a caller can add entries
     * without affecting other payloads.
     */
    public static Map<String,Object> buildPushPayload(String loc_key){
        Map<String,Object> payLoad = new HashMap<>();
        Map<String,Object> aps = new HashMap<>();
        Map<String,Object> alert = new HashMap<>();
        alert.put("loc-key",loc_key);
        aps.put("badge",1);
        aps.put("sound","default");
        aps.put("alert",alert);
        payLoad.put("aps",aps);
        payLoad.put("messageType",MessageTypes.MESSAGE_TYPE_APS);
        return payLoad;
    }
}
