package com.valvaro.wink.location;

/**
 * 错误原因
 */
public class StringErrorReason implements NetworkState {

	private int errorCode;
	public StringErrorReason(int errorCode) {
		this.errorCode = errorCode;
	}

}
