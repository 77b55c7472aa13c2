/*
 * Keeps one Smack connection listener on the connection taken from XmppConnUtils. When the
 * connection closes with an error, the exception goes to the caller's IConnIntf callback. Other
 * lifecycle events are only logged or ignored. The listener lives in a static field, so every
 * instance shares it, and addConnListener removes it before registering a new one. The logging
 * helpers write only when Const.getDebugXmpp() is on.
 */
package com.torvero.yst.xmpp;

import android.content.Context;

import com.torvero.yst.api.Const;
import com.torvero.yst.dao.sys.Yst_SysParamDao;
import com.torvero.yst.utils.Lg;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

public class XmppConnListener {
	private XMPPConnection mConnection;
	Context context;
	IConnIntf callback;
	/**
	 * Static, so the same registered listener is seen by every XmppConnListener instance.
	 */
	private static ConnectionListener mConnListener = null;

	public XmppConnListener(Context context, IConnIntf callback) {
		super();
		this.context = context;
		this.callback = callback;
	}

	/**
	 * 移除已注册的连接监听器
	 * 
	 * @throws Exception
	 */
	public void removeConnListener() throws Exception {
		if (null != mConnListener) {
			// 移除一个已经注册的连接监听器
			this.mConnection.removeConnectionListener(mConnListener);
			// Cleared so a second removal call, or the removal inside addConnListener, does
			// nothing.
			mConnListener = null;
		}
	}

	/**
	 * 被踢掉的消息等
	 * 
	 * @throws Exception
	 */
	public void addConnListener() throws Exception {
		// 监听被踢
		if (mConnection == null) {
			// The connection is fetched once and kept, so removeConnListener later detaches from
			// the same object the listener was added to.
			mConnection = XmppConnUtils.getInstance(context).getConnectObj();
		}
		// Removing first keeps at most one listener from this class registered, so repeated calls
		// do not deliver duplicate callbacks.
		removeConnListener();
		mConnListener = new ConnectionListener() {

			public void connectionClosedOnError(Exception e) {
				error("--===========================");

				error(" connectionClosedOnError ");
				error("--===========================");
				// Only error closures reach the callback; a normal close is just logged.
				if (callback != null) {
					callback.exec(e);
				}
			}

			public void connectionClosed() {
				error(" >>>>>>XmppConnListener/connectionClosed ");
			}

			public void reconnectionFailed(Exception e) {
				error(" >>>>>>reconnectionFailed ");
			}

			public void reconnectingIn(int seconds) {
			}

			public void reconnectionSuccessful() {
			}

		};
		// 注册一个连接监听器, 该监听器将被告知连接生命周期的各种事件
		mConnection.addConnectionListener(mConnListener);
	}

	public boolean isConnected() {
		return XmppConnUtils.getInstance(context).isConnect();
	}

	public static interface IConnIntf {
		public void exec(Exception e);
	}

	protected String getParamFromDB(String key, String default_value) {
		return Yst_SysParamDao.getInstance(context).getParamFromDB(key,
				default_value);
	}

	protected void saveParamToDB(String key, String value) {
		Yst_SysParamDao.getInstance(context).saveParamToDB(key, value);
	}

	/**
	 * The debug, info and error helpers are silent unless Const.getDebugXmpp() is true, and they
	 * prefix the runtime class name.
	 */
	protected void debug(String string) {
		if (Const.getDebugXmpp())
			Lg.debug(this.getClass().getSimpleName() + ">>    " + string);
	}

	protected void info(String string) {
		if (Const.getDebugXmpp())
			Lg.info(this.getClass().getSimpleName() + ">>    " + string);
	}

	protected void error(String string) {
		if (Const.getDebugXmpp())
			Lg.error(this.getClass().getSimpleName() + ">>    " + string);
	}

	protected void error(Exception e) {
		if (Const.getDebugXmpp())
			Lg.error(e);
	}

}
