/*
 * Carries out the user's actions on nearby profiles, such as like, refuse, report and opening a
 * location. It calls the date service and turns the replies into IM messages, a new chat, match
 * callbacks and status-change callbacks. init must supply context and service before likeOrDelete
 * is used, while reportUser takes its own. Status changes go to a snapshot of listeners on the UI
 * thread, but match listeners are called directly on the calling thread.
 */
package com.valvaro.wink.model;

import android.app.Activity;
import android.content.Context;

import com.valvaro.wink.CurrentUser;
import com.valvaro.wink.NearbyUser;
import com.valvaro.wink.UserManager;
import com.valvaro.wink.WinkApplication;
import com.valvaro.wink.analytics.EventUtils;
import com.valvaro.wink.util.Logger;
import com.valvaro.wink.im.MatchMessage;
import com.valvaro.wink.im.MessageFactory;
import com.valvaro.wink.request.DateError;
import com.valvaro.wink.request.DateService;
import com.valvaro.wink.request.IDateService;
import com.valvaro.wink.response.DateResponse;
import com.valvaro.wink.response.DateResponseListener;
import com.valvaro.wink.response.LikeOrDeleteResponse;
import com.valvaro.wink.response.ReportUserResponse;
import com.valvaro.wink.ui.PayActivity;
import com.valvaro.wink.ui.ShowLocationActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class NearbyManager {
	/**
	 * Created when the class loads, so getInstance never returns null, but likeOrDelete needs init
	 * first.
	 */
	private static final NearbyManager instance = new NearbyManager();
	
	private Context context;
	
	private CurrentUser currentUser;
	
	private IDateService dateService;
	
	private List<NearbyUser> nearbyUsers;
	
	private List<NearbyStatusListener> nearbyListeners = new ArrayList<NearbyManager.NearbyStatusListener>();
	private List<MatchListener> matchListeners = new ArrayList<NearbyManager.MatchListener>();
	
	private NearbyManager() {
		this.currentUser = UserManager.getInstance().getCurrentUser();
		this.nearbyUsers = new ArrayList<NearbyUser>();
	}
	
	public static NearbyManager getInstance() {
		return instance;
	}
	
	public void init(Context context, IDateService dateService) {
		this.context = context;
		this.dateService = dateService;
	}

	public List<NearbyUser> getNearbyUsers() {
		// Returns the live list, and setNearbyUsers replaces the reference rather than copying.
		return nearbyUsers;
	}
	
	public void setNearbyUsers(List<NearbyUser> users) {
		this.nearbyUsers = users;
	}

	
	/********************************** Nearby Single Interactions **************************************/
	
	public void like(NearbyUser user) {
		this.likeOrDelete(user, DateService.LIKE);
	}
	
	public void dislike(NearbyUser user) {
		this.likeOrDelete(user, DateService.REFUSE);
	}
	
	/**
	 * For LIKE, a reply of 0 sends a like message and 2 sends a match message, opens a chat and
	 * notifies match listeners. Status 1 is reported for any LIKE reply. For REFUSE, status 3 is
	 * reported only on a reply of 1. Example: a LIKE answered with 2 runs sendMatchMessage,
	 * startChat, notifyMatch, then notifyStatusChanged(id, 1).
	 */
	public void likeOrDelete(final NearbyUser user, final int action) {
		final CurrentUser currentUser = UserManager.getInstance().getCurrentUser();
		try {
			dateService.likeOrDelete(currentUser.getId(), currentUser.getUsertoken(), user.getUserid(), action, new DateResponseListener(context, true) {
				
				
				@Override
				public void onComplete(DateResponse dateResponse) {
					onLikeOrDeleteResponse((LikeOrDeleteResponse) dateResponse);
				}

				@Override
				public void onError(DateError dateError) {
					
				}
				
				public void onLikeOrDeleteResponse(LikeOrDeleteResponse response) {
					if(action == DateService.LIKE) {
						if(response.getResponseObject().intValue() == 0) {
							MessageManager.getInstance().sendLikeMessage(user, currentUser);
						} else if(response.getResponseObject().intValue() == 2) {
							MessageManager.getInstance().sendMatchMessage(user, currentUser);
							
							// start new chat
							ChatManager.getInstance().startChat(NearbyManager.this.context, user);
							
							// Call match listeners
							MatchMessage message = MessageFactory.createMatchMessage(
									user.getUserid(),
									user.getUrl_small(),
									WinkApplication.getServerTime());
							notifyMatch(message);
						}
						notifyStatusChanged(user.getUserid(), 1);
					} else if(action == DateService.REFUSE) {
						if(response.getResponseObject().intValue() == 1) {
							notifyStatusChanged(user.getUserid(), 3);
						}
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void addMatchListener(MatchListener listener) {
		this.matchListeners.add(listener);
	}
	
	public synchronized void removeMatchListener(MatchListener listener) {
		this.matchListeners.remove(listener);
	}
	
	/**
	 * Runs on the thread that delivered the service reply, not the UI thread, and holds this
	 * instance's lock while listeners run.
	 */
	private synchronized void notifyMatch(MatchMessage message) {
		if (matchListeners != null) {
			for (MatchListener listener : matchListeners) {
				listener.onMatch(message);
			}
		}
	}
	
	public synchronized void addNearbyListener(NearbyStatusListener listener) {
		this.nearbyListeners.add(listener);
	}
	
	/**
	 * Removes every entry identical to the argument, not only the first.
	 */
	public synchronized void removeNearbyListener(NearbyStatusListener listener) {
		if(!this.nearbyListeners.isEmpty()) {
			for(Iterator<NearbyStatusListener> iterator = this.nearbyListeners.iterator(); iterator.hasNext();) {
				if(listener == iterator.next())	{
					iterator.remove();
				}
			}
		}
	}
	
	public synchronized void notifyStatusChanged(final int userId, final int nearbyStatus) {
		// A copy taken under the lock, so that listeners may come and go while it is walked.
		final List<NearbyStatusListener> listeners = new ArrayList<NearbyStatusListener>(nearbyListeners);
		WinkModel.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
    			if(!listeners.isEmpty()) {
    				for(NearbyStatusListener listener : listeners) {
    					listener.onStatusChanged(userId, nearbyStatus);
    				}
    			}
			}
		});
	}
	
	/**
	 * Uses the given context and service, not those from init. A successful report sends status 4,
	 * and errors are only logged.
	 */
	public void reportUser(final Context context, IDateService dateService, final int userId) {
		final CurrentUser currentUser = UserManager.getInstance().getCurrentUser();
		try {
			dateService.reportUser(currentUser.getId(), currentUser.getUsertoken(), userId, new DateResponseListener(context, true) {
				
				
				@Override
				public void onComplete(DateResponse dateResponse) {
					onReportUserResponse((ReportUserResponse) dateResponse);
				}

				@Override
				public void onError(DateError dateError) {
					Logger.log("NearbyModel", dateError.getMessage());
				}
				
				public void onReportUserResponse(ReportUserResponse response) {
					NearbyManager.this.notifyStatusChanged(userId, 4);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A non-zero getIsfree opens the location screen and returns true. Zero logs an analytics
	 * click and opens the pay screen with 6, which needs context to be an Activity because of the
	 * cast.
	 */
	public boolean openLocation(Context context, NearbyUser user) {
		int isFree = UserManager.getInstance().getCurrentUser().getIsfree();
		if (isFree != 0) {
			ShowLocationActivity.start(context, user.getLat(),
					user.getLon());
			return true;
		} else {
			EventUtils.IAP.indexClick(6);
			PayActivity.start((Activity) context, 6);
			return false;
		}
	}
	
	/**
	 * Called on the UI thread with the status codes used above.
	 */
	public interface NearbyStatusListener {
		public void onStatusChanged(int userId, int status);
	}
	
	/**
	 * Called on the thread that delivered the date-service reply.
	 */
	public interface MatchListener {
		public void onMatch(MatchMessage message);
	}
}
