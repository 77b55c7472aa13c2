/*
 * Sends a chat message to a user over XMPP, saves it to the local message table once it has been
 * sent, and reports progress to an optional listener. sendMsg checks the network first, then calls
 * onBeforeSend and tries sendMsgToServer. Since needConnAndSendMsg returns true, any exception
 * leads connAndSendMsg to disconnect, log in again with the stored credentials, and retry the send
 * once from the login callback. Without a listener, failures reach only the log, which is written
 * only when XMPP debugging is on.
 */
package com.torvero.yst.xmpp;

import android.content.Context;

import com.torvero.yst.api.BaseApi;
import com.torvero.yst.api.Const;
import com.torvero.yst.dao.ChatMsgListDao;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.NetUtils;

public class XmppSendMsg {

	/**
	 * Lazily created shared instance; it keeps the Context from the first getInstance call, and
	 * contexts passed later are ignored.
	 */
	private static XmppSendMsg instance = null;
	
	Context context;
	ChatMsgListDao dao_chat;
	
	private XmppSendMsg(Context context){
		this.context = context;
		dao_chat = new ChatMsgListDao(this.context);
	}
	
	public static XmppSendMsg getInstance(Context context) {
		if(instance == null){
			synchronized(XmppSendMsg.class){
				if(instance == null){
					instance = new XmppSendMsg(context);
				}
			}
		}
		return instance;
	}
	
	/**
	 * The result goes to messageListener when one is given; otherwise failures are only logged.
	 */
	public synchronized void sendMsg(final String msgId,final String toUser,final String msgBody,final String subject,final BaseApi.SendMessageListener messageListener,final String sessionId) {
		/**
		 * 本地网络判断
		 */
		if(!NetUtils.getInstance(context).isNetworkConnected()){
			if(messageListener!=null){
				messageListener.onFailed(msgId, toUser, msgBody, "本地网络异常");
			}else{
				error("本地网络异常");
			}
			
		}else{
			if(messageListener!=null){
				messageListener.onBeforeSend(msgId, toUser, msgBody);
			}
			
			try {
				
					sendMsgToServer(msgId, toUser, msgBody, subject, messageListener,sessionId);
				
			} catch (Exception e) {
				error(e);
				
				// needConnAndSendMsg returns true for any message, so every send exception
				// triggers a reconnect and retry.
				if (needConnAndSendMsg(e + "")) {
					connAndSendMsg(msgId, toUser, msgBody, subject, messageListener, sessionId);
				} else {
					if(messageListener!=null){
						messageListener.onFailed(msgId, toUser, msgBody, e + "");
					}else{
						error(e + "");
					}
				}
			}
		}
	}

	/**
	 * Storing the message and calling onSucess both happen only after chat.sendMsg returns without
	 * throwing, so a failed send leaves no local record.
	 */
	private void sendMsgToServer(String msgId,String toUser,String msgBody,String subject,BaseApi.SendMessageListener messageListener,String sessionId)throws Exception{
		XmppChatListener chat = new XmppChatListener(context,toUser, null);
		chat.sendMsg(msgBody, msgId, subject,sessionId);
		
		debug("发送消息成功>>>"+msgId+","+toUser+","+msgBody+",subject="+subject);
		/**
		 * 发送成功后，插入到本地的消息表里面，然后返回结果
		 */
		dao_chat.insertSendMsg(Const.sta_userNo, toUser, msgBody, msgId, true,subject);
		
		if(messageListener!=null){
			messageListener.onSucess(msgId, toUser, msgBody);
		}
	}
	
	/**
	 * 连接并发送消息
	 * @param msgId
	 * @param toUser
	 * @param msgBody
	 * @param subject
	 * @param messageListener
	 */
	private void connAndSendMsg(final String msgId,final String toUser,final String msgBody,final String subject,final BaseApi.SendMessageListener messageListener,final String sessionId){
		
		info("重新连接再发...");
		// The credentials are read before disconnect so the same account can log in again.
		String userName = XmppLogin.getInstance(context).getLoginId();
		String userPassword = XmppLogin.getInstance(context).getLoginPwd();
		XmppLogin.getInstance(context).disconnect();
		// The retry runs only inside onSucess, and a second failure is reported rather than
		// retried, so it cannot loop.
		XmppLogin.getInstance(context).login(userName, userPassword, new BaseApi.LoginListener() {
			
			@Override
			public void onSucess() {
				debug("连接成功,开始发送消息...");
				try {
					sendMsgToServer(msgId, toUser, msgBody,subject, messageListener,sessionId);
				} catch (Exception e) {
					if(messageListener!=null){
						messageListener.onFailed(msgId, toUser, msgBody, e + "");
					}else{
						error(e + "");
					}
				}
			}
			
			@Override
			public void onFailed(int status, String errMsg) {
				if(messageListener!=null){
					messageListener.onFailed(msgId, toUser, msgBody, errMsg);
				}else{
					error(errMsg);
				}
			}
		});
	}
	
	
	
	/**
	 * 发送失败后总是重新连接再发
	 */
	private boolean needConnAndSendMsg(String errMsg) {
		return true;
	}
	
	/**
	 * The logging helpers write output only when Const.getDebugXmpp() is on, and most of them
	 * prefix the class name.
	 */
	protected void debug(String string) {
		if (Const.getDebugXmpp()) {
			Lg.debug(getClass().getSimpleName() + ">>    " + string);
		}
	}

	protected void info(String string) {
		if (Const.getDebugXmpp()) {
			Lg.info(getClass().getSimpleName() + ">>    " + string);
		}
	}

	protected void error(String string) {
		if (Const.getDebugXmpp()) {
			Lg.error(getClass().getSimpleName() + ">>    " + string);
		}
	}
	
	protected void error(Exception e) {
		if (Const.getDebugXmpp()) {
			Lg.error(e);
		}
	}

}
