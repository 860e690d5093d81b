/*
 * Keeps single-chat and group-chat message lists in step with the server and the messaging
 * channels, through one shared instance. Starting a chat sends a request through the date service.
 * On success it sends a greeting, registers the single chat with MatchManager and reports nearby
 * status 2. History results come in through updateGroupMessages for groups and mergeSingleMessages
 * for single chats, which fill the chat's message list and then tell the registered ChatListeners
 * on the UI thread. Messages on the current user's own channel are held in pendingMessages and
 * merged into each partner's chat when that partner's channel loads. setDateService must be called
 * before a chat is started, because initiateChat calls the service directly.
 */
package com.valvaro.wink.model;

import android.content.Context;

import com.valvaro.wink.CurrentUser;
import com.valvaro.wink.NearbyUser;
import com.valvaro.wink.UserManager;
import com.valvaro.wink.im.BaseMessage;
import com.valvaro.wink.im.Chat;
import com.valvaro.wink.im.ChatGroup;
import com.valvaro.wink.im.ChatSingle;
import com.valvaro.wink.im.MessageTypes;
import com.valvaro.wink.im.PubNubManager;
import com.valvaro.wink.request.DateError;
import com.valvaro.wink.request.IDateService;
import com.valvaro.wink.response.DateResponse;
import com.valvaro.wink.response.DateResponseListener;
import com.valvaro.wink.response.InitiateChatResponse;
import com.valvaro.wink.ui.SingleChatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;

public class ChatManager {
    /**
     * Receives the results of history loads. Both methods are called on the UI thread; single-chat
     * failures always pass chatType 1.
     */
    public interface ChatListener {
        void onHistoryLoadFailed(String channel, int chatType);
        void onHistoryLoaded(final String channel, final int chatType);
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static ChatManager instance = new ChatManager();
    private List<ChatListener> listeners = new ArrayList<ChatListener>();
    private IDateService dateService;
    /**
     * Read once, when the singleton is built. mergeSingleMessages uses this field, while the other
     * methods ask UserManager for the current user on every call.
     */
    private CurrentUser currentUser = UserManager.getInstance().getCurrentUser();

    private List<BaseMessage> pendingMessages = new ArrayList<>();//messages received on the current user's own channel

    public void setDateService(IDateService dateService){
        this.dateService = dateService;
    }

    public static ChatManager getInstance(){
        return instance;
    }

    private ChatManager(){
    }

