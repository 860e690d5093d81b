package com.valvaro.wink.im;

public class UnmatchMessage extends BaseMessage {

    public UnmatchMessage(int senderId, long timeStamp, String chatId, String content, int sentResultCode) {
        super(senderId, timeStamp, chatId, MessageTypes.UNMATCH, content, sentResultCode);
    }
}
