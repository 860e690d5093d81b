package com.valvaro.wink.im;

public class LikeMessage extends BaseMessage {

    public LikeMessage(int senderId, long timeStamp, String chatId, String content, int sendResultCode) {
        super(senderId, timeStamp, chatId, MessageTypes.LIKE, content, sendResultCode);
    }
}
