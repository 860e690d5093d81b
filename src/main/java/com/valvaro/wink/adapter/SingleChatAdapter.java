/*
 * Lists one-to-one chats in a swipe-menu RecyclerView. Each row shows the chat avatar and a
 * preview of the first message in the chat's list, with a date or a time. It also shows a
 * send-status icon for the current user's own messages and an unread dot. The chat type is the
 * view type, and SingleChatMenuCreator uses it to choose an "unmatch" or "block" swipe item.
 * Tapping a row marks the chat read, opens it and recomputes HomeActivity's unread badge from
 * MatchManager's chats. onItemDeleted and insertItem only send notifies, while moveItem also
 * reorders chatList itself.
 */
package com.valvaro.wink.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.valvaro.wink.R;
import com.valvaro.wink.UserManager;
import com.valvaro.wink.util.AppUtils;
import com.valvaro.wink.util.FontManager;
import com.valvaro.wink.im.BaseMessage;
import com.valvaro.wink.im.Chat;
import com.valvaro.wink.im.MessageTypes;
import com.valvaro.wink.im.ChatSingle;
import com.valvaro.wink.model.MatchManager;
import com.valvaro.wink.ui.HomeActivity;
import com.valvaro.wink.ui.SingleChatActivity;
import com.valvaro.wink.widget.FontTextView;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;

import java.util.List;

public class SingleChatAdapter extends SwipeMenuAdapter implements View.OnClickListener
{
	private Context context;
	private List<ChatSingle> chatList;
	private SingleChatMenuCreator menuCreator;

	private DisplayImageOptions imageOptions;

