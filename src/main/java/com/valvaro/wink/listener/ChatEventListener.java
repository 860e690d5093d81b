package com.valvaro.wink.listener;

import com.valvaro.wink.im.BaseMessage;
import com.valvaro.wink.im.Chat;

/**
 * 聊天监听器
 */
public interface ChatEventListener {

	/**收到消息*/
	public void onChatMessage(Chat session, BaseMessage msg);
}
