package com.valvaro.wink.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.valvaro.wink.R;
import com.valvaro.wink.adapter.GroupNewUserAdapter;
import com.valvaro.wink.im.Chat;
import com.valvaro.wink.im.ChatGroup;
import com.valvaro.wink.model.ChatManager;
import com.valvaro.wink.model.GroupChatManager;
import com.valvaro.wink.ui.fragment.ChatInputShowFragment;
import com.valvaro.wink.ui.fragment.InputChooseFragment;
import com.valvaro.wink.util.ToastUtil;
import com.valvaro.wink.widget.CustomLinearLayoutManager;

/**
 * One chat room, chosen by the "channel" extra: the group counterpart of SingleChatActivity, with
 * the room's newest members above the messages. Its menu quits the room, which closes the screen.
 */
public class GroupChatActivity extends ChatActivity implements ChatManager.ChatListener,
        GroupChatManager.GroupListener, GroupChatManager.ReportListener, GroupChatManager.UserListener {

    private GroupNewUserAdapter userAdapter;

    public static void start(Context context, String channel) {
        Intent starter = new Intent(context, GroupChatActivity.class);
        starter.putExtra("channel", channel);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chat);
        ChatManager.getInstance().addListener(this);
        GroupChatManager.getInstance().addGroupListener(this);
        GroupChatManager.getInstance().addReportListener(this);
        GroupChatManager.getInstance().addUserListener(this);

        FragmentManager manager = getSupportFragmentManager();
        inputShowFragment = (ChatInputShowFragment) manager.findFragmentById(R.id.single_chat_activity_chatinput);
        inputChooseFragment = (InputChooseFragment) manager.findFragmentById(R.id.fragment_input_choose);
        hideInputChoose();

        chatChannel = getIntent().getStringExtra("channel");
        chat = GroupChatManager.getInstance().findGroupByChannel(chatChannel);
        refreshInputFragment();

        RecyclerView usersView = (RecyclerView) findViewById(R.id.rv_new_users);
        usersView.setLayoutManager(new CustomLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        userAdapter = new GroupNewUserAdapter(this, ((ChatGroup) chat).getGroupNewUserList());
        usersView.setAdapter(userAdapter);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.selector_home_as_upindicator));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(((ChatGroup) chat).getRoom_name());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_chat_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.group_chat_activity_quit_item:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.quit_room_string)
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GroupChatManager.getInstance().quitRoom(Integer.parseInt(chat.getId()));
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onHistoryLoaded(String channel, int chatType) {
        // The room's history came in.
        if (chatType == Chat.GROUP_CHAT && channel.equals(chatChannel)) {
            reloadMessages();
        }
    }

    @Override
    public void onHistoryLoadFailed(String channel, int chatType) {
    }

    @Override
    public void onRoomsUpdated() {
    }

    @Override
    public void onRoomJoinChanged(int id, boolean join) {
    }

    @Override
    public void onRoomQuit(int id) {
        if (chat.getId().equals("" + id)) {
            finish();
        }
    }

    @Override
    public void onGroupUsersChanged() {
        userAdapter.setUsers(((ChatGroup) chat).getGroupNewUserList());
    }

    @Override
    public void onGroupUserAdded(ChatGroup group) {
        if (group == chat) {
            userAdapter.setUsers(group.getGroupNewUserList());
        }
    }

    @Override
    public void onPicReported(String picUrl) {
        ToastUtil.show(this, R.string.picture_reported, Toast.LENGTH_SHORT);
    }

    @Override
    public void onReportFailed(String picUrl) {
        ToastUtil.show(this, R.string.network_error, Toast.LENGTH_SHORT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ChatManager.getInstance().removeListener(this);
        GroupChatManager.getInstance().removeGroupListener(this);
        GroupChatManager.getInstance().removeReportListener(this);
        GroupChatManager.getInstance().removeUserListener(this);
        chat.isReadMessage = true;
    }
}
