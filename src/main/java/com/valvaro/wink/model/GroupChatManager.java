/*
 * Tracks the group rooms offered to the current user and whether each is joined, through one
 * shared instance that init supplies with a context and the date service. loadRooms fetches room
 * info: the first result becomes the groups list, and later results add only rooms with unseen
 * ids. Rooms that are set or added get their chat and info channels subscribed when joined; rooms
 * with the force-add flag that are not joined are joined through turnOverRoom; and joined rooms'
 * chat channels are queued for history fetches through ChatManager. turnOverRoom carries join
 * (type 1) and quit (type 2) requests, updates the group and runs a callback on the UI thread.
 * Group, user and report listeners hear of changes on the UI thread.
 */
package com.valvaro.wink.model;

import android.content.Context;

import com.valvaro.wink.CurrentUser;
import com.valvaro.wink.User;
import com.valvaro.wink.WinkApplication;
import com.valvaro.wink.UserManager;
import com.valvaro.wink.im.BaseMessage;
import com.valvaro.wink.im.ChatGroup;
import com.valvaro.wink.im.GroupJoinedMessage;
import com.valvaro.wink.im.MessageFactory;
import com.valvaro.wink.im.PubNubManager;
import com.valvaro.wink.request.DateError;
import com.valvaro.wink.request.IDateService;
import com.valvaro.wink.response.DateResponse;
import com.valvaro.wink.response.DateResponseListener;
import com.valvaro.wink.response.QueryRoomInfoResponse;
import com.valvaro.wink.response.ReportPicResponse;
import com.valvaro.wink.response.TurnOverRoomResponse;
import com.valvaro.wink.ui.GroupChatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;

public class GroupChatManager {

    private static GroupChatManager instance = new GroupChatManager();

    private IDateService dateService;
    /**
     * setRooms replaces this list wholesale on the first load, and getGroups hands out this same
     * list.
     */
    private List<ChatGroup> groups = new ArrayList<ChatGroup>();
    private List<GroupListener> groupListeners = new ArrayList<GroupListener>();
    private List<UserListener> userListeners = new ArrayList<UserListener>();
    /**
     * Set by init and passed to the response listeners for room loads, forced joins, joinRoom and
     * quitRoom.
     */
    private Context context;

    /**
     * Guards against overlapping loads. It is cleared on request error, on a merge that adds no
     * new rooms, or once the history queue drains.
     */
    private boolean loadingRooms = false;

    private GroupChatManager(){
    }

    public static GroupChatManager getInstance(){
        return instance;
    }

    public void init(Context context, IDateService dateService){
        this.dateService = dateService;
        this.context = context;
    }

    public synchronized void addGroupListener(GroupListener listener){
        groupListeners.add(listener);
    }

    public synchronized void removeGroupListener(GroupListener listener){
        groupListeners.remove(listener);
    }

    public void loadRooms() {
        // Returns at once while a load is in progress. The flag is set before the request goes
        // out.
        if (loadingRooms) {
            return;
        }

        loadingRooms = true;

        final CurrentUser user = UserManager.getInstance().getCurrentUser();

        try {
            dateService.queryRoomInfo(user.getId(), user.getUsertoken(),
                    new DateResponseListener(context, true) {
                        @Override
                        public void onComplete(DateResponse response) {
                            handleRoomInfo((QueryRoomInfoResponse) response);
                        }

                        @Override
                        public void onError(DateError error) {
                            loadingRooms = false;
                        }

                        public void handleRoomInfo(QueryRoomInfoResponse response) {
                            // An empty list takes the response as is; a non-empty one merges. For
                            // example, a first load of 3 rooms sets them, and a later load of 4
                            // rooms adds only the one with an unseen id.
                            if (groups != null && groups.size() >= 1) {
                                mergeRooms(response.getResponseObject());
                            } else {
                                setRooms(response.getResponseObject());
                            }
                        }
                    });
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * A room counts as new when its id matches no existing group. The inner loop adds it only on
     * reaching the last index without a break. For example, with ids 1 and 2 held, room 3 misses
     * at i=0 and is added at i=1; room 2 breaks at i=1.
     */
    private void mergeRooms(List<ChatGroup> rooms){
        List<ChatGroup> newGroups = new ArrayList<>();
        if (rooms != null && rooms.size() >= 1) {
            for (ChatGroup room:rooms ) {
                for ( int i = 0; i < groups.size(); i++ ) {
                    if ( room.getId().equals(groups.get(i).getId())) {
                        break;
                    }else if ( i == groups.size()-1 ) {
                        newGroups.add(room);
                        // groups grows inside the loop, so the next pass compares the added room
                        // with itself and breaks. A later duplicate in the same response then
                        // matches it and is not added again.
                        groups.add(room);
                    }
                }
            }

            // Only the new rooms are subscribed. With none, the flag is cleared here, because no
            // history queue is started.
            if (newGroups.size() > 0) {
                subscribeRooms(newGroups);
            } else {
                loadingRooms = false;
            }
        }else{
            loadingRooms = false;
        }
    }

    private void setRooms(List<ChatGroup> groups){
        // The parameter shadows the field, so the field now refers to the response's own list.
        this.groups = groups;
        subscribeRooms(this.groups);
    }

    /**
     * Adds two channels for each joined room. subscribe is called even when the list is empty, and
     * the listeners are told the rooms changed in every case.
     */
    private void subscribeRooms( List<ChatGroup> rooms ) {
        List<String> channels = new ArrayList<>();
        for (ChatGroup group : rooms) {
            //only add those which current user has joined.
            if (group.isJoin()) {
                channels.add(group.getChatChannel());
                channels.add(group.getInforChannel());
            }
        }
        PubNubManager.getInstance().subscribe(channels);

        WinkModel.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for(GroupListener listener : groupListeners) {
                    listener.onRoomsUpdated();
                }
            }
        });

