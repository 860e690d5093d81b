package com.valvaro.wink.im;

/**
 * Block event; the factory gives it empty content and chat type 0.
 */
public class BlockMessage extends BaseMessage {

    public BlockMessage(int senderId, long timeStamp, String imagePath, String content, int chatType) {
        super(senderId, timeStamp, imagePath, MessageTypes.BLOCK, content, chatType);
    }
}
