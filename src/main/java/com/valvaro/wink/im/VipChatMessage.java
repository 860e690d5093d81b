package com.valvaro.wink.im;

/**
 * Reuses the MATCH type with empty content and result code 1. The double timestamp is passed
 * through unchanged.
 */
public class VipChatMessage extends BaseMessage {
    public VipChatMessage(int senderId, double timeStamp, String chatId) {
        super(senderId, timeStamp, chatId, MessageTypes.MATCH, "", 1);
    }
}
