package com.valvaro.wink.im;

/**
 * Reuses the MATCH type with empty content and chat type 1. The double timestamp is passed
 * through unchanged.
 */
public class VipChatMessage extends BaseMessage {
    public VipChatMessage(int senderId, double timeStamp, String imagePath) {
        super(senderId, timeStamp, imagePath, MessageTypes.MATCH, "", Chat.VIP_CHAT);
    }
}
