/*
 * Match event message of type MATCH (1); the factory gives it empty content and chat type 0.
 */
package com.valvaro.wink.im;

public class MatchMessage extends BaseMessage {

    public MatchMessage(int senderId, long timeStamp, String imagePath, String content, int chatType) {
        super(senderId, timeStamp, imagePath, MessageTypes.MATCH, content, chatType);
    }
}
