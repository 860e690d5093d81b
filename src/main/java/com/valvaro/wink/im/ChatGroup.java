/*
 * Group variant of Chat, always of type GROUP_CHAT with an empty icon. It adds a room name, a
 * force-add code, a sort id, a creation time, a joined flag and a new-user list. Its message
 * channel is "chatroom_" plus the id, and its info channel adds "_joined" to that. The new-user
 * list is trimmed to 50 entries and the message list to 100, each time by copying the leading
 * entries.
 */
package com.valvaro.wink.im;

import com.valvaro.wink.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChatGroup extends Chat implements Serializable {

    /**
     * Raw codes stored in is_force_add. The constructor takes the code as an int, while the
     * boolean accessors map true to 0 and false to 1.
     */
    public static final int FORCE_ADD = 0;
    public static final int UNFORCE_ADD = 1;

    private String room_name;

    private int is_force_add;
    private int sortid;
    private String create_time;

    private boolean isJoin;
    private String groupChatInforChannel;

    private List<User> groupNewUserList;

    public ChatGroup(String chat_name, String id, boolean isJoin, int is_force_add, int sortid, String create_time) {
        super(chat_name, id, "", Chat.GROUP_CHAT);
        this.isJoin = isJoin;
        // room_name starts out equal to the base chat name, and setRoom_name keeps the two in
        // step.
        this.room_name = chat_name;
        this.is_force_add = is_force_add;
        this.sortid = sortid;
        this.create_time = create_time;
    }

    public boolean isJoin() {
        return isJoin;
    }

    public void setJoin(boolean join) {
        isJoin = join;
    }

    public String getRoom_name() {
        // Falls back to the base chat name while room_name is null.
        return room_name == null ? getmChatName() : room_name;
    }

    public void setRoom_name(String room_name) {
        super.setmChatName(room_name);
        this.room_name = room_name;
    }

    /**
     * True only for code FORCE_ADD (0). Any other code gives false, including a value other than 0
     * or 1 passed to the constructor.
     */
    public boolean getIs_force_add() {
        return is_force_add == FORCE_ADD;
    }

    public void setIs_force_add(boolean is_force_add) {
        if (is_force_add)
            this.is_force_add = FORCE_ADD;
        else
            this.is_force_add = UNFORCE_ADD;
    }

    public int getSortid() {
        return sortid;
    }

    public void setSortid(int sortid) {
        this.sortid = sortid;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    /**
     * Caps the list at 50 entries, kept in a list of its own so that the chat stays serializable.
     */
    public List<User> getGroupNewUserList() {
        if (groupNewUserList == null) {
            groupNewUserList = new ArrayList<>();
        }
        if (groupNewUserList.size() > 50) {
            groupNewUserList = new ArrayList<>(groupNewUserList.subList(0, 50));
        }
        return groupNewUserList;
    }

    public void setGroupNewUserList(List<User> groupNewUserList) {
        this.groupNewUserList = groupNewUserList;
    }

    @Override
    public String getChatChannel() {
        // For example, id "12" gives "chatroom_12".
        return "chatroom_" + getId();
    }

    public String getInforChannel() {
        // Built once and then cached, so a later setId does not change the value returned.
        if (groupChatInforChannel == null)
            groupChatInforChannel = getChatChannel() + "_joined";

        return groupChatInforChannel;
    }

    public void removePartOldMessage() {
        // Keeps the first 100 entries, which addMessage's front insertion makes the most recently
        // added, and drops the rest. For example, 130 messages become the newest 100.
        if (mMessages != null && mMessages.size() > 100) {
            mMessages = new ArrayList<>(mMessages.subList(0, 100));
        }
    }

    @Override
    public String toString() {
        return "ChatGroup{" +
                "isJoin=" + isJoin +
                ", room_name='" + room_name + '\'' +
                ", is_force_add=" + is_force_add +
                ", sortid=" + sortid +
                ", create_time='" + create_time + '\'' +
                "} " + super.toString();
    }
}
