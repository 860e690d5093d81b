package com.valvaro.wink.im;

import com.google.gson.JsonSyntaxException;
import com.valvaro.wink.util.JsonUtils;
import com.valvaro.wink.util.TextCodec;

import java.util.HashMap;
import java.util.Map;

public class MessageFactory {

    /**
     * Divides the PubNub timetoken, which is in 100ns units, by 10000 to get milliseconds. For
     * example, 15000000000000000 becomes 1500000000000.
     */
    public static BaseMessage fromJsonWithTimestamp(String messageJson, long timestamp) throws JsonSyntaxException {
        BaseMessage message = fromJson(messageJson);
        message.setTimeStamp(timestamp / 10000L);
        return message;
    }

    /**
     * Throws JsonSyntaxException on malformed JSON.
     */
    public static BaseMessage fromJson(String messageJson) throws JsonSyntaxException {
        return JsonUtils.fromJson(messageJson, BaseMessage.class);
    }

    /**
     * Result code 2 marks a received message, so its text is decoded; other codes keep the text as
     * given.
     */
    public static TextMessage createTextMessage(int senderId, String chatId, String messageContent, int sendResultCode, long timeStamp) {
        // received text is decoded before use
        if (sendResultCode == 2) {
            messageContent = TextCodec.decode(messageContent);
        }
        
        return new TextMessage(senderId, timeStamp, chatId, messageContent, sendResultCode);
    }
    
    public static ImageMessage createImageMessage(int senderId, String chatId, String ImageUrl, int sendResultCode, long timeStamp) {

        return new ImageMessage(senderId, timeStamp, chatId, ImageUrl, sendResultCode);
    }

    /**
     * Group join messages are always created with result code 2.
     */
    public static GroupJoinedMessage createGroupJoinedMessage(int senderId, long timeStamp, String chatId, String messageContent) {

        return new GroupJoinedMessage(senderId, timeStamp, chatId, messageContent, 2);
    }

    public static LocationMessage createLocationMessage(int senderId, String chatId, double longitude, double latitude, int sendResultCode, long timeStamp) {
        return new LocationMessage(senderId, timeStamp, chatId, longitude, latitude, sendResultCode);
    }

    public static LikeMessage createLikeMessage(int senderId, String chatId, int sendResultCode, long timeStamp) {

        return new LikeMessage(senderId, timeStamp, chatId, "", sendResultCode);
    }

    public static MatchMessage createMatchMessage(int senderId, String chatId, long timeStamp) {

        return new MatchMessage(senderId, timeStamp, chatId, "", 0);
    }

    public static UnmatchMessage createUnmatchMessage(int senderId, String chatId, long timeStamp) {

        return new UnmatchMessage(senderId, timeStamp, chatId, "", 0);
    }

    public static BlockMessage createBlockMessage(int senderId, String chatId, long timeStamp) {

        return new BlockMessage(senderId, timeStamp, chatId, "", 0);
    }

    public static VipChatMessage createVipChatMessage(int senderId, String chatId, double timeStamp) {

        return new VipChatMessage(senderId, timeStamp, chatId);
    }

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
     * Builds {"aps":{"badge":1,"sound":"default","alert":{"loc-key":key}},"messageType":-1}. The
     * "aps" key makes receivers and history loaders skip it.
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
