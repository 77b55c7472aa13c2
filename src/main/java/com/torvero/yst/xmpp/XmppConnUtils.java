package com.torvero.yst.xmpp;

import android.content.Context;
import android.os.Handler;

import com.torvero.yst.api.Const;
import com.torvero.yst.dao.UrlConst;
import com.torvero.yst.utils.Lg;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

/**
 * The one XMPP connection of the SDK (Smack 3). Host UrlConst.OPEN_FIRE_URL and port 5222 unless
 * setServerIp / setServerPort said otherwise; the service name (domain) is always
 * UrlConst.OPEN_FIRE_URL. Each openConnect builds a fresh connection, so listeners always belong
 * to the connection returned by getConnectObj.
 */
public class XmppConnUtils {

	private static XmppConnUtils instance;

	private String mServerIp = UrlConst.OPEN_FIRE_URL;
	private int mServerPort = 5222;
	private volatile XMPPConnection mConnection;

	private XmppConnUtils() {
	}

	public static synchronized XmppConnUtils getInstance(Context context) {
		if (instance == null) {
			instance = new XmppConnUtils();
		}
		return instance;
	}

	public void setServerIp(String serverIp) {
		mServerIp = serverIp;
	}

	public void setServerPort(int serverPort) {
		mServerPort = serverPort;
	}

	public boolean isConnect() {
		XMPPConnection conn = mConnection;
		return conn != null && conn.isConnected();
	}

	/**
	 * Never null: before the first openConnect it is a connection that is not connected yet.
	 */
	public XMPPConnection getConnectObj() {
		XMPPConnection conn = mConnection;
		if (conn == null) {
			synchronized (this) {
				if (mConnection == null) {
					mConnection = new XMPPConnection(getConfig());
				}
				conn = mConnection;
			}
		}
		return conn;
	}

	/**
	 * Connects a new connection. With a null handler a failure is thrown; otherwise the handler
	 * gets what 0 on success, or what 1 with the error text.
	 */
	public synchronized void openConnect(Handler handler) throws Exception {
		closeConnect();
		mConnection = new XMPPConnection(getConfig());
		try {
			debug("connect " + mServerIp + ":" + mServerPort);
			mConnection.connect();
			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(0, null));
			}
		} catch (Exception e) {
			error(e);
			if (handler == null) {
				throw e;
			}
			handler.sendMessage(handler.obtainMessage(1, e + ""));
		}
	}

	public synchronized void closeConnect() {
		if (mConnection != null && mConnection.isConnected()) {
			try {
				mConnection.disconnect();
			} catch (Exception e) {
				error(e);
			}
		}
	}

	private ConnectionConfiguration getConfig() {
		ConnectionConfiguration config = new ConnectionConfiguration(mServerIp, mServerPort, UrlConst.OPEN_FIRE_URL);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		// XmppLogin, Yst_TimeService and Yst_NetworkChangeService reconnect by themselves.
		config.setReconnectionAllowed(false);
		return config;
	}

	protected void debug(String string) {
		if (Const.getDebugXmpp())
			Lg.debug(this.getClass().getSimpleName() + ">>    " + string);
	}

	protected void error(Exception e) {
		if (Const.getDebugXmpp())
			Lg.error(e);
	}
}
