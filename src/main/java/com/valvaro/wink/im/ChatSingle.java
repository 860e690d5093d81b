package com.valvaro.wink.im;

/**
 * One-to-one chat with the user holderId; its id is the partner's channel.
 */
public class ChatSingle extends Chat {

    private int holderId;

    public ChatSingle(int holderId, String chatName, String channel, String chatIcon, int chatType) {
        super(chatName, channel, chatIcon, chatType);
        this.holderId = holderId;
    }

    public int getHolderId() {
        return holderId;
    }

    @Override
    public String getChatChannel() {
        return getId();
    }
}
