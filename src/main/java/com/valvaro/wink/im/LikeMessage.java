/*
 * Like event message of type LIKE (0); the factory gives it empty content.
 */
package com.valvaro.wink.im;

public class LikeMessage extends BaseMessage {

    public LikeMessage(int senderId, long timeStamp, String imagePath, String content, int chatType) {
        super(senderId, timeStamp, imagePath, MessageTypes.LIKE, content, chatType);
    }
}
