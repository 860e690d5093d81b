/*
 * Holds the signed-in user's one-to-one chat list and matched-user list in one process-wide
 * instance, filled page by page from the date service and kept current as chats are removed, added
 * or hidden. init must run before any load or action, because the service, context and current
 * user come from it. reload starts both paged queries, and each response callback requests the
 * next page until a short or empty page arrives. It then tells every registered ChatListListener
 * on the UI thread. It also queues IM channels so pollChannel fetches their history one at a time,
 * and keeps a preference-backed set of hidden channel ids.
 */
package com.valvaro.wink.model;

import android.content.Context;

import com.valvaro.wink.CurrentUser;
import com.valvaro.wink.NearbyUser;
import com.valvaro.wink.UserManager;
import com.valvaro.wink.WinkApplication;
import com.valvaro.wink.util.PreferenceStore;
import com.valvaro.wink.im.BaseMessage;
import com.valvaro.wink.im.BlockMessage;
import com.valvaro.wink.im.ChatSingle;
import com.valvaro.wink.im.MessageFactory;
import com.valvaro.wink.im.UnmatchMessage;
import com.valvaro.wink.request.DateError;
import com.valvaro.wink.request.IDateService;
import com.valvaro.wink.response.BlockUserResponse;
import com.valvaro.wink.response.CancleMatchingResponse;
import com.valvaro.wink.response.DateResponse;
import com.valvaro.wink.response.DateResponseListener;
import com.valvaro.wink.response.QuerySingleChatListResponse;
import com.valvaro.wink.response.QueryUserRelationshipResponse;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.json.JSONException;

public class MatchManager {
	/**
	 * Created eagerly when the class loads, so getInstance never returns null, but the instance is
	 * unusable until init is called.
	 */
	private static MatchManager instance = new MatchManager();
	
	private Context context;
	
	private CurrentUser currentUser;
	
	private IDateService dateService;
	
	/**
	 * One-element arrays hold the next page to request, starting at 1. Each successful response
	 * increments it and nothing in this class resets it, so a second reload continues after the
	 * last page already loaded.
	 */
	private final int[] singleChatPage = {1};
	
	private final int[] relationPage = {1};
	
	/**
	 * Receives every user from the chat-list pages; no method in this class reads it back.
	 */
	private List<NearbyUser> nearbyUsers = new ArrayList<NearbyUser>();
	
	private List<ChatSingle> singleChats = new ArrayList<ChatSingle>();
	
	private List<NearbyUser> relationUsers = new ArrayList<NearbyUser>();
	
	/**
	 * Null until getHiddenChannelIds first loads it.
	 */
	private Set<String> hiddenChannelIds;
	
	private List<ChatListListener> listeners = new ArrayList<ChatListListener>();
	
	/**
	 * Channels waiting for a history fetch: queueChannels fills it and each pollChannel call takes
	 * at most one.
	 */
	private Queue<String> pendingChannels = new ArrayDeque<String>();
	
	private MatchManager() {
		
	}
	
	public static MatchManager getInstance() {
		return instance;
	}
	
	/**
	 * This currentUser copy is used by loadRelations, cancelMatching, blockUser, queueChannels and
	 * the send helpers, while loadSingleChats reads the user afresh on each call.
	 */
	public void init(Context context, IDateService dateService) {
		this.dateService = dateService;
		this.context = context;
		this.currentUser = UserManager.getInstance().getCurrentUser();
	}
	
	/**
	 * Both queries start without waiting for each other, so onChatsLoaded and onRelationsLoaded
	 * can reach listeners in either order.
	 */
	public void reload() {
		this.loadSingleChats();
		this.loadRelations();
	}
	
	public synchronized void addListener(ChatListListener listener) {
		this.listeners.add(listener);
	}
	
	public synchronized void removeListener(ChatListListener listener) {
		this.listeners.remove(listener);
	}
	
