package com.valvaro.wink.im;

/**
 * Unmatch event message of type UNMATCH (3); the factory gives it empty content and chat type 0.
 */
public class UnmatchMessage extends BaseMessage {

    public UnmatchMessage(int senderId, long timeStamp, String imagePath, String content, int chatType) {
        super(senderId, timeStamp, imagePath, MessageTypes.UNMATCH, content, chatType);
    }
}
