package com.valvaro.wink.listener;

public interface LocationListener {

	public void onStatusChanged(int status);
	public void onResultReceived(String province, String city);
}