	/**
	 * Example with an im_page_size of 20 and pages of 20, 20 and 7 users: three requests are made,
	 * 47 chats are appended, a single onChatsLoaded follows the third page, and the page counter
	 * ends at 4.
	 */
	public void loadSingleChats() {
		final CurrentUser currentUser = UserManager.getInstance().getCurrentUser();
		try {
			dateService.querySingleChatList(currentUser.getId(), currentUser.getUsertoken(), singleChatPage[0], new DateResponseListener(context, true) {
				
				
				@Override
				public void onComplete(DateResponse dateResponse) {
					onSingleChatList((QuerySingleChatListResponse) dateResponse);
				}

				// An error neither advances the page counter nor notifies listeners, so a later
				// call retries the same page.
				@Override
				public void onError(DateError dateError) {
				}
				
				public void onSingleChatList(QuerySingleChatListResponse response) {
					// Advanced before the page is examined, so even an empty page moves the
					// counter on.
					singleChatPage[0]++;
					
					final List<NearbyUser> users = response.getResponseObject();
					// An empty or null page ends the list too: no chats, or a last page that was full.
					if(users != null && users.size() > 0) {
						MatchManager.this.addSingleChats(users);
						
						// continue to fetch
						if(users.size() >= AppConfigManager.getInstance().getConfig().im_page_size) {
							MatchManager.this.loadSingleChats();
						} else {
							MatchManager.this.notifyChatsLoaded();
						}
					} else {
						MatchManager.this.notifyChatsLoaded();
					}
					
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void notifyChatsLoaded() {
		if(listeners != null) {
			WinkModel.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
	    				for(ChatListListener listener : listeners) {
	    					listener.onChatsLoaded();
	    				}
				}
			});
		}
		
	}

	/**
	 * Chats are appended in page order. A user status of 1 becomes 0 in the last ChatSingle
	 * argument, and any other status becomes 1.
	 */
	private void addSingleChats(List<NearbyUser> users) {
		this.nearbyUsers.addAll(users);
		ChatSingle chat;
		NearbyUser user;
		for(int i = 0; i < users.size(); i++) {
			user = users.get(i);
			chat = new ChatSingle(user.getUserid(),
					user.getUserid() + "", user.getNearbyUserImChannel(),
					user.getUrl_small(),
					user.getStatus() == 1 ? 0 : 1);
			this.singleChats.add(chat);
		}
	}
	
	/**
	 * Pages exactly like loadSingleChats but with its own counter and the user captured in init,
	 * ending in a single onRelationsLoaded.
	 */
	public void loadRelations() {
		try {
			dateService.queryUserRelationship(currentUser.getId(), currentUser.getUsertoken(), relationPage[0], new DateResponseListener(context, true) {
				
				
				@Override
				public void onComplete(DateResponse dateResponse) {
					onQueryUserRelationship((QueryUserRelationshipResponse) dateResponse);
				}

				@Override
				public void onError(DateError dateError) {
				}
				
				public void onQueryUserRelationship(QueryUserRelationshipResponse response) {
					relationPage[0]++;
					
					final List<NearbyUser> users = response.getResponseObject();
					if(users != null && users.size() > 0) {
						MatchManager.this.addRelations(users);
						
						// continue to fetch
						if(users.size() >= AppConfigManager.getInstance().getConfig().im_page_size) {
							MatchManager.this.loadRelations();
						} else {
							MatchManager.this.notifyRelationsLoaded();
						}
						
					} else {
						MatchManager.this.notifyRelationsLoaded();
					}
					
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appended in page order, while addMatch puts new entries at the front.
	 */
	private void addRelations(List<NearbyUser> users) {
		for(NearbyUser user : users) {
			this.relationUsers.add(user);
		}
	}
	
	private void notifyRelationsLoaded() {
		WinkModel.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(listeners != null) {
    				for(ChatListListener listener : listeners) {
    					listener.onRelationsLoaded();
    				}
				}
			}
		});
		
	}
	
	/**
	 * The other side's dispatch removes the chat whose id equals the sender channel id when it
	 * receives this.
	 */
	private void sendUnmatch(ChatSingle chat) {
		UnmatchMessage unmatch = MessageFactory.createUnmatchMessage(
				currentUser.getId(),
				currentUser.getUrl_small(),
				WinkApplication.getServerTime());
		MessageManager.getInstance().sendMessage(unmatch,
				chat.getChatChannel());
	}
	
	/**
	 * The server call comes first. Only a successful reply sends the unmatch message and removes
	 * the chat locally, and an error leaves everything unchanged.
	 */
	public void cancelMatching(final ChatSingle chat) {
		try {
			dateService.cancleMatching(currentUser.getId(), currentUser.getUsertoken(), chat.getHolderId(), new DateResponseListener(context, true) {
				
				
				@Override
				public void onComplete(DateResponse dateResponse) {
					onCancelMatchingResponse((CancleMatchingResponse) dateResponse);
				}

				@Override
				public void onError(DateError dateError) {
				}
				
				public void onCancelMatchingResponse(CancleMatchingResponse response) {
					MatchManager.this.sendUnmatch(chat);
					MatchManager.this.removeChat(chat.getId());
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void sendBlock(ChatSingle chat) {
		BlockMessage block = MessageFactory.createBlockMessage(currentUser.getId(),
				currentUser.getUrl_small(),
				WinkApplication.getServerTime());
		MessageManager.getInstance().sendMessage(block,
				chat.getChatChannel());
	}
	
	/**
	 * Same sequence as cancelMatching: server block, then the block message on the chat's channel,
	 * then local removal.
	 */
	public void blockUser(final ChatSingle chat) {
		try {
			dateService.blockUser(currentUser.getId(), currentUser.getUsertoken(), chat.getHolderId(), new DateResponseListener(context, true) {
				
				
				@Override
				public void onComplete(DateResponse dateResponse) {
					onBlockUserResponse((BlockUserResponse) dateResponse);
				}

				@Override
				public void onError(DateError dateError) {
				}
				
				public void onBlockUserResponse(BlockUserResponse response) {
					MatchManager.this.sendBlock(chat);
					MatchManager.this.removeChat(chat.getId());
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the first chat whose id equals chatId is removed, and chatId must not be null since
	 * equals is called on it. The index passed to listeners is the position the chat held before
	 * removal. If nothing matches, no listener is called.
	 */
	public synchronized void removeChat(final String chatId) {
		for(int i = 0; i < singleChats.size(); i++) {
			if(chatId.equals(singleChats.get(i).getId())) {
				final int index = i;
				singleChats.remove(index);
				WinkModel.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(MatchManager.this.listeners != null) {
							for(ChatListListener listener : listeners) {
								listener.onChatRemoved(chatId, index);
							}
						}
					}
				});
				break;
			}
		}

	}

	/**
	 * Returns the first chat whose channel equals the argument, or null. Each stored chat must
	 * have a non-null channel.
	 */
	public ChatSingle findChatByChannel(String channel) {
		ChatSingle chat = null;
		for(ChatSingle searchChat : this.singleChats) {
			if(searchChat.getChatChannel().equals(channel)) {
				chat = searchChat;
				break;
			}
		}
		
		return chat;
	}
	
	/**
	 * New chats go to index 0, and listeners get the chat itself rather than a position.
	 */
	public synchronized void addChat(final ChatSingle chat) {
		this.singleChats.add(0, chat);
		
		WinkModel.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(listeners != null) {
					for(ChatListListener listener : listeners) {
	    				listener.onChatAdded(chat);
	    			}
				}
			}
		});
	}

	/**
	 * The user's own channel is queued first, then every chat channel in list order. The first
	 * fetch starts at once.
	 */
	public void queueChannels() {
		this.pendingChannels.add(currentUser.getImChannelId());
		for(ChatSingle chat : singleChats) {
			this.pendingChannels.add(chat.getChatChannel());
		}
		
		this.pollChannel(null);
	}
	
	/**
	 * Given the user's own channel, it fetches with a null channel, leaves the queue alone and
	 * returns null. Otherwise it takes the queue head. Example with queue [own, A]:
	 * pollChannel(null) fetches own and returns it; pollChannel(own) then fetches with null and
	 * returns null; pollChannel(A) takes A.
	 */
	public String pollChannel(String channel) {
		String polledChannel = null;
		if(channel != null && channel.equals(UserManager.getInstance().getCurrentUser().getImChannelId())) {
			ChatManager.getInstance().fetchHistorySince(null, 0l);
		} else {
			polledChannel = this.pendingChannels.poll();
			if(polledChannel != null) {
				ChatManager.getInstance().fetchHistorySince(polledChannel, 0l);
			}
		}
		return polledChannel;
	}
	
	/**
	 * Sorts the shared list in place. Collections.sort is stable, so chats with equal timestamps,
	 * including all empty chats, keep their relative order.
	 */
	public void sortChats() {
		Collections.sort(this.singleChats, new Comparator<ChatSingle>() {

			@Override
			public int compare(ChatSingle lhs, ChatSingle rhs) {
				return compareLastTimestamp(lhs, rhs);
			}
			
			public int compareLastTimestamp(ChatSingle lhs, ChatSingle rhs) {
				double lhstimestamp, rhstimestamp;
				// Chats with no messages sort after those with messages; an empty side counts as 0.
				// Messages are held newest first.
				if(rhs.getmMessages().size() > 0) {
					rhstimestamp = rhs.getmMessages().get(0).getTimeStamp();
				} else {
					rhstimestamp = 0.0d;
				}
				if(lhs.getmMessages().size() > 0) {
					lhstimestamp = lhs.getmMessages().get(0).getTimeStamp();
				} else {
					lhstimestamp = 0.0d;
				}
				
				// Newest last message comes first.
				return Double.compare(rhstimestamp, lhstimestamp);
			}
		});
	}
	
	/**
	 * Returns the live list, so changes made by callers or by this class are seen by both.
	 */
	public List<ChatSingle> getSingleChats() {
		return this.singleChats;
	}
	
	public List<NearbyUser> getRelationUsers() {
		return this.relationUsers;
	}
	
	/**
	 * Duplicates are detected by user id only. For a user already listed it returns false and adds
	 * nothing, which the like handler uses to suppress a repeat notification.
	 */
	public synchronized boolean addMatch(BaseMessage message) {
		boolean alreadyExist = false;
		if(relationUsers != null) {
			for(NearbyUser user : relationUsers) {
				if(message.getUserId() == user.getUserid()) {
					alreadyExist = true;
					break;
				}
			}
		}

		if(alreadyExist) {
			return false;
		}
			
		// The sender's image path fills both image fields.
		NearbyUser matchedUser = new NearbyUser(message.getUserId(), 4, 0.0d, 0.0d, 0, 0, 0, 0L, 0, message.getTimeStamp(), message.getImagePath(), message.getImagePath());
		// New matches go to the front of the relation list.
		this.relationUsers.add(0, matchedUser);
		return true;
	}
	
	public Set<String> getHiddenChannelIds() {
		// Loaded from preferences on first use.
		if(this.hiddenChannelIds == null) {
			this.hiddenChannelIds = PreferenceStore.loadHiddenChannelIds();
		}
		return this.hiddenChannelIds;
	}
	
	/**
	 * The whole set is saved each time, even when the id was already present.
	 */
	public void hideChat(String channelId) {
		this.getHiddenChannelIds().add(channelId);
		PreferenceStore.saveHiddenChannelIds(this.hiddenChannelIds);
	}
	
	/**
	 * This class delivers every callback on the UI thread through WinkModel.runOnUiThread.
	 */
	public interface ChatListListener {
		public void onChatsLoaded();
		public void onRelationsLoaded();
		public void onChatRemoved(String chatId, int index);
		public void onChatAdded(ChatSingle chat);
	}
}
