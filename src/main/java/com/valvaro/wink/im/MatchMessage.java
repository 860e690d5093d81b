package com.valvaro.wink.im;

public class MatchMessage extends BaseMessage {

    public MatchMessage(int senderId, long timeStamp, String chatId, String content, int sentResultCode) {
        super(senderId, timeStamp, chatId, MessageTypes.MATCH, content, sentResultCode);
    }
}
