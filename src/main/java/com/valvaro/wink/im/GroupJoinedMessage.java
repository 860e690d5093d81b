package com.valvaro.wink.im;

public class GroupJoinedMessage extends BaseMessage {

    public GroupJoinedMessage(int senderId, long timeStamp, String chatId, String content, int sentResultCode) {
        super(senderId, timeStamp, chatId, MessageTypes.GROUP_JOIN, content, sentResultCode);

    }
    
}
