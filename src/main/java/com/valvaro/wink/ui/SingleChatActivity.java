/*
 * Shows one chat, chosen by the "channel" extra that start() puts in the launching Intent.
 * onCreate registers with MatchManager and ChatManager. It then looks up the chat and builds the
 * toolbar, in an order that matters because the toolbar reads the chat. Block and unmatch from the
 * menu each go through a confirm dialog before calling MatchManager. onDestroy unregisters, marks
 * the chat read and broadcasts its channel.
 */
package com.valvaro.wink.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvaro.wink.R;
import com.valvaro.wink.util.AppUtils;
import com.valvaro.wink.im.BaseMessage;
import com.valvaro.wink.im.Chat;
import com.valvaro.wink.im.ChatSingle;
import com.valvaro.wink.model.ChatManager;
import com.valvaro.wink.model.MatchManager;
import com.valvaro.wink.ui.fragment.ChatInputShowFragment;
import com.valvaro.wink.ui.fragment.InputChooseFragment;
import com.valvaro.wink.widget.CircleImageView;

public class SingleChatActivity extends ChatActivity implements ChatManager.ChatListener, MatchManager.ChatListListener {

    private CircleImageView avatarView;
    /**
     * One image options set serves the toolbar avatar: RGB_565 uses two bytes per pixel with no
     * alpha, the same placeholder covers empty URI, failure and loading, and images are cached on
     * disk.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .showImageForEmptyUri(R.mipmap.ic_loading_icon)
            .showImageOnFail(R.mipmap.ic_loading_icon)
            .showImageOnLoading(R.mipmap.ic_loading_icon)
            .cacheOnDisk(true)
            .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Listeners go on before initChannel, and initChannel must run before initToolbar because
        // initToolbar dereferences chat for its icon and holder id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_chat_activty);
        MatchManager.getInstance().addListener(this);
        ChatManager.getInstance().addListener(this);
        initFragments();
        initChannel();
        initToolbar();
    }

    /**
     * The fragments are found by id in the inflated layout, so this needs setContentView to have
     * run; the null checks keep references already held, and hideInputChoose runs only on the
     * first lookup.
     */
    private void initFragments() {
        FragmentManager manager = getSupportFragmentManager();
        if(inputShowFragment == null) {
            inputShowFragment = (ChatInputShowFragment)manager.findFragmentById(R.id.single_chat_activity_chatinput);
        }

        if (inputChooseFragment == null) {
            inputChooseFragment = (InputChooseFragment)manager.findFragmentById(R.id.fragment_input_choose);
            hideInputChoose();
        }

    }

    /**
     * getExtras() must be non-null with a "channel" entry, which start() supplies; the chat looked
     * up here is the shared chat field used by the toolbar, the menu and onDestroy.
     */
    private void initChannel() {
        chatChannel = getIntent().getExtras().getString("channel");
        chat = MatchManager.getInstance().findChatByChannel(chatChannel);
        refreshInputFragment();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.selector_home_as_upindicator));
        // Avatar is a square of 40 dp on each side, turned into pixels through dpToPx.
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                AppUtils.dpToPx(this, 40.0F), AppUtils.dpToPx(this, 40.0F));
        avatarView = new CircleImageView(this);
        avatarView.setLayoutParams(mLayoutParams);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder id is turned into a String by concatenation; the cast needs chat to
                // be a ChatSingle.
                String userId = ""+((ChatSingle)chat).getHolderId();
                ProfileActivity.startWithUserId(SingleChatActivity.this, userId, 5);
            }
        });
        // Gravity.CENTER centres the custom avatar view in the action bar at the same 40 dp size.
        final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                AppUtils.dpToPx(this, 40.0F), AppUtils.dpToPx(this, 40.0F), Gravity.CENTER);
        actionBar.setCustomView(avatarView, layoutParams);

        // Loads the chat icon asynchronously; the placeholder from displayOptions shows until it
        // arrives or if it fails.
        ImageLoader.getInstance().displayImage(chat.getmChatIcon(), avatarView, displayOptions);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.single_chat_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; block and unmatch act only from the dialog's positive button,
        // and every case still reaches super.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
            case R.id.single_chat_activity_block_item: {
                showConfirmDialog(R.string.block_user_string, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MatchManager.getInstance().blockUser((ChatSingle) chat);
                    }
                });
                break;
            }
            case R.id.single_chat_activity_unmatch_item: {
                showConfirmDialog(R.string.unmatch_user_string, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MatchManager.getInstance().cancelMatching((ChatSingle) chat);
                    }
                });
                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The negative button has no listener, so it only dismisses the dialog and the action is
     * dropped.
     */
    private void showConfirmDialog(int stringId, DialogInterface.OnClickListener mListener) {
        new AlertDialog.Builder(this)
                .setMessage(stringId)
                .setPositiveButton("ok", mListener)
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .create().show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Chat type 0 shows the unmatch item and any other type shows the block item, so exactly
        // one of them is visible.
        boolean isMatchChat = (chat.getmChatType() == Chat.MATCH_CHAT);
        menu.findItem(R.id.single_chat_activity_unmatch).setVisible(isMatchChat);
        menu.findItem(R.id.single_chat_activity_block).setVisible(!isMatchChat);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Helper to launch this screen with the channel extra that initChannel reads back.
     */
    public static void start(Context context, String channel) {
        Intent starter = new Intent(context, SingleChatActivity.class);
        starter.putExtra("channel", channel);
        context.startActivity(starter);
    }

    @Override
    public void onChatAdded(ChatSingle chat) {

    }

    @Override
    public void onRelationsLoaded() {

    }

    @Override
    public void onHistoryLoaded(String channel, int chatType) {
        // Reacts only to a single chat whose channel is this screen's, refreshing the
        // input area and the message list.
        if(Chat.isSingleChat(chatType) && channel.equals(this.chatChannel)) {
            refreshInputFragment();
            reloadMessages();
        }
    }

    @Override
    public void onChatRemoved(String id, int index) {
        // Matches against chat.getId() rather than the channel and ignores the index, closing the
        // screen when this chat is removed.
        if (id.equals(chat.getId()))
            finish();
    }

    @Override
    public void onHistoryLoadFailed(String channel, int chatType) {
        // Same filter as onHistoryLoaded, but it only reloads messages and keeps the screen open.
        if(Chat.isSingleChat(chatType) && channel.equals(this.chatChannel)) {
            reloadMessages();
        }
    }

    @Override
    public void onChatsLoaded() {

    }



    @Override
    protected void onDestroy() {
        // Unregisters from both managers so they stop calling this destroyed activity. It then
        // marks the chat read and broadcasts its channel so receivers can refresh.
        super.onDestroy();
        MatchManager.getInstance().removeListener(this);
        ChatManager.getInstance().removeListener(this);
        chat.isReadMessage = true;
        Intent sintent = new Intent("messageRefreshReciver");
        sintent.putExtra("chatChannel", chat.getChatChannel());
        sintent.putExtra("action", "messageRefreshReciver");
        sendBroadcast(sintent);
    }

    @Override
    public void onMatchReceived(BaseMessage message) {
        // Both message callbacks defer entirely to ChatActivity.
        super.onMatchReceived(message);
    }

    @Override
    public void onLikeReceived(BaseMessage message) {
        super.onLikeReceived(message);
    }
}
