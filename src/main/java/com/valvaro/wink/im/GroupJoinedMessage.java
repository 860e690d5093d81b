/*
 * Message for a group join event, always created with message type GROUP_JOIN (7).
 */
package com.valvaro.wink.im;

public class GroupJoinedMessage extends BaseMessage {

    public GroupJoinedMessage(int senderId, long timeStamp, String imagePath, String content, int chatType) {
        super(senderId, timeStamp, imagePath, MessageTypes.GROUP_JOIN, content, chatType);

    }
    
}
