/*
 * A timer service with a 3-second period that keeps the XMPP login alive. On each tick with a
 * network connection, it checks the login state four times, one second apart. If the login is
 * neither done nor in progress every time, it posts to a main-thread Handler, which starts
 * Yst_NetworkChangeService to reconnect. The same Handler shows activity and registration tips
 * from String[] messages through TipsListener.
 */
package com.torvero.yst.service;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.torvero.android.yst.YoukeApi;
import com.torvero.yst.listener.TipsListener;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.NetUtils;
import com.torvero.yst.xmpp.XmppLogin;

public class Yst_TimeService extends Yst_BaseTimeService{

	XmppLogin login;
	
	/**
	 * Hides the base field of the same name; onCreate copies this value into super.CONST_SECOND.
	 */
	private final static int CONST_SECOND = 3;
	private final static int const_net_change = 0;
	private final static int const_reg_tips = 1;
	private final static int const_tips = 2;
	private static double mRunCnt = 1;
	
	@Override
	public void onCreate() {
		//开启xmpp检测，3秒
		super.CONST_SECOND = CONST_SECOND;
		login = XmppLogin.getInstance(this);
		// Called last, so the 3-second period and login are in place before the base class
		// schedules the timer.
		super.onCreate();
	}

	/**
	 * 启动网络状态服务，重新连接xmpp
	 */
	protected void startConnServer() {
		try {
			debug("Timeserver/startConnServer...");
			startService(new Intent(this, Yst_NetworkChangeService.class));
		} catch (Exception e) {
			Lg.error(e);
		}
	}

	/**
	 * 是否重新登陆xmpp
	 */
	@Override
	public void exec() {
		// With no network, the tick does nothing; reconnecting is left to the next tick that finds
		// a connection.
		if (NetUtils.getInstance(this).isNetworkConnected() ) 
		{
			try {
				checkConnInfo();
			} catch (InterruptedException e) {
				Lg.error(e);
			}

		} 
	}
	
	private void checkConnInfo() throws InterruptedException {
		// A reconnect needs four "disconnected" results about one second apart, about 3 s in all.
		// A short gap, or a login that starts meanwhile, stops the chain early.
		boolean disconnected = isDissConn();
		if (disconnected) {
			Thread.sleep(1000);
			disconnected = isDissConn();
			if (disconnected) {
				Thread.sleep(1000);
				disconnected = isDissConn();
				if (disconnected) {
					Thread.sleep(1000);
					disconnected = isDissConn();
					if (disconnected) {
						debug("Timer:开始连接>>>>");
						// Posted to the Handler so startService runs on the main thread rather
						// than the Timer thread.
						handler.sendMessage(handler.obtainMessage(const_net_change, null));
					}
				}
			}
		}
	}

	private boolean isDissConn() {
		boolean res = false;
		// A result of true means neither logged in nor logging in; a login in progress counts as
		// connected, so it is not restarted.
		if (!login.hasLogin()) {
			if(!login.isLogining()){
				res = true;
			}else{
				debug("2. xmpp is logining...");
			}
		} else {
			debug("1. xmpp has login!");
		}
		return res;
	}

	@SuppressLint("HandlerLeak") 
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == const_net_change) {
				//xmpp连接服务器
				startConnServer();
			} else if (msg.what == const_tips) {
				// obj must be a String[] with at least three items; fewer throws
				// ArrayIndexOutOfBoundsException here.
				String[] items = (String[]) msg.obj;
				Lg.debug("tips info:" + items[0]
							   				+ "," + items[1] + "," + items[2]);
				// If no activity callback is registered yet, the activity notifications are set up
				// first, so the tip has a receiver.
				if (TipsListener.mActivityNotiCallbackList.size() == 0) {
					initTipsListener();
				}
				TipsListener.showActivityNotiTips(items[0], items[1], items[2]);
			} else if (msg.what == const_reg_tips) {
				String[] items = (String[]) msg.obj;
				Lg.debug("reg_tips info:" + items[0]
							   				+ "," + items[1] + "," + items[2]);
				TipsListener.showActivityNotiReg(items[0], items[1], items[2]);
			}
		}

	};

	protected void initTipsListener() {
		YoukeApi.getInstance(this).initActNoti();
	}
}
