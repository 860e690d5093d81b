/*
 * Location error reason carrying a string resource id for the user-facing message.
 */
package com.valvaro.wink.location;

/**
 * 错误原因
 */
public class StringErrorReason implements LocationErrorReason {

	private int messageResId;
	public StringErrorReason(int messageResId) {
		this.messageResId = messageResId;
	}

}