	public SingleChatAdapter(Context context, List<ChatSingle> chatList)
	{
		this.context = context;
		this.chatList = chatList;
		this.menuCreator = new SingleChatMenuCreator();
		// Avatars are drawn with rounded corners whose radius comes from a dimension resource.
		this.imageOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(context.getResources()
		.getDimensionPixelSize(R.dimen.groupchat_newuser_icon_wh))).cacheOnDisk(true).considerExifParams(true)
		.showImageForEmptyUri(R.mipmap.ic_loading_icon).showImageOnFail(R.mipmap.ic_loading_icon)
		.showImageOnLoading(R.mipmap.ic_loading_icon).build();
	}

	@Override
	public View onCreateContentView(ViewGroup parent, int viewType)
	{
		// Inflates only the row content; the swipe adapter hands the resulting view to
		// onCompatCreateViewHolder as realContentView.
		return LayoutInflater.from(context).inflate(R.layout.item_single_chat, null);
	}

	@Override
	public RecyclerView.ViewHolder onCompatCreateViewHolder(View realContentView, int viewType)
	{
		return createChatViewHolder(realContentView, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindChatItem((SingleChatViewHolder) holder, position);
	}

	public SingleChatViewHolder createChatViewHolder(View contentView, int viewType)
	{
		return new SingleChatViewHolder(contentView);
	}

	public void bindChatItem(SingleChatViewHolder holder, int position)
	{
		ChatSingle chat = chatList.get(position);
		// The tag is refreshed on each bind so a recycled row opens the chat it now shows.
		holder.itemView.setTag(chat);
		holder.itemView.setOnClickListener(this);

		ImageLoader.getInstance().displayImage(chat.getmChatIcon(), holder.avatarView, imageOptions);

		List<BaseMessage> messages = chat.getmMessages();
		String messageString,timeString;
		if (messages != null && messages.size() > 0)
		{
			// The message at index 0 is the one previewed.
			BaseMessage message = messages.get(0);
			// Message types other than text, image and location show an empty preview.
			messageString = "";

			switch (message.getMessageType())
			{
				case MessageTypes.TEXT:
					messageString = message.getMessageContent();
					break;
				case MessageTypes.IMAGE:
					messageString = context.getResources().getString(R.string.note_picture);
					break;
				case MessageTypes.LOCATION:
					messageString = context.getResources().getString(R.string.note_location);
					break;
			}
			holder.messageText.setText(messageString);

			long messageTime= message.getTimeStamp();
			// A message from an earlier day shows its date; one from today shows only its time.
			int daysAgo = AppUtils.daysBetween(System.currentTimeMillis(),messageTime);
			if(daysAgo>0)
			{
				timeString=AppUtils.formatDate(messageTime);
			}else
			{
				timeString=AppUtils.formatTime(messageTime);
			}
			holder.timeText.setText(timeString);

			// The status icon applies only to messages sent by the current user; others always
			// hide it.
			if (message.getUserId() == UserManager.getInstance().getCurrentUser().getId())
			{
				// 0: sent, 1: sending, 2: send failed
				switch (message.getSendStatus())
				{
					case 0:
						holder.sendingIcon.setVisibility(View.GONE);
						break;
					case 1:
						holder.sendingIcon.setVisibility(View.VISIBLE);
						holder.sendingIcon.setImageResource(R.mipmap.ic_message_sending);
						break;
					case 2:
						holder.sendingIcon.setVisibility(View.VISIBLE);
						holder.sendingIcon.setImageResource(R.mipmap.ic_message_send_fail);
						break;
				}
			} else
			{
				holder.sendingIcon.setVisibility(View.GONE);
			}

			if (!chat.isReadMessage)
			{
				holder.unreadDot.setVisibility(View.VISIBLE);
			} else
			{
				holder.unreadDot.setVisibility(View.INVISIBLE);
			}
		} else
		{
			// A chat with no messages hides both indicators, shows a placeholder chosen by chat
			// type and clears the time.
			holder.unreadDot.setVisibility(View.INVISIBLE);
			holder.sendingIcon.setVisibility(View.GONE);

			// chat type 0: match chat, 1: VIP chat
			switch (chat.getmChatType())
			{
				case Chat.VIP_CHAT:
					holder.messageText.setText(context.getString(R.string.vip_chat_no_message));
					break;
				case Chat.MATCH_CHAT:
					holder.messageText.setText(context.getString(R.string.match_chat_no_message));
					break;
			}
			holder.timeText.setText("");
		}
	}

	@Override
	public int getItemCount()
	{
		return chatList.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		// The chat type doubles as the view type, which is how onCreateMenu learns which menu to
		// build.
		return chatList.get(position).getmChatType();
	}

	class SingleChatViewHolder extends RecyclerView.ViewHolder
	{
		public ImageView avatarView;
		public FontTextView messageText;
		public FontTextView timeText;
		public ImageView sendingIcon;
		public ImageView unreadDot;

		public SingleChatViewHolder(View itemView)
		{
			super(itemView);
			avatarView = (ImageView) itemView.findViewById(R.id.iv_user_icon);
			messageText = (FontTextView) itemView.findViewById(R.id.tv_message_content);
			timeText = (FontTextView) itemView.findViewById(R.id.tv_time);
			sendingIcon = (ImageView) itemView.findViewById(R.id.iv_message_sending);
			unreadDot = (ImageView) itemView.findViewById(R.id.iv_red_black_point);
		}
	}

	@Override
	public void onClick(View view)
	{
		ChatSingle chatSingle = (ChatSingle) view.getTag();
		// The chat is marked read before the badge is recomputed, so it no longer counts as
		// unread.
		chatSingle.isReadMessage = true;
		SingleChatActivity.start(context, chatSingle.getChatChannel());
		updateUnreadBadge();
	}

	/**
	 * Scans MatchManager's chats rather than this adapter's list, and shows the HomeActivity dot
	 * if any chat is unread.
	 */
	public void updateUnreadBadge()
	{
		boolean show = false;
		for (ChatSingle chatSingle : MatchManager.getInstance().getSingleChats())
		{
			if (!chatSingle.isReadMessage)
			{
				show = true;
				break;
			}
		}
		((HomeActivity) context).setUnreadPointVisible(show);
	}

	/**
	 * Item操作Menu构造器。
	 */
	public SingleChatMenuCreator getMenuCreator()
	{
		return menuCreator;
	}

	/**
	 * Item操作Menu创建器。
	 *
	 */
	public class SingleChatMenuCreator implements SwipeMenuCreator
	{

		private Resources resources = context.getResources();
		private int menuHeight = -1;
		private int menuWidth = resources.getDimensionPixelSize(R.dimen.single_chat_item_menu_width);
		/**
		 * The text size is read as a plain integer resource, not a dimension.
		 */
		private int textSize = resources.getInteger(R.integer.single_chat_item_menu_text_size);
		private int textColor = resources.getColor(R.color.white);

		SingleChatMenuCreator()
		{
		}



		@Override
		public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType)
		{
			// The menu is chosen by view type, which is the chat type: a match chat gets "unmatch",
			// a VIP chat gets "block", and any other chat gets no swipe items.
			switch (viewType)
			{
				case Chat.MATCH_CHAT:
					rightMenu.addMenuItem(createMenuItem(context.getString(R.string.unmatch)));
					break;
				case Chat.VIP_CHAT:
					rightMenu.addMenuItem(createMenuItem(context.getString(R.string.block)));
					break;
			}
		}

		/**
		 * Every swipe item shares the same background, font, color, size, width and height; only
		 * the title differs.
		 */
		private SwipeMenuItem createMenuItem(String title)
		{
			return new SwipeMenuItem(context).setBackground(R.color.single_chat_item_menu_background)
			.setText(title).setTextSize(textSize).setTextColor(textColor)
			.setTextTypeface(FontManager.getInstance().getTypeface()).setWidth(menuWidth).setHeight(menuHeight);
		}

	}

	/**
	 * Only notifies, so chatList must already lack the item or the item count and the list would
	 * disagree.
	 */
	public void onItemDeleted(String channel, int position)
	{
		notifyItemRemoved(position);
	}

	/**
	 * Only notifies index 0, so the new chat must already be at the front of chatList.
	 */
	public void insertItem(ChatSingle newChat)
	{
		notifyItemInserted(0);
	}
	public void moveItem(int fromPosition, int toPosition)
	{
		// Moving from 3 to 1 inserts a copy of item 3 at index 1, which shifts the original to
		// index 4 (fromPosition + 1), where it is removed; this works when toPosition is before
		// fromPosition.
		if (fromPosition != toPosition)
		{
			chatList.add(toPosition, chatList.get(fromPosition));
			chatList.remove(fromPosition + 1);
			notifyItemMoved(fromPosition, toPosition);
		}
		// The target row is rebound even when the positions are equal, so its updated content is
		// shown.
		notifyItemChanged(toPosition);
	}
}
