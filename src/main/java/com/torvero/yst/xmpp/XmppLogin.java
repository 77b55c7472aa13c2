/*
 * Runs XMPP connect and login as a process-wide singleton and tracks progress in the static
 * LOGIN_STATUS. login() refuses to start while offline or while connecting, logging in or already
 * logged in. Otherwise it runs conAndLogin on a new thread, with two Handlers carrying the result
 * to the callback and status changes to ListenerManager. conAndLogin connects with one retry, logs
 * in, and on failure reconnects and logs in once more. Credentials are written to both the XML
 * store and the sys-param database. Reads try XML first and fall back to the database. A
 * successful login registers a listener that reports conflict closures through YoukeApi.
 */
package com.torvero.yst.xmpp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.torvero.android.yst.YoukeApi;
import com.torvero.yst.api.BaseApi;
import com.torvero.yst.api.Const;
import com.torvero.yst.dao.sys.Yst_SysParamDao;
import com.torvero.yst.listener.ListenerManager;
import com.torvero.yst.utils.JustRunUtils;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.NetUtils;
import com.torvero.yst.utils.XmlUtils;

import java.util.Date;

import org.jivesoftware.smack.ConnectionListener;

public class XmppLogin {
	Context context;
	XmppPacketReg pckReg;
	public static final int STATUS_CONNECTING = 1;
	public static final int STATUS_CONNECT_SUCESS = 2;
	public static final int STATUS_LOGINING = 3;
	public static final int STATUS_SUCESS = 7;
	public static final int STATUS_CONNECT_FAILED = 8;
	public static final int STATUS_LOGIN_FAILED = 9;
	public static final int STATUS_PWD_ERROR = 92;
	public static final int STATUS_PWD_NULL = 93;
	/**
	 * Shared progress state read by every method here. 0 means idle; disconnect and loginOut reset
	 * it to 0, and login() only starts work when it is not CONNECTING, LOGINING or SUCESS.
	 */
	public static int LOGIN_STATUS = 0;
	public static final String LOGIN_USER_NAME = "xmpp_loginUser";
	public static final String LOGIN_USER_PASSWORD = "xmpp_loginPassword";
	public final static String LOGIN_RESOURCE = "youkechat";

	private static XmppLogin instance;

	/**
	 * Double-checked creation: only the context passed by the first caller is kept, and later
	 * contexts are ignored.
	 */
	public static XmppLogin getInstance(Context context) {
		if (instance == null) {
			synchronized (XmppLogin.class) {
				if (instance == null) {
					instance = new XmppLogin(context);
				}
			}
		}
		return instance;
	}

	private XmppLogin(Context context) {
		this.context = context;
		pckReg = XmppPacketReg.getInstance(context);
	}

