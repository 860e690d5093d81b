package com.valvaro.wink.im;

import java.io.Serializable;

/**
 * The wire message. PubNub writes it as JSON from its getters and MessageFactory reads it back
 * with gson into these fields, so the field names are the JSON keys.
 */
public class BaseMessage implements Serializable {
    private int userId;
    private long timeStamp;
    private String imagePath;
    private int messageType;
    private String messageContent;
    private int chatType;
    /**
     * 0 sent, 1 sending, 2 failed.
     */
    private int sendStatus;

    public BaseMessage(int userId, double timeStamp, String imagePath, int messageType, String messageContent, int chatType) {
        this.userId = userId;
        this.timeStamp = (long) timeStamp;
        this.imagePath = imagePath;
        this.messageType = messageType;
        this.messageContent = messageContent;
        this.chatType = chatType;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * The sender's own channel, named like CurrentUser.getImChannelId.
     */
    public String getSenderChannelId() {
        return "wink_" + userId;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getMessageType() {
        return messageType;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public int getChatType() {
        return chatType;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }
}