    /**
     * Only VIP users, or callers passing removeNotify true, get a request. The request uses
     * initType 2 and chatType 1 with removeNotify forced true, so an existing chat opens at once.
     * Otherwise the method returns false and sends nothing.
     */
    public boolean tryStartChat(final Context context, final NearbyUser nearbyUser, final boolean removeNotify){
        final CurrentUser currentUser = UserManager.getInstance().getCurrentUser();
        if (currentUser.getIsVip() || removeNotify){
            initiateChat(context, currentUser, nearbyUser, 2, 1, true);
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Always sends a request, with initType 1 and chatType 0. Because removeNotify is false, an
     * existing chat does not short-circuit the request, and no chat window is opened.
     */
    public void startChat(final Context context, final NearbyUser user){
        final CurrentUser currentUser = UserManager.getInstance().getCurrentUser();
        initiateChat(context, currentUser, user, 1, 0, false);
    }

    private void initiateChat(final Context context, final CurrentUser currentUser,
                              final NearbyUser nearbyUser, final int initType,
                              final int chatType, final boolean removeNotify){
        // see if we already have this chat
        final ChatSingle chat = MatchManager.getInstance().findChatByChannel(nearbyUser.getNearbyUserImChannel());
        // Only with removeNotify set does an existing chat skip the server: its window opens on
        // the stored channel and status 2 is reported for the user.
        if (chat != null && removeNotify){
            //go to the chat window
            SingleChatActivity.start(context, chat.getChatChannel());
            NearbyManager.getInstance().notifyStatusChanged(nearbyUser.getUserid(), 2);
            return;
        }

        try {
            // Numeric ids are sent as strings by concatenating them with "". onError does nothing,
            // so a failed request leaves no chat and no status change.
            dateService.initiateChat("" + currentUser.getId(), currentUser.getUsertoken(), "" + nearbyUser.getUserid(), initType,
                    new DateResponseListener(context, true) {
                        @Override
                        public void onComplete(DateResponse response) {
                            handleInitiateChat((InitiateChatResponse) response);
                        }

                        @Override
                        public void onError(DateError error) {
                        }

                        // The greeting goes out first, then the chat is found or created. It is
                        // keyed by the nearby user's IM channel, with that user's id as the match
                        // id.
                        public void handleInitiateChat(InitiateChatResponse response) {
                            MessageManager.getInstance().sendGreeting(nearbyUser, currentUser);
                            //create the single chat if it does not exist yet
                            ChatManager.getInstance().getOrCreateSingleChat(""+nearbyUser.getUserid(), nearbyUser.getNearbyUserImChannel(), nearbyUser.getUrl_small(), chatType);
                            if (removeNotify) {
                                SingleChatActivity.start(context, nearbyUser.getNearbyUserImChannel());
                            }
                            NearbyManager.getInstance().notifyStatusChanged(nearbyUser.getUserid(), 2);
                        }
                    });
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the manager, so appends made here are serialized with the manager's other
     * synchronized methods.
     */
    public synchronized void appendMessage(BaseMessage message, Chat chat) {
        chat.addMessage(message);
    }

    /**
     * With add false the load counts as failed. The group is looked up and read in both branches,
     * so channel must be the chat channel of a known group.
     */
    public void updateGroupMessages(final String channel, final List<BaseMessage> messages, boolean add){
        final ChatGroup group = GroupChatManager.getInstance().findGroupByChannel(channel);
        if (add){
            if (messages != null && messages.size() > 1) {
                //sort by time, newest first
                Collections.sort(messages, new Comparator<BaseMessage>() {
                    @Override
                    public int compare(BaseMessage lhs, BaseMessage rhs) {
                        // Comparing rhs before lhs sorts newest first: timestamps 100 and 200 end
                        // up in the order 200, 100.
                        return Long.compare(rhs.getTimeStamp(), lhs.getTimeStamp());
                    }
                });
            }

            // Appends to the group's existing list rather than replacing it, so each load adds to
            // what is already held.
            group.getmMessages().addAll(messages);

            // Builds the group's user list from these messages, but only when that list is still
            // empty.
            GroupChatManager.getInstance().loadGroupUsers(group);

            notifyHistoryLoaded(channel, group.getmChatType());
        }
        else{
            notifyHistoryLoadFailed(channel, group.getmChatType());
        }
    }

    public synchronized void addListener(ChatListener listener){
        listeners.add(listener);
    }

    public synchronized void removeListener(ChatListener listener){
        listeners.remove(listener);
    }

    /**
     * A message on the current user's own channel belongs to the sender's chat. For example, with
     * own channel "A", a message from sender channel "B" arriving on "A" is filed under "B".
     */
    public synchronized ChatSingle getSingleChatForMessage(BaseMessage message, String channel) {
        //messages on our own channel belong to the sender's chat
        CurrentUser currentUser = UserManager.getInstance().getCurrentUser();
        if (channel.equals(currentUser.getImChannelId())){
            channel = message.getSenderChannelId();
        }
        ChatSingle chat = MatchManager.getInstance().findChatByChannel(channel);

        if (chat == null) {
            // The sender's user id becomes the match id, so it must be numeric for
            // getOrCreateSingleChat to parse it.
            chat = ChatManager.getInstance().getOrCreateSingleChat("" + message.getUserId(), channel, message.getImagePath(), message.getChatType());
        }

        return chat;
    }

    /**
     * Finds or creates a chat. A new chat is added to MatchManager, so later lookups by the same
     * channel return it. matchId must parse as an int, or Integer.parseInt throws
     * NumberFormatException.
     */
    public synchronized ChatSingle getOrCreateSingleChat(String matchId, String channel, String imagePath, int chatType) {
        ChatSingle chat = MatchManager.getInstance().findChatByChannel(channel);

        if (chat == null) {
            chat = new ChatSingle(Integer.parseInt(matchId), channel, channel, imagePath, chatType);
            MatchManager.getInstance().addChat(chat);
        }

        return chat;
    }

    public void fetchHistory(final String channel) {
        // Requests history for the channel with a count of 20.
        PubNubManager.getInstance().loadHistory(channel, 20);
    }

    public void fetchHistorySince(final String channel, final long since){
        // The start point is the current user's logout time.
        PubNubManager.getInstance().loadHistoryFrom(channel, UserManager.getInstance().getCurrentUser().getLoginOutTime());
    }

    public synchronized void mergeSingleMessages(final String channel, final List<BaseMessage> messages, boolean add){
        // A failed load is reported with chat type 1, the single-chat type used throughout this
        // method.
        if (!add) {
            notifyHistoryLoadFailed(channel, 1);
        } else {
            //messages on the current user's own channel are cached
            if (channel.equals(currentUser.getImChannelId())){
                pendingMessages.addAll(messages);
                notifyHistoryLoaded(channel, 1);
                return;
            }

            if (messages != null && messages.size() > 0) {
                List<BaseMessage> extract = new ArrayList<BaseMessage>();

                //messages sent by me
                for (BaseMessage msg : messages) {
                    if (MessageTypes.isContentMessageType(msg.getMessageType())) {
                        if (msg.getSenderChannelId().equals(currentUser.getImChannelId())){
                            extract.add(msg);
                        }
                    }
                }
                //messages from the other user
                for (BaseMessage msg : pendingMessages){
                    if (msg.getSenderChannelId().equals(channel)){
                        if (MessageTypes.isContentMessageType(msg.getMessageType())) {
                            extract.add(msg);
                        }
                    }
                }


                Collections.sort(extract, new Comparator<BaseMessage>() {
                    @Override
                    public int compare(BaseMessage lhs, BaseMessage rhs) {
                        return Long.compare(rhs.getTimeStamp(), lhs.getTimeStamp());
                    }
                });

                ChatSingle chat = MatchManager.getInstance().findChatByChannel(channel);
                // Only a chat already registered is updated. With no chat, the merged list is
                // discarded and no listener is notified.
                if (chat != null) {

                    // Clearing before adding replaces the chat's messages, so the chat holds
                    // exactly the merged, newest-first view.
                    chat.getmMessages().clear();

                    chat.getmMessages().addAll(extract);
                    notifyHistoryLoaded(channel, chat.getmChatType());
                }
            }
        }
    }

    /**
     * callback on UI thread
     */
    private void notifyHistoryLoadFailed(final String channel, final int chatType){
        // The emptiness check happens when the callback is scheduled. The loop runs later on the
        // UI thread, over the list as it is at that time.
        if (listeners != null && listeners.size() > 0){
            WinkModel.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for(ChatListener listener : listeners) {
                        listener.onHistoryLoadFailed(channel, chatType);
                    }
                }
            });
        }
    }

    private void notifyHistoryLoaded(final String channel, final int chatType){
        // Same scheduling as notifyHistoryLoadFailed, but calls onHistoryLoaded.
        if (listeners != null && listeners.size() > 0){
            WinkModel.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for(ChatListener listener : listeners) {
                        listener.onHistoryLoaded(channel, chatType);
                    }
                }
            });
        }
    }

}