        for (ChatGroup group : rooms){
            // Forced rooms are marked joined locally before the server answers, and turnOverRoom's
            // onError clears the mark. Because the mark comes first, queueJoinedChannels queues
            // their chat channels for history.
            if (group.getIs_force_add() && (!group.isJoin())) {
                group.setJoin(true);
                // The group id must be a numeric string.
                forceJoinRoom(Integer.parseInt(group.getId()));
            }
        }

        queueJoinedChannels(rooms);

    }

    private void forceJoinRoom(final int groupId){
        final CurrentUser user = UserManager.getInstance().getCurrentUser();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (GroupListener listener : groupListeners) {
                    // Forced joins report join as false, whereas joinRoom reports true and also
                    // fetches history.
                    listener.onRoomJoinChanged(groupId, false);
                }
            }
        };

        turnOverRoom(context, user, groupId, 1, runnable);
    }

    public void joinRoom(final int roomId ){
        final CurrentUser user = UserManager.getInstance().getCurrentUser();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Runs after the server accepted the join, when the group is already marked
                // joined, and starts loading its chat history.
                ChatGroup chatGroup = findGroupById(roomId);
                ChatManager.getInstance().fetchHistory(chatGroup.getChatChannel());
                for (GroupListener listener : groupListeners) {
                    listener.onRoomJoinChanged(roomId, true);
                }
            }
        };

        turnOverRoom(context, user, roomId, 1, runnable);
    }

    //quit room
    public void quitRoom( final int roomId ) {
        final CurrentUser user = UserManager.getInstance().getCurrentUser();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (GroupListener listener : groupListeners) {
                    listener.onRoomQuit(roomId);
                }
            }
        };

        // Type 2 is a quit. Listeners hear of it through onRoomQuit once the server confirms.
        turnOverRoom(context, user, roomId, 2, runnable);
    }

    public void openGroupChat(Context context, ChatGroup group){
        CurrentUser currentUser = UserManager.getInstance().getCurrentUser();
        //go to group chat window
        GroupChatActivity.start(context, group.getChatChannel());

        //announce the join on the group's info channel
        GroupJoinedMessage message = MessageFactory.createGroupJoinedMessage(
                currentUser.getId(),
                WinkApplication.getServerTime(),
                currentUser.getUrl_small(),
                "");
        // Announces the join on the info channel, with the server time and the small picture URL,
        // after the window is started.
        MessageManager.getInstance().sendMessage(message, group.getInforChannel());
    }

    /**
     * Builds the user list only when it is empty and messages exist. The first loop seeds it with
     * the first sender who is not me. The second loop appends each sender not yet listed, adding
     * only when the inner index reaches the last entry. For example, with me as 9 and senders 5,
     * 7, 5: the seed gives [5], 7 is appended giving [5, 7], and the second 5 breaks at i=0.
     */
    public void loadGroupUsers(ChatGroup group){
        List<User> userList = group.getGroupNewUserList();
        List<BaseMessage> messageList = group.getmMessages();
        CurrentUser currentUser = UserManager.getInstance().getCurrentUser();

        if(userList.size()==0 && messageList.size()>0){
            for( BaseMessage message : messageList ) {
                if( message.getUserId() != currentUser.getId()) {
                    // The image path is passed for both picture arguments, with 0 as the second
                    // argument.
                    userList.add( new User(message.getUserId(),0,message.getImagePath(),message.getImagePath()));
                    break;
                }
            }
            for( BaseMessage message : messageList ) {
                for( int i = 0; i < userList.size(); i++){
                    if( message.getUserId() != userList.get(i).getId()
                            && message.getUserId()!=currentUser.getId()
                            && message.getUserId()!=UserManager.getInstance().getCurrentUser().getId()) {
                        if (i == userList.size() - 1) {
                            userList.add(new User(message.getUserId(),0,message.getImagePath(),message.getImagePath()));
                        }
                    }else{
                        break;
                    }
                }
            }

            // Listeners are notified whenever this branch runs, even if no user was added.
            WinkModel.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyUserListeners();
                }
            });
        }
    }

    /**
     * Calls the listeners on the caller's thread; loadGroupUsers calls it from a UI-thread
     * runnable.
     */
    private void notifyUserListeners(){
        if (userListeners != null && userListeners.size() > 0){
            for(UserListener listener : userListeners){
                listener.onGroupUsersChanged();
            }
        }
    }

    public void addUserToGroup(String channel, BaseMessage message) {
        //check if user has existed
        final User user = new User(message.getUserId(),
                0,
                message.getImagePath(),
                message.getImagePath());

        for (final ChatGroup group : groups) {
            // The first group whose chat or info channel matches takes the user, and the break
            // after the check stops the search there.
            if (group.getChatChannel().equals(channel) || group.getInforChannel().equals(channel)) {
                boolean exists = false;
                for (User g : group.getGroupNewUserList()) {
                    if (g.getId() == user.getId()) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    // Inserting at index 0 puts the newest arrival first. Users already in the
                    // list, matched by id, are neither added nor announced.
                    group.getGroupNewUserList().add(0, user);
                    WinkModel.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (userListeners != null && userListeners.size() > 0){
                                for(UserListener listener : userListeners){
                                    listener.onGroupUserAdded(group);
                                }
                            }
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Type 1 joins and type 2 quits; any other type changes nothing. The response body is not read
     * beyond the cast.
     */
    public void turnOverRoom(final Context context, final CurrentUser user, final int roomId,
                             final int type, final Runnable readyCallback ) {
        try {
            dateService.tutnOverRoom(user.getId(), user.getUsertoken(), roomId, type,
                    new DateResponseListener(context, true) {
                        @Override
                        public void onComplete(DateResponse response) {
                            handleTurnOverRoom((TurnOverRoomResponse) response);
                        }

                        @Override
                        public void onError(DateError error) {
                            // A join the server did not take leaves the room unjoined, also one
                            // that subscribeRooms marked joined ahead of a forced join.
                            ChatGroup group = findGroupById(roomId);
                            if (type == 1 && group != null) {
                                group.setJoin(false);
                            }
                        }

                        public void handleTurnOverRoom(TurnOverRoomResponse response) {
                            if (type == 1){
                                //join room
                                ChatGroup roomResult = null;
                                for (ChatGroup chatGroup:groups) {
                                    // The int room id is compared with the string id, so roomId 12
                                    // matches "12".
                                    if ( chatGroup.getId().equals(""+roomId) ) {
                                        chatGroup.setJoin(true);
                                        roomResult = chatGroup;
                                        break;
                                    }
                                }

                                //subscribe to the joined room's chat and info channels, as subscribeRooms does
                                PubNubManager.getInstance().subscribe(Arrays.asList(roomResult.getChatChannel(), roomResult.getInforChannel()));
                                if (readyCallback != null){
                                    // Runs after the group is marked joined and its channels are
                                    // subscribed, so the callback sees the updated state.
                                    WinkModel.runOnUiThread(readyCallback);
                                }
                            }else if (type == 2){
                                //quit room
                                for (ChatGroup chatGroup:groups) {
                                    if ( chatGroup.getId().equals(""+roomId) ) {
                                        chatGroup.setJoin(false);
                                        // Quitting also empties the message list, so a rejoined
                                        // room shows no messages until its history is fetched,
                                        // which joinRoom does.
                                        chatGroup.getmMessages().clear();
                                        break;
                                    }
                                }

                                if (readyCallback != null){
                                    WinkModel.runOnUiThread(readyCallback);
                                }
                            }
                        }
                    });
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Matches only chat channels, not info channels. Returns null when no group matches.
     */
    public ChatGroup findGroupByChannel(String channel) {
        ChatGroup gp = null;
        for(ChatGroup group : groups) {
            if(group.getChatChannel().equals(channel)) {
                gp = group;
                break;
            }
        }
        return gp;
    }

    /**
     * Compares the id as a decimal string and returns null when no group matches.
     */
    public ChatGroup findGroupById(int groupId){
        ChatGroup gp = null;
        for(ChatGroup group : groups) {
            if(group.getId().equals(""+groupId)) {
                gp = group;
                break;
            }
        }
        return gp;
    }

    /**
     * FIFO of chat channels waiting for a history fetch.
     */
    private Queue<String> pendingChannels = new LinkedList<String>();

    /**
     * Queues every joined room's chat channel, then starts processing. Channels already waiting
     * stay ahead of these.
     */
    public synchronized void queueJoinedChannels( List<ChatGroup> groups ){
        //history for each group
        for (ChatGroup group : groups){
            if (group.isJoin()) {
                pendingChannels.add(group.getChatChannel());
            }
        }
        processNextChannel();
    }

    /**
     * Takes one channel at a time. A joined room's history is fetched and the method stops there,
     * so the next channel waits for another call. A room that is no longer joined is skipped by
     * recursing. An empty queue clears loadingRooms.
     */
    public void processNextChannel(){
        String channel = pendingChannels.poll();
        if (channel != null) {
            ChatGroup group = findGroupByChannel(channel);
            if (group.isJoin()) {
                ChatManager.getInstance().fetchHistory(channel);
            } else {
                processNextChannel();
            }
        }else{
            loadingRooms = false;
        }
    }

    /**
     * Room-level events, delivered on the UI thread.
     */
    public interface GroupListener {
        void onRoomsUpdated();
        void onRoomJoinChanged(int id, boolean join);
        void onRoomQuit( int id );
    }

    /**
     * Events for a group's user list. onGroupUsersChanged follows a bulk build and
     * onGroupUserAdded follows a single addition.
     */
    public interface UserListener{
        void onGroupUsersChanged();
        void onGroupUserAdded(ChatGroup group);
    }

    ////////////////////////////////////////report pic
    private List<ReportListener> reportListeners = new ArrayList<ReportListener>();

    public void addReportListener(ReportListener listener){
        this.reportListeners.add(listener);
    }

    public void removeReportListener(ReportListener listener){
        this.reportListeners.remove(listener);
    }

    /**
     * Separate from room state: each report's outcome is passed to the report listeners on the UI
     * thread, along with the picture URL it concerns.
     */
    public void reportPic(Context context, CurrentUser user, final String picUrl){
        try {
            dateService.reportPic(user.getId(), user.getUsertoken(), picUrl,
                    new DateResponseListener(context, true) {
                        @Override
                        public void onComplete(DateResponse response) {
                            handleReportPic((ReportPicResponse) response);
                        }

                        @Override
                        public void onError(DateError error) {
                            WinkModel.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (reportListeners != null && reportListeners.size() > 0){
                                        for(ReportListener listener : reportListeners){
                                            listener.onReportFailed(picUrl);
                                        }
                                    }
                                }
                            });
                        }

                        public void handleReportPic(ReportPicResponse response) {
                            WinkModel.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (reportListeners != null && reportListeners.size() > 0){
                                        for(ReportListener listener : reportListeners){
                                            listener.onPicReported(picUrl);
                                        }
                                    }
                                }
                            });
                        }
                    });
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }

    public interface ReportListener{
        void onPicReported(String picUrl);
        void onReportFailed(String picUrl);
    }

    /**
     * Returns the live list, so callers see later merges and replacements of its contents, but not
     * a new list installed by setRooms.
     */
    public List<ChatGroup> getGroups(){
        return groups;
    }

    public synchronized void addUserListener(UserListener listener) {
        userListeners.add(listener);
    }

    public void removeUserListener(UserListener listener) {
        userListeners.remove(listener);
    }
}
