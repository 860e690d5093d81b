package com.valvaro.wink.im;

public class TextMessage extends BaseMessage {
    public TextMessage(int senderId, long timeStamp, String chatId, String content, int sentResultCode) {
        super(senderId, timeStamp, chatId, MessageTypes.TEXT, content, sentResultCode);
    }
}
