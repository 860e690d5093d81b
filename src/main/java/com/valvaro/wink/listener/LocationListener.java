package com.valvaro.wink.listener;

public interface LocationListener {

	public void onVipChanged(int status);
	public void onAvatarChanged(String province, String city);
}
