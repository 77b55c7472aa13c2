/*
 * Registers the device on the main thread, then logs in to XMPP. It uses the account just
 * returned, or, when registration fails or returns an empty name or password, the saved account
 * via autoLoginServer. The static isReging flag is set under the class lock and cleared when the
 * DAO callback runs or reg throws.
 */
package com.torvero.yst.api.app;

import android.content.Context;
import android.os.Handler;

import com.torvero.yst.api.Const;
import com.torvero.yst.dao.RegisterDeviceToServerDao;
import com.torvero.yst.dao.Yst_BaseDao;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.xmpp.XmppLogin;

/**
 * 注册并登入: registers the device (action=register), keeps the returned XMPP account where
 * XmppLogin reads it, then logs in. One run at a time.
 */
public class RegServer {

	/**
	 * The flag is static and shared by all instances, so a second RegServer is also refused while
	 * a run is pending.
	 */
	private static boolean isReging = false;

	private Context context;

	public RegServer(Context context) {
		this.context = context;
	}

	public void regToServer() {
		synchronized (RegServer.class) {
			if (isReging) {
				Lg.debug("RegServer>>正在注册中...");
				return;
			}
			// The flag is set before posting, so a call made before the posted run starts is
			// already refused.
			isReging = true;
		}
		// loadData and XmppLogin.login build their Handlers on the calling thread: run on the main one.
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					reg();
				} catch (Exception e) {
					// This clears the flag only when reg throws while starting; otherwise the DAO
					// callback clears it.
					isReging = false;
					Lg.error(e);
				}
			}
		});
	}

	private void reg() {
		final RegisterDeviceToServerDao dao = new RegisterDeviceToServerDao(context);
		dao.loadData(new Yst_BaseDao.IDaoCallback() {
			@Override
			public void exec(boolean success, Object obj) {
				// The flag is cleared first, so a new registration may start even while the login
				// below is still running.
				isReging = false;
				XmppLogin login = XmppLogin.getInstance(context);
				if (success && !isEmpty(dao.ret_username) && !isEmpty(dao.ret_password)) {
					Lg.debug("RegServer>>注册成功:" + dao.ret_username);
					// The account is saved before logging in, so the fallback login of a later
					// failed registration can find it.
					login.saveInfoToLocal(dao.ret_username, dao.ret_password);
					Const.sta_userNo = dao.ret_username;
					login.login(dao.ret_username, dao.ret_password, null);
				} else {
					// 注册失败: 用已保存的帐号登入
					Lg.error("RegServer>>注册失败:" + obj + "," + dao.ret_err);
					login.autoLoginServer(null);
				}
			}
		});
	}

	private boolean isEmpty(String v) {
		// The "null" test here is exact, so "NULL" or " null " counts as a value.
		return v == null || v.trim().length() == 0 || "null".equals(v);
	}
}
