package com.torvero.yst.xmpp;

import android.content.Context;
import android.util.Log;

import com.torvero.yst.api.Const;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.XmlUtils;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

/**
 *	消息管理器 
 *
 */
public class XmppChatListener implements ChatManagerListener {

	private XMPPConnection mConnection;
	private ChatManager chatmanager;
 
	private MessageListenerEx msgListener = new MessageListenerEx(); 
	
	IChatIntf callback;
	Context context;
 
	Chat newChat;
	
	public XmppChatListener(Context context,String chatUser,IChatIntf callback)throws XMPPException{
 
		this.context = context;
		this.callback = callback;		
		
		try {
			mConnection = XmppConnUtils.getInstance(context).getConnectObj();
			chatmanager = mConnection.getChatManager();
						
			// A bare user id is qualified with the connection's service name, so "u1" becomes
			// "u1@" plus that name.
			if (chatUser.indexOf("@")==-1){ 
				 chatUser +="@"+mConnection.getServiceName();
				 debug(chatUser);
			}
			
			newChat = chatmanager.createChat(chatUser,  msgListener);
			
 
		} catch (Exception e) {			
			// Failures are only logged and leave chatmanager and newChat null. The later methods
			// check for that.
			error(e);		 
		}
	}
	
	public void RegListener(){
		
		if (chatmanager!=null){
			// Chats created after this call receive msgListener through chatCreated; newChat has it already.
			chatmanager.addChatListener(this);
			debug("__is listener chat........");
		}else{
			error("chatmanager is null!");
		}
	}
	
	public void UnRegListener(){
		
		if (newChat!=null){
			
			// A non-null newChat implies chatmanager was set, since the chat came from it.
			chatmanager.removeChatListener(this);	 		
			
			newChat.removeMessageListener(msgListener);
 
			
		}else{
			error("newChat is null!");
		}
	}
	
	public void sendMsg(String msg) throws  XMPPException{		

		if (newChat!=null){				
			newChat.sendMessage(msg);
			debug("  say:"+msg); 
		}else{
			error("newChat is null!");
		}		
	}
	
	//回调发送
	public void sendCallbackMsg(String msg,String msgId,String subject) throws Exception{

		if (newChat!=null){		
			org.jivesoftware.smack.packet.Message message = new Message();
			// Sent as a headline with the given packet id to a fixed recipient. The subject
			// argument is not used.
			message.setType(Message.Type.headline);
			message.setPacketID(msgId);
			message.setTo("server@xmpp.example");
			message.setProperty("callbackmsg", "send_by_web_onlyapp");//自定义扩展
			message.setProperty("userName", XmlUtils.getFromXml(context, "userName", ""));//自定义扩展
			message.setBody(msg);
			newChat.sendMessage(message);
			Log.e("callback", message.toXML()+"");
		}else{
			error("newChat is null!");
		}		
	}
	//测试ofmessage
	public void sendMsg(String msg,String msgId,String subject,String sessionId) throws Exception{		

		if (newChat!=null){		
			org.jivesoftware.smack.packet.Message message = new Message();
			message.setPacketID(msgId);
			message.setType(Message.Type.chat); 
			// The subject is set only when non-empty.
			if (subject!=null && subject.length()> 0){
				message.setSubject(subject);
			 	debug("  subject:"+subject);
			}
			message.setProperty("callbackmsg", "callbackmsg");//自定义扩展
			message.setProperty("sessionId", sessionId);//自定义扩展
			message.setProperty("userName", XmlUtils.getFromXml(context, "userName", ""));//自定义扩展
			// Undoes HTML escaping and drops the space after colons, so "a: b" becomes "a:b".
			msg = msg.replaceAll("&quot;","\"").replaceAll(":&nbsp;", ":").replaceAll(": ", ":");//还原转义字符
			message.setBody(msg);
			newChat.sendMessage(message);
			Log.e("temp", "temp:"+message.toXML().replaceAll("&quot;","\"").replaceAll(":&nbsp;", ":").replaceAll(": ", ":"));
		}else{
			error("newChat is null!");
		}		
	}
	
	private String getFromUID(String subject){
		// For a subject like "12_34" this gives "12". A missing underscore or one at index 0 gives
		// "".
		if (subject.indexOf("_")>0){
			return subject.substring(0, subject.indexOf("_"));
		}else{
			return "";
		}
	}
	
	private String getToUID(String subject){
		// For "12_34" this gives "34", with the same rule as getFromUID.
		if (subject.indexOf("_")>0){
			return subject.substring(subject.indexOf("_")+1);
		}else{
			return "";
		}
	}
	
	
	@Override
	public void chatCreated(final Chat chat, final boolean createdLocally) {
  
		 chat.addMessageListener(msgListener);
			
	}
	 

	 /**
	  * 接收从服务器发来的消息
	  */
	 private class MessageListenerEx implements MessageListener { 
		
		@Override
		public void processMessage(Chat chat, Message message) {
			
	
			String result = message.getFrom() + ":"+ message.getBody();		
			debug("  rec data:"+ result);
			
		
			if (callback!=null){				
				// The callback gets the raw sender address and body, with no protocol parsing.
				callback.exec(message.getFrom(),message.getBody()); 
				 
			}else{
				error("forget set callback");				
			}			
 
			
		}
		  
	}
	 

	public interface IChatIntf{
			 		
		public void exec(String from,String txt);	
	}	
	
	
	protected void debug(String string){
		
		// XMPP logging happens only when Const.getDebugXmpp() is true.
		if (Const.getDebugXmpp()){
			Lg.debug(this.getClass().getSimpleName() + ">>" + "    "+string);
		}
	}
	
	protected void info(String string){
		
		if (Const.getDebugXmpp()){
			Lg.info(this.getClass().getSimpleName() + ">>" +"    " + string);
		}
	}
	
	protected void error(String string){
		
		if (Const.getDebugXmpp()){
			Lg.error(this.getClass().getSimpleName() + ">>" + "    "+string);
		}
	}
	
	protected void error(Exception e){
		
		if (Const.getDebugXmpp()){
			Lg.error(e);
		}
	}
}
