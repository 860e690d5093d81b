/*
 * Routes incoming IM messages and publishes outgoing ones. receiveMessage parses raw channel
 * content and handleMessage sends content messages to the matching group or single chat. It hands
 * like, match, block, unmatch and group-join messages to MatchManager, ChatManager or
 * GroupChatManager, then may post a system notification while the app is paused. Outgoing messages
 * go through sendMessage to PubNub. For content messages the publish result sets the send status
 * and reaches SendStatusListener objects on the UI thread. Listener lists are kept per kind, and
 * most notifications are posted to the UI thread.
 */
package com.valvaro.wink.model;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.valvaro.wink.CurrentUser;
import com.valvaro.wink.NearbyUser;
import com.valvaro.wink.R;
import com.valvaro.wink.UserManager;
import com.valvaro.wink.WinkApplication;
import com.valvaro.wink.analytics.EventUtils;
import com.valvaro.wink.listener.ChatEventListener;
import com.valvaro.wink.util.NotificationHelper;
import com.valvaro.wink.im.BaseMessage;
import com.valvaro.wink.im.Chat;
import com.valvaro.wink.im.ChatGroup;
import com.valvaro.wink.im.ChatSingle;
import com.valvaro.wink.im.MessageFactory;
import com.valvaro.wink.im.MessageTypes;
import com.valvaro.wink.im.PubNubManager;
import com.valvaro.wink.ui.HomeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageManager {
	private static volatile MessageManager instance;
	/**
	 * Notified through notifyChatUpdated whenever a message is appended to a group or single chat.
	 */
	private ArrayList<ChatEventListener> chatEventListeners = new ArrayList<ChatEventListener>();
	private List<MessageListener> messageReceiveListeners = new ArrayList<MessageListener>();
	private List<SendStatusListener> sendStatusListeners = new ArrayList<SendStatusListener>();
	
	/**
	 * Double-checked lazy creation; the volatile field makes the finished instance visible to the
	 * check outside the lock.
	 */
	public static MessageManager getInstance() {
		if(instance == null) {
			synchronized(MessageManager.class) {
				if(instance == null) {
					instance = new MessageManager();
				}
			}
		}
		return instance;
	}
	
	/**************************** Chat Transient Notification ******************/
	public synchronized void addChatListener(ChatEventListener listener) {
		this.chatEventListeners.add(listener);
	}
	
	public synchronized void removeChatListener(ChatEventListener listener) {
		if(!this.chatEventListeners.isEmpty())
			this.chatEventListeners.remove(listener);
	}
	
	/**
	 * A message arriving on the user's own channel is looked up by the sender's channel, since
	 * single chats store the other party's channel. If no chat matches, the message is dropped and
	 * null is returned.
	 */
	public Chat handleSingleChat(final BaseMessage message, String channel) {
		if(channel.equals(UserManager.getInstance().getCurrentUser()
				.getImChannelId())) {
			channel = message.getSenderChannelId();
		}
		final ChatSingle chat = MatchManager.getInstance().findChatByChannel(channel);	
		if(chat != null) {
			ChatManager.getInstance().appendMessage(message, chat);
			if(Chat.isSingleChat(chat.getmChatType())) {
				WinkModel.runInBackground(new Runnable() {
					
					@Override
					public void run() {
					}
				});
			}
			this.notifyChatUpdated(message, chat);
		}
		return chat;
	}
	
	/**
	 * Routes a received message to its chat or to the type handler, then notifies the user if needed.
	 * @param message
	 * @param channel
	 */
	public synchronized void handleMessage(BaseMessage message, String channel) {
		// notifyUser runs for every message whichever branch handled it, including content
		// messages whose chat was not found.
		if (MessageTypes.isContentMessageType(message.getMessageType())) {
			if (message.getChatType() == Chat.GROUP_CHAT) {
				// Group messages are matched by the channel they arrived on, and a message for an
				// unknown group is dropped.
				ChatGroup group = GroupChatManager.getInstance().findGroupByChannel(channel);
				if (group != null) {
					ChatManager.getInstance().appendMessage(message, group);
					this.notifyChatUpdated(message, group);
				}
			} else if (Chat.isSingleChat(message.getChatType())) {
				this.handleSingleChat(message, channel);
			}
		} else {
			dispatchByType(message, channel);
		}
		
		notifyUser(message);
	}
	
	public synchronized void addMessageListener(MessageListener receiver) {
		this.messageReceiveListeners.add(receiver);
	}
	
	public synchronized void removeMessageListener(MessageListener receiver) {
		this.messageReceiveListeners.remove(receiver);
	}
	
	/*
	 * Handles non-content messages by their type
	 */
	private synchronized void dispatchByType(BaseMessage message, String channel) {
		switch (message.getMessageType()) {
			case MessageTypes.LIKE:
				notifyLikeReceived(message);
				break;
			case MessageTypes.MATCH:
				// A VIP-type match only gets or creates the single chat through ChatManager,
				// without notifying MessageListener objects.
				if (message.getChatType() == Chat.VIP_CHAT) {
					ChatManager.getInstance().getSingleChatForMessage(
							message, channel);
				} else {
					this.notifyMatchReceived(message);
				}
				break;
			// The chat removed is the one whose id equals the sender's channel id, the same rule
			// the unmatch branch uses.
			case MessageTypes.BLOCK:
				MatchManager.getInstance().removeChat(message.getSenderChannelId());
				break;
			case MessageTypes.UNMATCH:
				// delete chat
				MatchManager.getInstance().removeChat(message.getSenderChannelId());
				break;
			case MessageTypes.GROUP_JOIN:
				GroupChatManager.getInstance().addUserToGroup(channel,message);
				break;
			default:
				break;
		}
	}

	/**
	 * Listeners hear only about likes that added a new relation, so a second like from the same
	 * user is silent.
	 */
	private void notifyLikeReceived(final BaseMessage message) {
		if (MatchManager.getInstance().addMatch(message)) {
			if (messageReceiveListeners != null) {
				WinkModel.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						for (MessageListener listener : messageReceiveListeners) {
							listener.onLikeReceived(message);
						}
					}
				});
			}
		}
	}

	/**
	 * A match is ignored when a chat on the sender's channel already exists. Otherwise the chat is
	 * obtained with Chat.MATCH_CHAT before listeners are told.
	 */
	private void notifyMatchReceived(final BaseMessage message) {
		boolean alreadyExist = false;
		if (MatchManager.getInstance().getSingleChats() != null) {
			for (Chat chat : MatchManager.getInstance().getSingleChats()) {
				if (chat.getChatChannel().equals(message.getSenderChannelId())) {
					alreadyExist = true;
					break;
				}
			}
		}
		if (!alreadyExist) {
			ChatManager.getInstance().getOrCreateSingleChat(
					"" + message.getUserId(), message.getSenderChannelId(),
					message.getImagePath(), Chat.MATCH_CHAT);
			if (messageReceiveListeners != null) {
				WinkModel.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						for (MessageListener listener : messageReceiveListeners) {
							listener.onMatchReceived(message);
						}
					}
				});
			}
		}
	}
	
	/***************************** Transient Callback **************************/
	private synchronized void notifyChatUpdated(final BaseMessage message, final Chat chat) {
		if(chat != null && !this.chatEventListeners.isEmpty()) {
			WinkModel.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					for(ChatEventListener listener : chatEventListeners) {
						listener.onChatMessage(chat, message);
					}
				}
			});
			
		}
	}
	
	/**************************** Casts **********************************/
	// receive message from cast message
	public void receiveMessage(String channel, String content, long timestamp) {
		BaseMessage message;
		try {
			//create message from json string
			message = MessageFactory.fromJsonWithTimestamp(content, timestamp);
			MessageManager.getInstance().handleMessage(message, channel);
		} catch (JsonSyntaxException e) {
			//not an im message
		}
	}
	
	/**
	 * Posts only while the app is paused, and never for group content, group joins, blocks,
	 * unmatches or likes when the current user's gender is 0. Likes and matches get their own
	 * text, and other types pass null so the default text is used. Example: a MATCH while paused
	 * shows the new-match string.
	 */
	private void notifyUser(BaseMessage message) {
		int type = message.getMessageType();
		if(WinkApplication.isAppPaused()&&
				!(MessageTypes.isContentMessageType(type)&&message.getChatType()==Chat.GROUP_CHAT)&&
				type!=MessageTypes.GROUP_JOIN &&
				type!=MessageTypes.BLOCK &&
				type!=MessageTypes.UNMATCH&&
				!(type==MessageTypes.LIKE&&UserManager.getInstance().getCurrentUser().getGender()==0))
		{
			String defaultMessage=null;
			if (type==MessageTypes.LIKE) {
				defaultMessage=WinkApplication.getAppContext().getString(R.string.you_have_a_new_like);
			}
			if (type==MessageTypes.MATCH) {
				defaultMessage=WinkApplication.getAppContext().getString(R.string.you_have_a_new_match);
			}
			showNotification(WinkApplication.getAppContext(),defaultMessage);
		}
	}
	
	/*************************** Chat Message Sending ***********************************/
	public synchronized void addSendStatusListener(SendStatusListener listener) {
		sendStatusListeners.add(listener);
	}
	
	public void removeSendStatusListener(SendStatusListener listener) {
		sendStatusListeners.remove(listener);
	}
	
	/**
	 * The status is set to 2 even when no listener is registered.
	 */
	private void notifySendFailed(final String channel, final BaseMessage message) {
		message.setSendStatus(2);
		if(sendStatusListeners != null && sendStatusListeners.size() > 0) {

			WinkModel.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					for(SendStatusListener listener : sendStatusListeners) {
						listener.onSendFailed(channel, message);
					}
				}
			});
		}
	}

	/**
	 * The status is set to 0 even when no listener is registered.
	 */
	private void notifySendSucceeded(final String channel, final BaseMessage message) {
		message.setSendStatus(0);
		if(sendStatusListeners != null && sendStatusListeners.size() > 0) {
			WinkModel.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					for(SendStatusListener listener : sendStatusListeners) {
						listener.onSendSucceeded(channel, message);
					}
				}
			});
		}
	}
	
	/**
	 * The greeting is a VIP chat message, and its server time is passed as a double.
	 */
	public void sendGreeting(NearbyUser user, CurrentUser currentUser) {
		BaseMessage greeting = MessageFactory.createVipChatMessage(
				currentUser.getId(), currentUser.getUrl_small(),
				(double) WinkApplication.getServerTime());
		sendMessage(greeting, user.getNearbyUserImChannel());
	}
	
	public void sendLikeMessage(NearbyUser user, CurrentUser currentUser) {
		BaseMessage likeMessage = MessageFactory.createLikeMessage(currentUser
				.getId(), currentUser.getUrl_small(), 0, WinkApplication
				.getServerTime());
		sendMessage(likeMessage, user.getNearbyUserImChannel());
		// send like push
		if(currentUser.getGender() == 0) {
			PubNubManager.getInstance().publishPayload(MessageFactory.manLikePushPayload(), user.getNearbyUserImChannel());
		}
	}
	
	/**
	 * The match message, push payload and analytics event all go out without waiting for the
	 * publish result.
	 */
	public void sendMatchMessage(NearbyUser user, CurrentUser currentUser) {
		BaseMessage matchMessage = MessageFactory.createMatchMessage(
				currentUser.getId(), currentUser.getUrl_small(),
				WinkApplication.getServerTime());
		this.sendMessage(matchMessage, user.getNearbyUserImChannel());
		PubNubManager.getInstance().publishPayload(MessageFactory.newLikePushPayload(), user.getNearbyUserImChannel());
		EventUtils.Match.match();
	}
	
	/**
	 * The status is set to 1 before publishing. Only content messages move on to 0 or 2 from the
	 * callback, so other types stay at 1. The params map copies user id, chat type, image path and
	 * message type alongside the message.
	 */
	public void sendMessage(final BaseMessage message, final String channel) {
		message.setSendStatus(1);
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("userId", message.getUserId());
		params.put("chatType", message.getChatType());
		params.put("imagePath", message.getImagePath());
		params.put("messageType", message.getMessageType());
		
		PubNubManager.getInstance().publish(message, channel, params, new PNCallback() {
			
			@Override
			public void onResponse(Object result, PNStatus status) {
				onPublishResult((PNPublishResult) result, status);
			}

			public void onPublishResult(PNPublishResult result, PNStatus status) {
				if (MessageTypes.isContentMessageType(message.getMessageType())) {
					if (status.isError()) {
						notifySendFailed(channel, message);
					} else {
						notifySendSucceeded(channel, message);
					}
				}
			}
		});
	}
	
	/**
	 * Show a notification that opens the home activity.
	 */
	public void showNotification(Context context, String message) {
		// With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
		// PendingIntent, and a new one replaces the extras of the previous one.
		final String title = context
				.getString(R.string.notification_title_message);
		String innerMessage = context.getString(R.string.notification_new_message_content);
		if(message != null) {
			innerMessage = message;
		}
		// Nothing is shown if both the given text and the default string are empty.
		if (!TextUtils.isEmpty(innerMessage)) {
			Intent startHomeActivity = new Intent(context, HomeActivity.class);
			NotificationHelper.show(context, title, innerMessage,
					R.mipmap.ic_notification_small,
					R.mipmap.ic_notification,
					PendingIntent.getActivity(context, 0, startHomeActivity,
							PendingIntent.FLAG_UPDATE_CURRENT));
		}
	}
	
	/**
	 * Both callbacks arrive on the UI thread.
	 */
	public interface MessageListener {
		public void onLikeReceived(BaseMessage message);
		public void onMatchReceived(BaseMessage message);
	}
	
	/**
	 * Called on the UI thread, only for content messages.
	 */
	public interface SendStatusListener {
		public void onSendSucceeded(String channel, BaseMessage message);
		public void onSendFailed(String channel, BaseMessage message);
	}
}
