/*
 * On each start, the service turns on all log flags if a "youkedebug" file exists under the SD
 * card path, and initialises the database through YoukeApi. If Const.vilden holds no value, it
 * also sets up keys, registers with the server and sets up system notifications. A background
 * thread then polls the network state, and a main-thread Handler acts on the result. When the
 * network is up, that Handler broadcasts the status, notifies listeners and may restart the XMPP
 * login; when it is down, it disconnects XMPP. Activity notifications are set up last, without
 * waiting for the poll.
 */
package com.torvero.yst.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.torvero.android.yst.YoukeApi;
import com.torvero.yst.api.Const;
import com.torvero.yst.api.app.RegServer;
import com.torvero.yst.listener.ListenerManager;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.NetUtils;
import com.torvero.yst.xmpp.XmppLogin;

import java.io.File;

/**
 * 处理网络状态改变事件
 */
public class Yst_NetworkChangeService extends Yst_BaseService{
	/**
	 * Written by the polling thread and reset to false at the start of each check.
	 */
	boolean connected = false;
	public static boolean isNetRuning = false;
	/**
	 * 服务启动入口
	 */
	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);

		//判断是否开启debug
		Context mContext = this;
		String dir = Const.getSDCardPath(mContext);
		File f = new File(dir + File.separator + "youkedebug");
		// Only the file's presence is checked; its content is not read.
		if(f.exists()){
			Const.debug = true;
			Const.info = true;
			Const.error = true;
			Const.setDebugXmpp(true);
		}
				
		//1.初始化数据库
		YoukeApi.getInstance(this).initDb();
		
		//2.设置默认初始化两个key
		if (Const.vilden == null || Const.vilden.length() == 0) {
			YoukeApi.getInstance(this).initKey();	
			
			//3.注册到服务端
			RegServer server = new RegServer(mContext);
			server.regToServer();
			
			//------系统通知-------------
			YoukeApi.getInstance(this).initSysNoti();
		}
		
		//---- 获取网络状态，在线程中处理
		checkNetworkInfo();
		
		//----------活动通知-------------------
		
		YoukeApi.getInstance(this).initActNoti();
	}
	
	@SuppressLint("HandlerLeak")
	private void checkNetworkInfo() {
		// A Handler built without a Looper binds to the creating thread's Looper, here onStart's
		// main thread. So handleMessage runs there, not on the polling thread.
		final Handler handler = new Handler(){
			 @Override  
             public void handleMessage(Message msg) {    
				 // what is 0 for connected; 1 covers both no network and a failed check.
				 if (msg.what == 0) {
					 // In the background case, the old XMPP connection is dropped before
					 // auto-login, so the login starts from a fresh session.
					 if(YoukeApi.getInstance(context).isRunInBackGround()){
						 XmppLogin.getInstance(context).disconnect();
						 XmppLogin.getInstance(context).autoLoginServer(null);
					 }
					 sendMsgToActivity(true);
					 ListenerManager.getInstance().notiNetworkOpen();
				 } else {
					 sendMsgToActivity(false);
					 ListenerManager.getInstance().notiNetworkClose();
					 XmppLogin.getInstance(context).disconnect();
				 }
             }    
		};
		
		new Thread() {
			public void run() {
				try {
					String message = "";
					connected = false;
					
					{
						int cnt = 5;
						
						//最多等待5秒，检测网络是否连接
						for(int i = 0; i < cnt; i++){
							Context mContext = Yst_NetworkChangeService.this.context;
							if (NetUtils.getInstance(mContext).isNetworkConnected()) {
								connected = true;
								break;
							}
							// An interrupt is ignored and the loop goes on.
							try{Thread.sleep(1000);}catch(InterruptedException e){}
						}
					}
					
					if(connected){
						message = "network open";
						handler.sendMessage(handler.obtainMessage(0, message));
					}else{
						message = "network close";
						handler.sendMessage(handler.obtainMessage(1, message));
					}
				}catch(Exception e){
			 		Lg.error(e);
			 		// Any exception is reported as "closed" (what 1), with the exception text as
			 		// obj.
			 		handler.sendMessage(handler.obtainMessage(1, e.toString()));
				}
			}
		}.start();
	}
	
	//发送网络状态广播
	protected void sendMsgToActivity(boolean isConntected) {
		Intent vintent = new Intent();
			vintent.setAction(Const.ACTION_NETWORK_STATUS);	
			
			// The extra under ACTION_NETWORK_STATUS_KEY is 1 for open and 0 for closed.
			if (isConntected) {
			// --已获得连接
			vintent.putExtra(Const.ACTION_NETWORK_STATUS_KEY, 1);// 网络打开
		} else {
			vintent.putExtra(Const.ACTION_NETWORK_STATUS_KEY, 0);// 网络关闭
		}
			
		sendBroadcast(vintent);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
