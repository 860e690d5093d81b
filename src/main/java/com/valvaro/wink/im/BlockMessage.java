package com.valvaro.wink.im;

/**
 * Block event; the factory gives it empty content and result code 0.
 */
public class BlockMessage extends BaseMessage {

    public BlockMessage(int senderId, long timeStamp, String chatId, String content, int sentResultCode) {
        super(senderId, timeStamp, chatId, MessageTypes.BLOCK, content, sentResultCode);
    }
}