	/**
	 * 登录xmpp服务器，失败时重连接+重登录
	 * 
	 * @param user
	 * @param password
	 */
	public synchronized void login(final String user, final String password,
			final BaseApi.LoginListener callback) {
		// The network check comes first, so an offline call fails with code 1 whatever
		// LOGIN_STATUS holds. Being synchronized only covers these checks, because the actual work
		// runs on the thread started below.
		if (!NetUtils.getInstance(context).isNetworkConnected()) {
			error("网络异常.");
			if (callback != null) {
				callback.onFailed(1, "网络异常");
			}
			ListenerManager.getInstance().notiNetworkClose();
		} else if (LOGIN_STATUS == XmppLogin.STATUS_CONNECTING) {
			error("please wait,connecting server...");
			if (callback != null) {
				callback.onFailed(XmppLogin.STATUS_CONNECTING, "正在连接中，稍后再重新登陆");
			}
			ListenerManager.getInstance().notiConnecting();
		} else if (LOGIN_STATUS == XmppLogin.STATUS_LOGINING) {
			error("please wait,logining server...");
			if (callback != null) {
				callback.onFailed(XmppLogin.STATUS_LOGINING, "正在登陆中，稍后再重新登陆");
			}
			ListenerManager.getInstance().notiLogining();
		} else if (LOGIN_STATUS == XmppLogin.STATUS_SUCESS) {
			error("error, has login server!");
			if (callback != null) {
				callback.onFailed(XmppLogin.STATUS_SUCESS, "已经登陆");
			}
			ListenerManager.getInstance().notiLoginSucess();

		} else {
			// Bound to the calling thread's Looper. what == 1 reports failure with the current
			// LOGIN_STATUS as the code, and any other what reports success. Exceptions thrown by
			// onSucess are swallowed.
			final Handler handler_login = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						if (callback != null) {
							callback.onFailed(LOGIN_STATUS, msg.obj + "");
						}
					} else {
						try {
							if (callback != null) {

								callback.onSucess();
							}

						} catch (Exception e) {
						}
					}
				}
			};

			// The message codes (51, 52, 53, 61, 62, 63) are only logged. The notification is
			// chosen from LOGIN_STATUS when the message is handled, so it can reflect a later
			// state than the sender's. Status 0 and STATUS_PWD_NULL notify nothing.
			Handler handler_status = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					debug(msg.what + "状态通知");
					if (LOGIN_STATUS == STATUS_CONNECTING) {
						ListenerManager.getInstance().notiConnecting();
					} else if (LOGIN_STATUS == STATUS_CONNECT_SUCESS) {
						ListenerManager.getInstance().notiConnectSucess();
					} else if (LOGIN_STATUS == STATUS_CONNECT_FAILED) {
						ListenerManager.getInstance().notiConnectFailed();
					} else if (LOGIN_STATUS == STATUS_LOGINING) {
						ListenerManager.getInstance().notiLogining();
					} else if (LOGIN_STATUS == STATUS_LOGIN_FAILED) {
						ListenerManager.getInstance().notiLoginFailed();
					} else if (LOGIN_STATUS == STATUS_PWD_ERROR) {
						ListenerManager.getInstance().notiLoginFailed();
					} else if (LOGIN_STATUS == STATUS_SUCESS) {
						ListenerManager.getInstance().notiLoginSucess();
					}
				}
			};
			new Thread() {
				public void run() {
					try {
						conAndLogin(user, password, handler_login,
								handler_status);
					} catch (Exception e) {
						error("网络异常.");
						// A password error set during login is kept instead of being overwritten
						// by the generic failure.
						if (LOGIN_STATUS != STATUS_PWD_ERROR) {
							LOGIN_STATUS = STATUS_LOGIN_FAILED;
						}
						if (handler_status != null) {
							handler_status.sendMessage(handler_status
									.obtainMessage(63, null));
						}
						if (handler_login != null) {
							handler_login.sendMessage(handler_login
									.obtainMessage(1, "网络异常."));
						}
					}
				}
			}.start();

		}

	}

	/**
	 * Passing null as the result handler on the first connect and first login keeps an early
	 * failure from reaching the callback. Example: the first connect fails and the second
	 * succeeds; then the first login fails, so the connection is closed, reopened and logged in
	 * again, and only that last attempt reports to handler_login. Returns true only when a login
	 * succeeds.
	 */
	public boolean conAndLogin(String user, String password,
			Handler handler_login, Handler handler_status) throws Exception {
		boolean conOK = this.connServer(null, handler_status);
		if (!conOK) {// 连接失败，再尝试连接一次
			info("重新连接一次试试");
			conOK = this.connServer(handler_login, handler_status);
		}
		if (conOK) {
			// 连接OK，尝试登录
			boolean loginSucess = this.loginServerRes(user, password, null,
					handler_status);
			if (loginSucess || hasLogin()) {
				if (handler_login != null)
					handler_login.sendMessage(handler_login.obtainMessage(0,
							null));
				return true;
			} else {// 登陆失败：关闭连接，重新连接后再登陆一次
				info("重新登陆一次试试");
				// Closing is needed because connectServer opens a connection only when none is
				// connected; without it the retry would reuse the same connection.
				XmppConnUtils.getInstance(context).closeConnect();
				conOK = this.connServer(handler_login, handler_status);
				if (conOK) {
					try {
						return this.loginServerRes(user, password,
								handler_login, handler_status);
					} catch (Exception e) {
						error(e);
						throw e;
					}
				}
			}
		} else {
			error("两次连接都失败了.");
		}

		// Reached when both connect attempts fail, or when the reconnect after a failed login
		// fails.
		return false;

	}

	/**
	 * Status moves LOGINING (61) then SUCESS (62), or fails with 63. loginToServer gets a null
	 * handler, so its failures throw into the catch below. The conflict listener and the
	 * credential save happen only after the login call returns.
	 */
	private boolean loginServerRes(String user, String password,
			Handler handler_res, Handler handler_status) {
		if (!NetUtils.getInstance(context).isNetworkConnected()) {
			error("网络异常.");
			LOGIN_STATUS = STATUS_LOGIN_FAILED;
			if (handler_status != null) {
				handler_status.sendMessage(handler_status.obtainMessage(63,
						null));
			}
			if (handler_res != null) {
				handler_res.sendMessage(handler_res.obtainMessage(1, "网络异常."));
			}
		} else {
			try {

				// 3 开始登陆
				LOGIN_STATUS = STATUS_LOGINING;
				if (handler_status != null)
					handler_status.sendMessage(handler_status.obtainMessage(61,
							null));

				debug("is logining to server..." + user);
				pckReg.regMsgListener();
				loginToServer(user, password, null);
				regLoginListener();
				saveInfoToLocal(user, password);
				debug("_____________________");
				debug("-->>>>>恭喜,连接成功:" + user);
				debug("_____________________");

				// This timestamp lets disconnect ignore calls made within 5 seconds of a
				// successful login.
				JustRunUtils.setJustHasRun(context, "loginSucess",
						new Date());
				LOGIN_STATUS = STATUS_SUCESS;
				if (handler_status != null)
					handler_status.sendMessage(handler_status.obtainMessage(62,
							null));

				if (handler_res != null) {
					handler_res.sendMessage(handler_res.obtainMessage(0, null));
				}
				return true;
			} catch (Exception e) {
				error(e);
				if (LOGIN_STATUS != STATUS_PWD_ERROR) {
					LOGIN_STATUS = STATUS_LOGIN_FAILED;
				}
				if (handler_status != null) {
					handler_status.sendMessage(handler_status.obtainMessage(63,
							null));
				}
				if (handler_res != null) {
					// The raw exception text gets a readable reason prefixed by convertErrMsg.
					handler_res.sendMessage(handler_res.obtainMessage(1,
							"登陆失败，原因:" + convertErrMsg(e + "")));
				}
			}
		}
		return false;
	}

	private ConnectionListener mConnectionListener;

	/**
	 * 被踢掉的消息等
	 */
	private void regLoginListener() {
		// Any earlier conflict listener is detached first, so at most one is registered on the
		// current connection object.
		unRegLoginListener();
		// 监听被踢
		mConnectionListener = new ConnectionListener() {

			// Conflict closures are forwarded to the app; every other error closure is only
			// logged.
			public void connectionClosedOnError(final Exception e) {
				// A conflict is recognised only by the text of e.toString() and treated as the
				// account being logged in elsewhere. Smack 3.2.1 names a stream error after its last
				// child, so a conflict that carries a <text> (prosody) reads "stream:error (text)".
				if (e != null && (e.toString().indexOf("conflict") > 0 || e.toString().indexOf("stream:error (text)") >= 0)) {
					// conflict 可能帐号在别的地方登录
					error("--===========================");

					error(" 此帐号在其他设备登录了:" + e);
					error("--===========================");

					if (YoukeApi.getInstance(context)
							.getLoginOnOtherDeviceListener() != null) {
						// Posted to the main looper, so the app's listener runs on the UI thread
						// rather than on the Smack thread that reported the closure.
						new Handler(context.getMainLooper()).post(new Runnable() {
							public void run() {
								YoukeApi.getInstance(context)
										.getLoginOnOtherDeviceListener()
										.onLoginOnOtherError(e,
												"此帐号在其他设备登录了");
							}
						});

					}
				} else {
					error("连接被异常中断!");
					error(e);
				}

			}

			public void connectionClosed() {
			}

			public void reconnectionFailed(Exception e) {
			}

			public void reconnectingIn(int seconds) {
			}

			public void reconnectionSuccessful() {
			}

		};
		// Attached to whatever connection XmppConnUtils holds now; each successful login after a
		// reconnect registers again on the new connection.
		XmppConnUtils.getInstance(context).getConnectObj()
				.addConnectionListener(mConnectionListener);
	}

	private void unRegLoginListener() {
		if (null != mConnectionListener) {
			// 移除一个已经注册的连接监听器
			XmppConnUtils.getInstance(context).getConnectObj().removeConnectionListener(mConnectionListener);
		}
	}

	/**
	 * 连接服务器
	 * 
	 * @param handler_res
	 * @param handler_status
	 */
	private boolean connServer(Handler handler_res, Handler handler_status) {
		// Status goes CONNECTING (51), then CONNECT_SUCESS (52) or CONNECT_FAILED (53).
		// connectServer is given null, so its failures throw and are handled here.
		try {
			debug("____is connecting to server...");
			LOGIN_STATUS = STATUS_CONNECTING;
			if (handler_status != null)
				handler_status.sendMessage(handler_status.obtainMessage(51,
						null));

			connectServer(null);
			LOGIN_STATUS = STATUS_CONNECT_SUCESS;
			if (handler_status != null)
				handler_status.sendMessage(handler_status.obtainMessage(52,
						null));

			debug("--connect sucess--");
			return true;
		} catch (Exception e) {
			LOGIN_STATUS = STATUS_CONNECT_FAILED;
			if (handler_status != null)
				handler_status.sendMessage(handler_status.obtainMessage(53,
						null));

			if (handler_res != null)
				handler_res.sendMessage(handler_res.obtainMessage(1,
						"连接失败，原因:" + convertErrMsg(e + "")));

			return false;
		}
	}

	/**
	 * Both stores are written so the readers below can fall back to the database when the XML
	 * value is empty.
	 */
	public void saveInfoToLocal(String user, String password) {
		XmlUtils.saveToXml(context, LOGIN_USER_NAME, user);
		XmlUtils.saveToXml(context, LOGIN_USER_PASSWORD, password);
		Yst_SysParamDao.getInstance(context).saveParamToDB(LOGIN_USER_NAME, user);
		Yst_SysParamDao.getInstance(context).saveParamToDB(LOGIN_USER_PASSWORD, password);
	}

	public String getLoginId() {
		String user = XmlUtils.getFromXml(context, LOGIN_USER_NAME, "");
		if (user == null || user.length() == 0) {
			user = Yst_SysParamDao.getInstance(context).getParamFromDB(LOGIN_USER_NAME, "");
		}
		// A side effect: every read of the login id also updates Const.sta_userNo.
		Const.sta_userNo = user;
		return user;

	}

	public String getLoginPwd() {
		String pwd = XmlUtils.getFromXml(context, LOGIN_USER_PASSWORD, "");
		if (pwd == null || pwd.length() == 0) {
			pwd = Yst_SysParamDao.getInstance(context).getParamFromDB(LOGIN_USER_PASSWORD, "");
		}
		return pwd;

	}

	/**
	 * 自动连接xmpp的登录
	 */
	public synchronized void autoLoginServer(final BaseApi.LoginListener callback) {
		// If JustRunUtils reports this key ran within the last 10 seconds, the call ends at once
		// with code 1, or only logs when there is no callback.
		if (JustRunUtils.justHasRunSec(context, "autoLoginServer", 10)) {
			if (callback != null) {
				callback.onFailed(1, "autoLoginServer/just is runing.");
			} else {
				debug("autoLoginServer/just is runing.");
			}
			return;
		}
		debug("________>>>>>>>自动登陆服务器....");
		String user = getLoginId();
		String password = getLoginPwd();
		if (user == null || user.length() == 0 || password == null || password.length() == 0) {
			debug("username/password is null.");
			// Status becomes PWD_ERROR, so isPwdError returns true, while the callback receives
			// the code STATUS_PWD_NULL.
			LOGIN_STATUS = XmppLogin.STATUS_PWD_ERROR;
			if (callback != null) {
				callback.onFailed(XmppLogin.STATUS_PWD_NULL,
						"username/password is null.");
			}

		} else {
			if (callback != null) {
				login(user, password, callback);
			} else {
				// A no-op listener is passed when the caller gave none.
				login(user, password, new BaseApi.LoginListener() {

					@Override
					public void onSucess() {
					}

					@Override
					public void onFailed(int status, String errMsg) {
					}

				});
			}
		}
	}

	/**
	 * 自动连接xmpp的登录
	 */
	public void autoLoginServerInThread(BaseApi.LoginListener callback) {
		// Unlike autoLoginServer, this runs conAndLogin on the caller's thread and blocks until it
		// finishes. No handlers are passed, so ListenerManager gets no status notifications.
		debug("____inthread:自动登陆服务器...");
		String user = getLoginId();
		String password = getLoginPwd();
		if (user == null || user.length() == 0 || password == null || password.length() == 0) {
			user = Yst_SysParamDao.getInstance(context)
					.getParamFromDB(LOGIN_USER_NAME, "");
			password = Yst_SysParamDao.getInstance(context).getParamFromDB(
					LOGIN_USER_PASSWORD, "");
		}
		if (user == null || user.length() == 0 || password == null || password.length() == 0) {
			debug("username/password is null.");
			LOGIN_STATUS = XmppLogin.STATUS_PWD_NULL;
			if (callback != null) {
				callback.onFailed(XmppLogin.STATUS_PWD_NULL,
						"username/password is null.");
			}

		} else {
			try {
				boolean res = this.conAndLogin(user, password, null, null);
				if (callback != null) {
					if (res) {
						callback.onSucess();
					} else {
						// Distinguishes a rejected password, which loginToServer marks as
						// PWD_ERROR, from other failures.
						if (LOGIN_STATUS != XmppLogin.STATUS_PWD_ERROR) {
							callback.onFailed(XmppLogin.STATUS_LOGIN_FAILED,
									"login failed");
						} else {
							callback.onFailed(XmppLogin.STATUS_PWD_ERROR,
									"login failed,pwd error!");
						}
					}
				}
			} catch (Exception e) {
				error("网络异常.");
				// On this path the callback is not invoked; only LOGIN_STATUS records the failure.
				if (LOGIN_STATUS != XmppLogin.STATUS_PWD_ERROR) {
					LOGIN_STATUS = XmppLogin.STATUS_LOGIN_FAILED;
				}
			}
		}
	}

	/**
	 * 断开
	 */
	public void disconnect() {
		// Within 5 seconds of a successful login this returns without touching the connection or
		// LOGIN_STATUS.
		if (JustRunUtils.justHasRunSec(context, "loginSucess", 5)) {
			debug("just login sucess!");
			return;
		}
		// Reset to 0 so login() accepts a new attempt.
		LOGIN_STATUS = 0;
		debug("取消消息监听");
		pckReg.unRegListener();
		XmppConnUtils.getInstance(context).closeConnect();
		debug("断开连接.");
	}

	/**
	 * 判断用户是否已经登录成功了
	 * 
	 * @return
	 */
	public boolean hasLogin() {
		// Both the status and the live connection must agree. If the status says success but the
		// connection is gone, this call has side effects: it notifies a connect failure and calls
		// disconnect.
		boolean res = (LOGIN_STATUS == STATUS_SUCESS)
				&& XmppConnUtils.getInstance(context).isConnect();
		if (res) {
			return true;
		} else {
			if (LOGIN_STATUS == STATUS_SUCESS) {
				error("说明后台把连接断开了,状态没改到!!!!!!!!");
				ListenerManager.getInstance().notiConnectFailed();
				disconnect();
			}
		}
		return false;
	}

	public boolean isLogining() {
		// True only while a connect or login is in progress.
		return (LOGIN_STATUS == STATUS_CONNECTING || LOGIN_STATUS == STATUS_LOGINING);
	}

	/**
	 * 判断本地是否保存了用户帐号和密码
	 * 
	 * @return
	 */
	public boolean hasReg() {
		// Checks only the XML store; credentials kept only in the database are not counted.
		String user = XmlUtils.getFromXml(context, LOGIN_USER_NAME, "");
		String pwd = XmlUtils.getFromXml(context, LOGIN_USER_PASSWORD, "");
		if (pwd == null || pwd.length() == 0 || user == null
				|| user.length() == 0) {
			return false;
		}
		return true;
	}

	public boolean isPwdError() {
		return LOGIN_STATUS == XmppLogin.STATUS_PWD_ERROR;

	}

	/**
	 * 退出登录
	 */
	public void loginOut() {
		loginOut(true);
	}

	/**
	 * 注销登录
	 * 
	 * @param clearPwd
	 * 
	 */
	public void loginOut(boolean clearPwd) {
		// Set before disconnect, so the status is 0 even when disconnect returns early after a
		// recent successful login.
		LOGIN_STATUS = 0;
		try {
			this.disconnect();
			if (clearPwd) {
				// Both password copies are blanked, so no automatic login falls back to the database one.
				// The user name stays.
				XmlUtils.saveToXml(context, XmppLogin.LOGIN_USER_PASSWORD, "");
				Yst_SysParamDao.getInstance(context).saveParamToDB(XmppLogin.LOGIN_USER_PASSWORD, "");
			}
		} catch (Exception e) {
			error(e);
		}

	}

	/**
	 * 登录到xmpp服务器
	 * 
	 * @param username
	 * @param password
	 * @param handler
	 * @throws Exception
	 */
	public void loginToServer(String username, String password,
			Handler handler) throws Exception {
		// 判断是否账号和密码为空
		if (username == null || username.length() == 0 || password == null
				|| password.length() == 0) {
			// Empty credentials fail here, before any network call.
			throw new Exception("username or password is null,cannot login");
		}
		try {
			// 判断用户是否已经登录成功了
			if (!hasLogin()) {

				// The server login runs only when hasLogin is false, always with the fixed
				// resource LOGIN_RESOURCE.
				XmppConnUtils
						.getInstance(context)
						.getConnectObj()
						.login(username, password,
								XmppLogin.LOGIN_RESOURCE);
			}
			LOGIN_STATUS = XmppLogin.STATUS_SUCESS;
			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(0, null));
			}
		} catch (Exception e) {// "Already logged in to server"
			String errMsg = e + "";
			// A login on an already authenticated connection is recognised by the exception text
			// and treated as success.
			if (errMsg.indexOf("Already logged in to server") >= 0) {
				error("_______>>>>已经登录了");
				LOGIN_STATUS = XmppLogin.STATUS_SUCESS;
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(0, null));
				}
			} else {
				// PWD_ERROR is kept by the failure paths instead of being overwritten with
				// LOGIN_FAILED.
				// Smack 3.2.1 reports a refused SASL login as "SASL authentication <mechanism> failed: ...".
				if (errMsg.indexOf("authentication failed") >= 0 || errMsg.indexOf("SASL authentication") >= 0) {
					error("_________________>>>>>>>>>>>>>>>密码错误啦,估计被后台修改了!");
					// The stored password is blanked in both stores, so automatic logins stop
					// retrying it until new credentials are saved.
					LOGIN_STATUS = XmppLogin.STATUS_PWD_ERROR;
					XmlUtils.saveToXml(context, LOGIN_USER_PASSWORD, "");
					Yst_SysParamDao.getInstance(context).saveParamToDB(LOGIN_USER_PASSWORD, "");
				}
				// With no handler, which is how loginServerRes calls this, the exception
				// propagates to the caller.
				if (handler == null) {
					throw e;
				} else {
					handler.sendMessage(handler.obtainMessage(1, "登陆失败，原因:"
							+ e));

				}
			}
		}
	}

	/**
	 * 连接服务器
	 * 
	 * @param handler
	 * @throws Exception
	 */
	private void connectServer(Handler handler) throws Exception {
		try {
			// An already connected connection is reused without reopening.
			if (!XmppConnUtils.getInstance(context).isConnect()) {
				XmppConnUtils.getInstance(context).openConnect(handler);
			}
			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(0, null));
			}

		} catch (Exception e) {
			if (handler == null) {
				throw e;
			} else {
				handler.sendMessage(handler.obtainMessage(1, "连接失败，原因:" + e));

			}
		}
	}

	/**
	 * The first matching substring wins, and the original text is kept after the prefix. For
	 * example, "java.net.ConnectException: Connection refused" becomes the reconnect hint followed
	 * by that text. A message that matches nothing is returned unchanged.
	 */
	protected String convertErrMsg(String msg) {
		if (msg.indexOf("Host is unresolved") != -1) {
			msg = "您指定的服务器ip不存在;" + msg;
		} else if (msg.indexOf("Network is unreachable") != -1) {
			msg = "网络连接异常，请检查本地网络;" + msg;
		} else if (msg.indexOf("Connection timed out") != -1) {
			msg = "连接超时,请检查本地网络;" + msg;
		} else if (msg.indexOf("Connection refused") != -1) {
			msg = "连接错误，请退出再重新连接试试;" + msg;
		} else if (msg.indexOf("Not connected to server") != -1) {
			msg = "连接错误，请退出再重新连接试试;" + msg;
		} else if (msg
				.indexOf("SASL authentication failed using mechanism DIGEST-MD5") != -1) {
			msg = "登陆用户或密码错误;" + msg;
		} else if (msg.indexOf("Already logged in to server") != -1) {
			msg = "已经连接了，不需要重新连接;" + msg;
		} else if (msg.indexOf("NullPointerException") != -1) {
			msg = "登陆出现异常, 请重新连接;" + msg;
		}

		return msg;
	}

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
