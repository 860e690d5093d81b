/*
 * Shows the user's one-to-one chats in a swipeable list and a five-column preview grid of
 * MatchManager's relation users, and replaces each with a hint view when its list is empty. From
 * onCreate to onDestroy it listens to MatchManager, MessageManager and ChatManager, and to a
 * broadcast receiver on the host activity. New or sent messages move a chat's row to the top.
 * History loads refresh rows and retry failed channels up to a limit, and likes or matches insert
 * at the front of the grid. Both lists read the manager's lists by adapter position, so rows and
 * lists must stay in the same order.
 */
package com.valvaro.wink.ui.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valvaro.wink.R;
import com.valvaro.wink.UserManager;
import com.valvaro.wink.adapter.WhoLikePreviewAdapter;
import com.valvaro.wink.adapter.SingleChatAdapter;
import com.valvaro.wink.analytics.EventUtils;
import com.valvaro.wink.listener.ChatEventListener;
import com.valvaro.wink.im.BaseMessage;
import com.valvaro.wink.im.Chat;
import com.valvaro.wink.im.ChatSingle;
import com.valvaro.wink.model.ChatManager;
import com.valvaro.wink.model.MatchManager;
import com.valvaro.wink.model.MessageManager;
import com.valvaro.wink.ui.HomeActivity;
import com.valvaro.wink.ui.PayActivity;
import com.valvaro.wink.ui.WhoLikeActivity;
import com.valvaro.wink.widget.CustomGridLayoutManager;
import com.valvaro.wink.widget.CustomItemAnimator;
import com.valvaro.wink.widget.CustomLinearLayoutManager;
import com.valvaro.wink.widget.DividerItemDecoration;
import com.valvaro.wink.widget.FontTextView;
import com.yanzhenjie.recyclerview.swipe.Closeable;
import com.yanzhenjie.recyclerview.swipe.OnSwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

