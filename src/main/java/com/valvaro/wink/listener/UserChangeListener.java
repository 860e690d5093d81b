/*
 * Callbacks for changes to the user's VIP status and avatar URLs.
 */
package com.valvaro.wink.listener;

public interface UserChangeListener {

	public void onVipChanged(int status);
	public void onAvatarChanged(String urlSmall, String urlBig);
}
