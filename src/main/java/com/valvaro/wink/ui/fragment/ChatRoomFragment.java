/*
 * Shows the group chat rooms from GroupChatManager in a RecyclerView and keeps the rows in step
 * with events from GroupChatManager, MessageManager and ChatManager. Listeners are registered in
 * onCreate and removed in onDestroy, a span wider than the view's lifetime, which runs only from
 * onViewCreated onward. Whole-list changes rebuild the adapter or redraw every row. Events about
 * one chat redraw a single row, found by that chat's index in getGroups().
 */
package com.valvaro.wink.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvaro.wink.R;
import com.valvaro.wink.adapter.ChatRoomAdapter;
import com.valvaro.wink.listener.ChatEventListener;
import com.valvaro.wink.im.BaseMessage;
import com.valvaro.wink.im.Chat;
import com.valvaro.wink.im.ChatGroup;
import com.valvaro.wink.model.ChatManager;
import com.valvaro.wink.model.GroupChatManager;
import com.valvaro.wink.model.MessageManager;
import com.valvaro.wink.ui.HomeActivity;
import com.valvaro.wink.widget.CustomItemAnimator;
import com.valvaro.wink.widget.CustomLinearLayoutManager;

public class ChatRoomFragment extends Fragment implements ChatEventListener, ChatManager.ChatListener,
        GroupChatManager.GroupListener, GroupChatManager.UserListener, GroupChatManager.ReportListener {
    private HomeActivity homeActivity;
    private RecyclerView recyclerView;
    private ChatRoomAdapter chatAdapter;

    public ChatRoomFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a HomeActivity, or this cast throws ClassCastException; onCreate
        // assigns the same reference again from getActivity().
        homeActivity = (HomeActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each of the five registrations here has a matching removal in onDestroy; keep the two
        // lists paired when adding or dropping a listener.
        GroupChatManager.getInstance().addGroupListener(this);
        GroupChatManager.getInstance().addReportListener(this);
        GroupChatManager.getInstance().addUserListener(this);

        MessageManager.getInstance().addChatListener(this);
        ChatManager.getInstance().addListener(this);

        homeActivity = (HomeActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chatroom, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is built over the list from getGroups(), and the row updates below use
        // indexes in that same list as adapter positions, so row order must follow the list's
        // order.
        chatAdapter = new ChatRoomAdapter(homeActivity, GroupChatManager.getInstance().getGroups());

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_chat);

        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(homeActivity, RecyclerView.VERTICAL, false);
        recyclerView.setItemAnimator(new CustomItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(chatAdapter);
    }

    public void refreshAdapter() {
        // Replaces the adapter instead of notifying the old one, so the new adapter reads whatever
        // getGroups() returns now; it relies on recyclerView, which is only set once onViewCreated
        // has run.
        chatAdapter = new ChatRoomAdapter(homeActivity, GroupChatManager.getInstance().getGroups());
        recyclerView.setAdapter(chatAdapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onDestroy, which removes the listeners, runs before onDetach in the fragment lifecycle,
        // so listener callbacks are not expected after this reference is cleared.
        homeActivity = null;
    }

    @Override
    public void onRoomsUpdated() {
        refreshAdapter();
    }

    @Override
    public void onRoomJoinChanged(int roomId, boolean joined) {
        // The group is looked up and opened only when the room was joined; in both cases every row
        // is redrawn.
        ChatGroup currentGroup = GroupChatManager.getInstance().findGroupById(roomId);
        if (joined) {
            GroupChatManager.getInstance().openGroupChat(homeActivity, currentGroup);
        }
        chatAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRoomQuit(int roomId) {
        chatAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPicReported(String channelId) {

    }

    @Override
    public void onReportFailed(String channelId) {

    }

    @Override
    public void onGroupUsersChanged() {

    }

    @Override
    public void onGroupUserAdded(ChatGroup group) {
        // indexOf gives -1 for a group not in the list, and that case is skipped rather than
        // passed to notifyItemChanged.
        int position = GroupChatManager.getInstance().getGroups().indexOf(group);
        if(position > -1) {
            chatAdapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onChatMessage(Chat chat, BaseMessage baseMessage) {
        // 2: group chat
        if(chat.getmChatType() == Chat.GROUP_CHAT) {
            // As in onGroupUserAdded, a chat missing from the groups list updates no row.
            int position = GroupChatManager.getInstance().getGroups().indexOf(chat);
            if(position > -1) {
                chatAdapter.notifyItemChanged(position);
            }
        }
    }

    @Override
    public void onHistoryLoaded(String channelId, int chatType) {
        if(chatType == Chat.GROUP_CHAT) {
            // A channel with no matching group redraws no row, but processNextChannel is still
            // called. onHistoryLoadFailed calls it too, so success and failure of a group history
            // load lead to the same follow-up.
            ChatGroup group = GroupChatManager.getInstance().findGroupByChannel(channelId);
            if (group != null) {
                chatAdapter.notifyItemChanged(GroupChatManager.getInstance().getGroups().indexOf(group));
            }
            GroupChatManager.getInstance().processNextChannel();
        }
    }

    @Override
    public void onHistoryLoadFailed(String channelId, int chatType) {
        if(chatType == Chat.GROUP_CHAT) {
            GroupChatManager.getInstance().processNextChannel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ChatManager.getInstance().removeListener(this);
        GroupChatManager.getInstance().removeGroupListener(this);
        GroupChatManager.getInstance().removeReportListener(this);
        GroupChatManager.getInstance().removeUserListener(this);
        MessageManager.getInstance().removeChatListener(this);
    }
}
