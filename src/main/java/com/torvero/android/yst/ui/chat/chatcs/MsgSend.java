/*
 * Forwards each send to the YoukeApi instance for the context stored at construction. The listener
 * and sessionId pass through unchanged, and the context is the only state kept.
 */
package com.torvero.android.yst.ui.chat.chatcs;

import android.content.Context;

import com.torvero.android.yst.YoukeApi;
import com.torvero.yst.api.BaseApi;

/**
 * 聊天界面发送消息
 */
public class MsgSend {

	Context context;

	/**
	 * Built from an activity field initialiser, so the context is only stored here.
	 */
	public MsgSend(Context context) {
		this.context = context;
	}

	/**
	 * The body comes before the receiver here; YoukeApi.sendMsg takes the receiver first.
	 */
	public void sendMsg(String msgId, String msgBody, String toUser, String subject,
			BaseApi.SendMessageListener listener, String sessionId) {
		YoukeApi.getInstance(context).sendMsg(msgId, toUser, msgBody, subject, listener, sessionId);
	}
}
