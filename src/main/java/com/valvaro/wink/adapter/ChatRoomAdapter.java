/*
 * Lists chat rooms in a RecyclerView, using one of two row layouts depending on whether the user
 * has joined the room. Rooms not yet joined show a title and a join button. Joined rooms show a
 * preview of their first message, its time, and up to four new-member avatars. Each row and join
 * button is tagged with its ChatGroup. onClick reads that tag back and either opens the group chat
 * or asks GroupChatManager to join by numeric room id.
 */
package com.valvaro.wink.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvaro.wink.R;
import com.valvaro.wink.User;
import com.valvaro.wink.util.AppUtils;
import com.valvaro.wink.im.BaseMessage;
import com.valvaro.wink.im.MessageTypes;
import com.valvaro.wink.im.ChatGroup;
import com.valvaro.wink.model.GroupChatManager;
import com.valvaro.wink.widget.CircleImageView;

import java.util.List;

public class ChatRoomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    
    /**
     * Loading, empty-URL and failure cases all show the same placeholder icon; RGB_565 decodes
     * small avatars with no alpha channel.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
    .bitmapConfig(Bitmap.Config.RGB_565)
    .showImageForEmptyUri(R.mipmap.ic_loading_icon)
    .showImageOnFail(R.mipmap.ic_loading_icon)
    .showImageOnLoading(R.mipmap.ic_loading_icon)
    .cacheOnDisk(true)
    .build();
    
    private List<ChatGroup> groups;
	private Context context;
	private LayoutInflater inflater;
	
	public ChatRoomAdapter(Context context, List<ChatGroup> groups) {
		this.groups = groups;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;
		View view = null;
		// getItemViewType only returns 1 or 2, so one of these cases always sets the holder.
		switch (viewType) {
		case 1: // room not joined yet
		    view = inflater.inflate(R.layout.item_fragment_chatroom, parent, false);
		    holder = new JoinRoomHolder(view);
		    break;
		case 2: // joined room
		    view = inflater.inflate(R.layout.item_fragment_chatroom_show_newuser, parent, false);
		    holder = new NewUserRoomHolder(view);
		    break;
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ChatGroup group = groups.get(position);
		// Tags the row with its room so onClick can recover it from the clicked view.
		holder.itemView.setTag(group);
		switch (getItemViewType(position)) {
		case 1:
			bindJoinRoom((JoinRoomHolder) holder, group, position);
			break;
		case 2:
			bindNewUserRoom((NewUserRoomHolder) holder, group, position);
			break;
		}
	}

	@Override
	public int getItemCount() {
		return groups.size();
	}
	
	@Override
	public int getItemViewType(int position) {
        ChatGroup group = groups.get(position);
		// Joined rooms map to type 2 and other rooms to type 1; onBindViewHolder casts the holder
		// according to this same value.
		return group.isJoin() ? 2 : 1;
	}

    /**
     * Binds a joined room: latest message preview and up to four new-user avatars.
     */
    
    private void bindNewUserRoom(NewUserRoomHolder holder, ChatGroup group, int position) {
        holder.titleView.setText(group.getRoom_name());
        List<BaseMessage> baseMessages=group.getmMessages();
        if (baseMessages!=null && baseMessages.size()>0) {
            // The message at index 0 is used as the preview; any message type other than text,
            // image or location leaves the preview empty.
            BaseMessage message=baseMessages.get(0);
            String content="";
            switch (message.getMessageType()){
            	case MessageTypes.TEXT:
                    content=message.getMessageContent();
            		break;
            	case MessageTypes.IMAGE:
            		content=context.getString(R.string.note_picture);
            		break;
            	case MessageTypes.LOCATION:
            		content=context.getString(R.string.note_location);
            		break;
            }
            holder.contentView.setText(content);
            long timestamp=message.getTimeStamp();
            String timeText;
            // Messages from an earlier day show a date and same-day messages show only the time;
            // the choice depends on AppUtils.daysBetween.
            if(AppUtils.daysBetween(System.currentTimeMillis(), timestamp)>0){
            	timeText=AppUtils.formatDate(timestamp);
            }else{
            	timeText=AppUtils.formatTime(timestamp);
            }
            holder.timeView.setText(timeText);
            holder.contentView.setVisibility(View.VISIBLE);
            holder.timeView.setVisibility(View.VISIBLE);
        }else{
        	holder.contentView.setVisibility(View.GONE);
            holder.timeView.setVisibility(View.GONE);
        }
        
        // The unread dot is shown for every joined room, whatever its messages are.
        holder.unreadPoint.setVisibility(View.VISIBLE);        
        List<User> users=group.getGroupNewUserList();
        // All four avatars are hidden first because holders are reused; a row that once showed
        // four users would otherwise keep stale icons.
        holder.fourthUserIcon.setVisibility(View.INVISIBLE);
        holder.thirdUserIcon.setVisibility(View.INVISIBLE);
        holder.secondUserIcon.setVisibility(View.INVISIBLE);
        holder.firstUserIcon.setVisibility(View.INVISIBLE);
        
        if(users!=null && users.size()>0){
            // Lists longer than four are cut to four.
            int size= users.size()>4?4:users.size();
            // The cases fall through on purpose: a size of 3 enters at case 3 and fills the third,
            // second and first icons, leaving the fourth hidden.
            switch (size){
                case 4:
                    ImageLoader.getInstance().displayImage(users.get(3).getUrl_small(),holder.fourthUserIcon,displayOptions);
                    holder.fourthUserIcon.setVisibility(View.VISIBLE);
                case 3:
                    ImageLoader.getInstance().displayImage(users.get(2).getUrl_small(),holder.thirdUserIcon,displayOptions);
                    holder.thirdUserIcon.setVisibility(View.VISIBLE);
                case 2:
                    ImageLoader.getInstance().displayImage(users.get(1).getUrl_small(),holder.secondUserIcon,displayOptions);
                    holder.secondUserIcon.setVisibility(View.VISIBLE);
                case 1:
                    ImageLoader.getInstance().displayImage(users.get(0).getUrl_small(),holder.firstUserIcon,displayOptions);
                    holder.firstUserIcon.setVisibility(View.VISIBLE);
                default:
                    break;
            }
        }
    }
    
	
	private void bindJoinRoom(JoinRoomHolder holder, ChatGroup group, int position) {
        // The same click listener handles the row and the button; the tag set below tells onClick
        // which room was tapped.
        holder.joinButton.setOnClickListener(this);
        holder.titleView.setText(group.getRoom_name());
        holder.joinButton.setVisibility(View.VISIBLE);
        holder.joinButton.setTag(group);
    }
	
	@Override
	public void onClick(View v) {
	    // Depends on the clicked view carrying a ChatGroup tag; onBindViewHolder tags the row and
	    // bindJoinRoom tags the join button.
	    ChatGroup room = (ChatGroup) v.getTag();
		switch (v.getId()) {
		case R.id.fragment_chatroom_item:
		    if(room.isJoin()) {
		        GroupChatManager.getInstance().openGroupChat(context, room);
		    }else{
		        // Tapping a row that is not joined yet joins the room, the same as the join
		        // button; the id string must parse as an int or parseInt throws
		        // NumberFormatException.
		        GroupChatManager.getInstance().joinRoom(Integer.parseInt(room.getId()));
		    }
		    break;
		case R.id.tv_chatroom_item_join:
		    GroupChatManager.getInstance().joinRoom(Integer.parseInt(room.getId()));
		    break;
		}
	}

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unhandled, so nothing is consumed.
        return false;
    }
	
	/**
	 * Holder for rooms not yet joined; the adapter is registered as the click listener once here,
	 * not on each bind.
	 */
	class JoinRoomHolder extends RecyclerView.ViewHolder {
		public TextView titleView;
		public TextView joinButton;
		public RelativeLayout itemLayout;

		public JoinRoomHolder(View itemView) {
			super(itemView);
			itemLayout = (RelativeLayout) itemView.findViewById(R.id.fragment_chatroom_item);
			itemLayout.setOnClickListener(ChatRoomAdapter.this);
			itemLayout.setOnLongClickListener(ChatRoomAdapter.this);
			titleView = (TextView) itemView.findViewById(R.id.tv_chatroom_item_title);
			joinButton = (TextView) itemView.findViewById(R.id.tv_chatroom_item_join);
			joinButton.setOnClickListener(ChatRoomAdapter.this);
		}
	}	
	
	
	
	/**
	 * Holder for joined rooms, with four fixed avatar slots that bindNewUserRoom shows or hides.
	 */
	class NewUserRoomHolder extends RecyclerView.ViewHolder {
		public TextView titleView;
		public TextView contentView;
		public TextView timeView;
		public ImageView unreadPoint;
		public RelativeLayout itemLayout;
		
		public CircleImageView firstUserIcon;
		public CircleImageView secondUserIcon;
		public CircleImageView thirdUserIcon;
		public CircleImageView fourthUserIcon;

		public NewUserRoomHolder(View itemView) {
			super(itemView);
			itemLayout = (RelativeLayout) itemView.findViewById(R.id.fragment_chatroom_item);
			itemLayout.setOnClickListener(ChatRoomAdapter.this);
			itemLayout.setOnLongClickListener(ChatRoomAdapter.this);
			titleView = (TextView) itemView.findViewById(R.id.tv_chatroom_item_title);
			contentView = (TextView) itemView.findViewById(R.id.tv_chatroom_item_content);
			unreadPoint = (ImageView) itemView.findViewById(R.id.iv_chatroom_item_unread_point);
			timeView = (TextView) itemView.findViewById(R.id.tv_chatroom_item_time);
			
			firstUserIcon=(CircleImageView) itemView.findViewById(R.id.user_first);
			secondUserIcon=(CircleImageView) itemView.findViewById(R.id.user_second);
			thirdUserIcon=(CircleImageView) itemView.findViewById(R.id.user_third);
			fourthUserIcon=(CircleImageView) itemView.findViewById(R.id.user_fourth);
		}
	}
}
