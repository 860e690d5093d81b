/*
 * Process-wide holder for the signed-in user, backed by PreferenceStore. Loading, setting and
 * every update save the user there. VIP and avatar changes are sent to registered
 * UserChangeListeners on the UI thread through WinkModel.runOnUiThread. VIP state has two sources:
 * the user's own flag and a separate vipStatus, and either one makes isVip true.
 */
package com.valvaro.wink;

import com.valvaro.wink.listener.UserChangeListener;
import com.valvaro.wink.util.Logger;
import com.valvaro.wink.util.PreferenceStore;
import com.valvaro.wink.model.WinkModel;

import java.util.ArrayList;
import java.util.List;

public class UserManager {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static final UserManager instance = new UserManager();
	
	private CurrentUser currentUser;
    /**
     * Extra VIP flag kept apart from the user; only the value 1 counts as VIP in isVip.
     */
    private int vipStatus = 0;

	private List<UserChangeListener> listeners = new ArrayList<UserChangeListener>();

	public static UserManager getInstance() {
		return instance;
	}
    
	public void loadCurrentUser() {
		currentUser = PreferenceStore.loadCurrentUser();
		if(currentUser != null){
            Logger.log("dw", "userManager currentUser " + currentUser.toString());
			// Each load clears the stored VIP flag, so VIP comes back only through updateVip or
			// setVipStatus.
			currentUser.setIsVip(0);
		}
	}
	
	public synchronized void addListener(UserChangeListener listener) {
		listeners.add(listener);
	}
	
	public synchronized void removeListener(UserChangeListener listener) {
		if (listeners.size() > 0)
			listeners.remove(listener);
	}
	
	/**
	 * Needs a loaded current user; a user is frozen while server time is before the freeze end
	 * time.
	 */
	public boolean isFrozen() {
		long now = WinkApplication.getServerTime();
		return now < currentUser.getfreezeEndTime();
	}


	public boolean hasCurrentUser() {
		return currentUser != null;
	}
	
	public CurrentUser getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(CurrentUser user) {
		this.currentUser = user;
		saveCurrentUser();
	}
	
	public void saveCurrentUser() {
		PreferenceStore.saveCurrentUser(currentUser);
	}
	
	/**
	 * Order: update the user in memory, queue the listener callbacks, then persist; the callbacks
	 * run later on the UI thread.
	 */
	public synchronized void updateVip(final int vip) {
		currentUser.setIsVip(vip);
		notifyVipChanged(vip);
		saveCurrentUser();
	}


	private void notifyVipChanged(final int vip){
		// Skips posting to the UI thread when no listener is registered.
		if (listeners != null && listeners.size() > 0) {
			WinkModel.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (UserChangeListener listener : listeners) {
						listener.onVipChanged(vip);
					}
				}
			});
		}
	}

    /**
     * Same pattern as updateVip: change both URLs, notify listeners with the new pair on the UI
     * thread, then save.
     */
    public synchronized void updateAvatarUrls(final String urlSmall, final String urlBig) {
		currentUser.setUrl_small(urlSmall);
		currentUser.setUrl_big(urlBig);
		if (listeners != null && listeners.size() > 0) {
			WinkModel.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (UserChangeListener listener : listeners) {
						listener.onAvatarChanged(urlSmall, urlBig);
					}
				}
			});
		}
		saveCurrentUser();
    }

    public void setVipStatus(int vipStatus) {
        this.vipStatus = vipStatus;
    }

    public boolean isVip(){
        return currentUser.getIsVip() || vipStatus == 1;
    }

}
