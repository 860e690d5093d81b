package com.valvaro.wink.im;

/**
 * Text message of type TEXT (4); for group chats the factory has already decoded the text.
 */
public class TextMessage extends BaseMessage {
    public TextMessage(int senderId, long timeStamp, String imagePath, String content, int chatType) {
        super(senderId, timeStamp, imagePath, MessageTypes.TEXT, content, chatType);
    }
}
