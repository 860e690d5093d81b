/*
 * Serializable base for a chat. It holds a name, id, icon and type code plus a message list and a
 * member list, and leaves the channel name to subclasses through getChatChannel. addMessage
 * inserts at index 0, so messages run from most recently added to oldest. The list getters replace
 * a null list with an empty one, so callers never get null back.
 */
package com.valvaro.wink.im;

import com.valvaro.wink.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class Chat implements Serializable {

    /**
     * Code for no chat; isSingleChat reports it as not single.
     */
    public static final int NOT_CHAT = -1;

    public static final int MATCH_CHAT = 0;

    public static final int VIP_CHAT = 1;

    public static final int GROUP_CHAT = 2;

    /**
     * Public flag that starts true; nothing in this class changes it.
     */
    public boolean isReadMessage = true;

    private String mChatName;
    private String id;
    private String mChatIcon; // group --> ""
    private int mChatType;
    protected List<BaseMessage> mMessages = new ArrayList<>();
    private List<User> mGroupUsers = new ArrayList<>();

    public Chat(String chatName, String id, String chatIcon, int chatType) {
        mChatName = chatName;
        this.id = id;
        this.mChatIcon = chatIcon;
        this.mChatType = chatType;
    }

    /**
     * Only MATCH_CHAT (0) and VIP_CHAT (1) count as single; GROUP_CHAT (2), NOT_CHAT (-1) and any
     * unknown code give false.
     */
    public static boolean isSingleChat(int chatType) {

        boolean isSingle = false;
        switch (chatType) {
            case MATCH_CHAT:
            case VIP_CHAT:
                isSingle = true;
                break;
            case GROUP_CHAT:
            default:
                break;
        }

        return isSingle;
    }

    public int getmChatType() {
        return mChatType;
    }

    public void setmChatType(int mChatType) {
        this.mChatType = mChatType;
    }

    public abstract String getChatChannel();

    /**
     * Adding A and then B gives [B, A]. A null list, for example after setmMessages(null), is
     * recreated before the insert.
     */
    public void addMessage(BaseMessage message) {
        if (mMessages == null) {
            mMessages = new ArrayList<>();
        }
        mMessages.add(0, message);
    }

    public String getmChatName() {
        return mChatName;
    }

    public void setmChatName(String mChatName) {
        this.mChatName = mChatName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getmChatIcon() {
        return mChatIcon;
    }

    public void setmChatIcon(String mChatIcon) {
        this.mChatIcon = mChatIcon;
    }

    /**
     * Returns the live field, so callers that change the list change this chat.
     */
    public List<BaseMessage> getmMessages() {
        if (mMessages == null){
            mMessages = new ArrayList<>();
        }
        return mMessages;
    }

    /**
     * Keeps the given list itself; later changes to it show up in this chat.
     */
    public void setmMessages(ArrayList<BaseMessage> mMessages) {
        this.mMessages = mMessages;
    }

    public List<User> getmGroupUsers() {
        if (mGroupUsers == null) {
            mGroupUsers = new ArrayList<>();
        }

        return mGroupUsers;
    }

    /**
     * Like setmMessages, this holds the caller's list, and a null is only replaced on the next
     * getmGroupUsers call.
     */
    public void setmGroupUsers(List<User> mGroupUsers) {
        this.mGroupUsers = mGroupUsers;
    }

    @Override
    public String toString() {
        return "Chat{" +
                "mChatName='" + mChatName + '\'' +
                ", id='" + id + '\'' +
                ", mChatIcon='" + mChatIcon + '\'' +
                ", mChatType=" + mChatType +
                ", mMessages=" + mMessages +
                ", mGroupUsers=" + mGroupUsers +
                '}';
    }
}