public class MessageFragment extends Fragment implements View.OnClickListener, ChatEventListener,
        ChatManager.ChatListener, MessageManager.MessageListener, MessageManager.SendStatusListener,
        MatchManager.ChatListListener {
    private SingleChatAdapter singleChatAdapter;
    private HomeActivity homeActivity;

    // Who likes you
    private RecyclerView relationshipRecyclerView;
    private FrameLayout relationshipContainer;
    private WhoLikePreviewAdapter relationshipAdapter;

    private SwipeMenuRecyclerView swipeRecyclerView;
    private FontTextView nearbyHint;
    private FontTextView vipHint;

    /**
     * Registered on the host activity in onCreate and unregistered in onDestroy, so it gets
     * broadcasts while the fragment is hidden as well as shown.
     */
    private ChatReceiver chatReceiver;

    private OnSwipeMenuItemClickListener menuItemClickListener = new OnSwipeMenuItemClickListener() {
        @Override
        public void onItemClick(Closeable closeable, int adapterPosition, int menuPosition, int direction) {
            // The menu is closed first, before any confirmation dialog opens.
            closeable.smoothCloseMenu();
            // -1: menu on the right side
            if (direction == -1) {
                // adapterPosition indexes getSingleChats() directly, so the adapter's rows must be
                // in the same order as that list.
                final ChatSingle single = MatchManager.getInstance().getSingleChats().get(adapterPosition);
                // Match chats get an unmatch prompt and VIP chats a block prompt; any other chat
                // type only closes the menu, and each action runs only on the positive button.
                switch (single.getmChatType()) {
                    case Chat.MATCH_CHAT:
                        showConfirmDialog(R.string.unmatch_user_string, (dialog, which) -> MatchManager.getInstance().cancelMatching(single));
                        break;
                    case Chat.VIP_CHAT:
                        showConfirmDialog(R.string.block_user_string, (dialog, which) -> MatchManager.getInstance().blockUser(single));
                        break;
                }
            }
        }
    };

    public MessageFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This reference is the activity the receiver is registered on here and unregistered from
        // in onDestroy, so both calls must use the same object.
        homeActivity = (HomeActivity) getActivity();

        MatchManager.getInstance().addListener(this);
        MessageManager.getInstance().addChatListener(this);
        MessageManager.getInstance().addMessageListener(this);
        MessageManager.getInstance().addSendStatusListener(this);
        ChatManager.getInstance().addListener(this);

        chatReceiver = new ChatReceiver();
        // The filter matches the intent's own action, but ChatReceiver branches on a string extra
        // named "action", so a sender has to set the same name in both places for anything to
        // happen.
        IntentFilter filter = new IntentFilter();
        filter.addAction("messageRefreshReciver");
        filter.addAction("WhoLikeReRefreshReciver");
        homeActivity.registerReceiver(chatReceiver, filter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        vipHint = (FontTextView) view.findViewById(R.id.tv_get_vip);
        vipHint.setOnClickListener(this);

        nearbyHint = (FontTextView) view.findViewById(R.id.tv_goto_nearby);
        nearbyHint.setOnClickListener(this);

        setupChatList(view);
        setupRelationshipList(view);
    }

    private void setupChatList(View view) {
        singleChatAdapter = new SingleChatAdapter(homeActivity, MatchManager.getInstance().getSingleChats());
        swipeRecyclerView = (SwipeMenuRecyclerView) view.findViewById(R.id.rv_message_chat);

        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(homeActivity, RecyclerView.VERTICAL, false);
        swipeRecyclerView.setItemAnimator(new CustomItemAnimator());
        swipeRecyclerView.setLayoutManager(layoutManager);
        swipeRecyclerView.addItemDecoration(new DividerItemDecoration(homeActivity));
        // The swipe menu creator comes from the chat adapter, so the adapter must be built before
        // the RecyclerView is configured.
        swipeRecyclerView.setSwipeMenuCreator(singleChatAdapter.getMenuCreator());
        swipeRecyclerView.setSwipeMenuItemClickListener(menuItemClickListener);
        swipeRecyclerView.setAdapter(singleChatAdapter);
    }

    private void setupRelationshipList(View view) {
        relationshipContainer = (FrameLayout) view.findViewById(R.id.fl_container);
        // Clicks on the view_rv area, not on single grid cells, open WhoLikeActivity through
        // onClick.
        view.findViewById(R.id.view_rv).setOnClickListener(this);
        relationshipAdapter = new WhoLikePreviewAdapter(homeActivity, MatchManager.getInstance().getRelationUsers());
        relationshipRecyclerView = (RecyclerView) view.findViewById(R.id.rv_user_relationship);
        CustomGridLayoutManager gridLayoutManager = new CustomGridLayoutManager(homeActivity, 5, RecyclerView.VERTICAL, false);
        relationshipRecyclerView.setLayoutManager(gridLayoutManager);
        relationshipRecyclerView.setItemAnimator(new CustomItemAnimator());
        relationshipRecyclerView.setAdapter(relationshipAdapter);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // swipeRecyclerView is null until onViewCreated, hence the guard; once set, any open swipe
        // menu is closed when the fragment is hidden or shown.
        if (swipeRecyclerView != null) {
            swipeRecyclerView.smoothCloseMenu();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (swipeRecyclerView != null) {
            swipeRecyclerView.smoothCloseMenu();
        }
    }

    private void showConfirmDialog(int msgResource, DialogInterface.OnClickListener confirmListener) {
        // Only the positive button gets a listener; the cancel button has none and just dismisses
        // the dialog.
        new AlertDialog.Builder(homeActivity)
                .setMessage(msgResource)
                .setPositiveButton("ok", confirmListener)
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .create().show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        homeActivity.unregisterReceiver(chatReceiver);
        MatchManager.getInstance().removeListener(this);
        MessageManager.getInstance().removeChatListener(this);
        MessageManager.getInstance().removeMessageListener(this);
        MessageManager.getInstance().removeSendStatusListener(this);
        ChatManager.getInstance().removeListener(this);
    }

    @Override
    public void onChatsLoaded() {
        // With chats present, the list replaces the nearby hint, the adapter is rebuilt over the
        // current list and queueChannels() is called. With none, only visibility changes, so the
        // earlier adapter stays and is the one whose unread badge is updated below.
        if(MatchManager.getInstance().getSingleChats().size() > 0) {
            nearbyHint.setVisibility(View.GONE);
            swipeRecyclerView.setVisibility(View.VISIBLE);
            singleChatAdapter = new SingleChatAdapter(homeActivity, MatchManager.getInstance().getSingleChats());
            swipeRecyclerView.setAdapter(singleChatAdapter);
            MatchManager.getInstance().queueChannels();
        } else {
            nearbyHint.setVisibility(View.VISIBLE);
            swipeRecyclerView.setVisibility(View.GONE);
        }
        singleChatAdapter.updateUnreadBadge();
    }

    @Override
    public void onChatAdded(ChatSingle single) {
        // Only a size of exactly 1 swaps the nearby hint for the list; at any other size
        // visibility is left alone and the row is just inserted.
        if(MatchManager.getInstance().getSingleChats().size() == 1) {
            nearbyHint.setVisibility(View.GONE);
            swipeRecyclerView.setVisibility(View.VISIBLE);
        }
        singleChatAdapter.insertItem(single);
    }

    @Override
    public void onChatRemoved(String channelId, int index) {
        // A size of 0 brings the nearby hint back; the adapter is still told about the deletion at
        // index, and the unread badge is recomputed.
        if(MatchManager.getInstance().getSingleChats().size() == 0) {
            nearbyHint.setVisibility(View.VISIBLE);
            swipeRecyclerView.setVisibility(View.GONE);
        }
        singleChatAdapter.onItemDeleted(channelId, index);
        singleChatAdapter.updateUnreadBadge();
    }

    @Override
    public void onRelationsLoaded() {
        // Same visibility rule as updateVipVisibility, plus a full redraw of the grid when it has
        // users.
        if (MatchManager.getInstance().getRelationUsers().size() > 0) {
            vipHint.setVisibility(View.GONE);
            relationshipContainer.setVisibility(View.VISIBLE);
            relationshipAdapter.notifyDataSetChanged();
        } else {
            vipHint.setVisibility(View.VISIBLE);
            relationshipContainer.setVisibility(View.GONE);
        }
    }

    private void updateVipVisibility() {
        if (MatchManager.getInstance().getRelationUsers().size() > 0) {
            vipHint.setVisibility(View.GONE);
            relationshipContainer.setVisibility(View.VISIBLE);
        } else {
            vipHint.setVisibility(View.VISIBLE);
            relationshipContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_get_vip:
                // Tapping the hint does nothing for VIP users; for others an analytics event is
                // logged before PayActivity opens.
                if (!UserManager.getInstance().getCurrentUser().getIsVip()) {
                    EventUtils.IAP.indexClick(1);
                    PayActivity.start(homeActivity, 1);
                }
                break;

            case R.id.view_rv:
                EventUtils.WhoLikesYou.more();
                startActivity(new Intent(homeActivity, WhoLikeActivity.class));
                break;

            case R.id.tv_goto_nearby:
                homeActivity.checkDiscoverTab();
                break;
        }
    }

    @Override
    public void onChatMessage(Chat chat, BaseMessage message) {
        // A single chat found in the list is marked unread and its row moved to the top. If the
        // fragment is hidden and the sender's id differs from the current user's, the host shows
        // the message. The unread point is set for any message on a listed chat, whoever sent it.
        if (Chat.isSingleChat(chat.getmChatType())) {
            int chatIndex = MatchManager.getInstance().getSingleChats().indexOf(chat);
            if (chatIndex >= 0 && chatIndex < MatchManager.getInstance().getSingleChats().size()) {
                chat.isReadMessage = false;
                singleChatAdapter.moveItem(chatIndex, 0);
                if (isHidden()) {
                    if (message.getUserId() != UserManager.getInstance().getCurrentUser().getId()) {
                        homeActivity.showMessage(message);
                    }
                }
                homeActivity.setUnreadPointVisible(true);
            }
        }
    }

    @Override
    public void onHistoryLoaded(String channelId, int chatType) {
        if (Chat.isSingleChat(chatType)) {
            // A row is redrawn for any single chat except the user's own IM channel, but
            // pollChannel runs in both cases; sorting and a full redraw happen only when
            // pollChannel(null) returns null.
            if(!channelId.equals(UserManager.getInstance().getCurrentUser().getImChannelId())) {
                ChatSingle chat = MatchManager.getInstance().findChatByChannel(channelId);
                if (chat != null) {
                    singleChatAdapter.notifyItemChanged(MatchManager.getInstance().getSingleChats().indexOf(chat));
                }
            }

            if (MatchManager.getInstance().pollChannel(null) == null) {
                MatchManager.getInstance().sortChats();
                singleChatAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Retry state for repeated removals of the same channel. The first removal sets the count to
     * 3, and each repeat decrements it; each removal fetches the channel's history again until the
     * count drops below 0, after the fifth removal in a row, when the channel is skipped by polling
     * the queue.
     */
    private int retryCount = 3;
    private String lastChannel;
    @Override
    public void onHistoryLoadFailed(String channelId, int chatType) {
        // Only consecutive failures on one channel count down; a failure on another channel resets
        // the count to 3 for that channel. For example, failures alternating A, B, A, B each reset
        // it, so each is fetched again from 0.
        if(Chat.isSingleChat(chatType)) {
            if(channelId.equals(lastChannel)) {
                retryCount --;
            } else {
                retryCount = 3;
                lastChannel = channelId;
            }
            if(retryCount < 0) {
                // Resetting lastChannel to null makes the next failure, on any channel, start a
                // fresh count of 3.
                MatchManager.getInstance().pollChannel(null);
                retryCount = 3;
                lastChannel = null;
            } else {
                ChatManager.getInstance().fetchHistorySince(channelId, 0l);
            }
        }
    }

    @Override
    public void onLikeReceived(BaseMessage message) {
        onRelationAdded(message);
    }

    /**
     * The relation list is not changed here: notifyItemInserted(0) expects the new user to be at
     * index 0 of getRelationUsers() already. Visibility is updated first, so the container is
     * shown when the list was empty before, and the grid then scrolls to the top.
     */
    private synchronized void onRelationAdded(BaseMessage message) {
        updateVipVisibility();

        relationshipAdapter.notifyItemInserted(0);
        relationshipRecyclerView.scrollToPosition(0);
    }

    @Override
    public void onMatchReceived(BaseMessage message) {
        // The grid changes only when addMatch returns true; a false result leaves it as it is.
        if (MatchManager.getInstance().addMatch(message)) {
            onRelationAdded(message);
        }
    }

    @Override
    public void onSendFailed(String channelId, BaseMessage message) {
        // Both send outcomes move the target chat to the top; a chat not in the list gives -1 from
        // indexOf, and then nothing moves.
        ChatSingle chat = MatchManager.getInstance().findChatByChannel(channelId);
        int chatIndex = MatchManager.getInstance().getSingleChats().indexOf(chat);
        if (chatIndex >= 0) {
            singleChatAdapter.moveItem(chatIndex, 0);
        }
    }

    @Override
    public void onSendSucceeded(String channelId, BaseMessage baseMessage) {
        if (Chat.isSingleChat(baseMessage.getChatType())) {
            ChatSingle chat = MatchManager.getInstance().findChatByChannel(channelId);
            int chatIndex = MatchManager.getInstance().getSingleChats().indexOf(chat);
            if (chatIndex >= 0) {
                singleChatAdapter.moveItem(chatIndex, 0);
            }
        }
    }

    class ChatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The branch comes from the "action" extra, not from intent.getAction(); an intent
            // without that extra changes nothing.
            String action = intent.getStringExtra("action");
            if (action != null) {
                if (action.equals("messageRefreshReciver")) {
                    String channel = intent.getStringExtra("chatChannel");
                    Chat chat = MatchManager.getInstance().findChatByChannel(channel);
                    // The chat named by the "chatChannel" extra is marked read and its row
                    // redrawn; the unread badge is recomputed even when the chat has no row index.
                    if (chat != null && Chat.isSingleChat(chat.getmChatType())) {
                        int chatIndex = MatchManager.getInstance().getSingleChats().indexOf(chat);
                        if(chatIndex >= 0) {
                            chat.isReadMessage = true;
                            singleChatAdapter.notifyItemChanged(chatIndex);
                        }
                        singleChatAdapter.updateUnreadBadge();
                    }
                } else if (action.equals("WhoLikeReRefreshReciver")) {
                    // Redraws every cell of the preview grid from the current relation list.
                    relationshipAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
