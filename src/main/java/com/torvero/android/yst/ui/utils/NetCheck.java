/*
 * Keeps the yst_page_error banner in step with network and chat-login state. init sets the banner
 * from a snapshot, regListener then follows connection events, and connectAgain starts a new
 * login. Every path ends in showError, which acts only when the context is an Activity whose
 * layout holds the banner. Changes driven by events also reach INetCallback, always on the main
 * thread.
 */
package com.torvero.android.yst.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.torvero.android.yst.YoukeApi;
import com.torvero.yst.api.BaseApi;
import com.torvero.yst.listener.ListenerManager;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.NetUtils;
import com.torvero.yst.utils.ResUtils;
import com.torvero.yst.xmpp.XmppLogin;

/**
 * 网络检查: shows the chat screen's error banner (yst_page_error) while the network or the chat
 * server connection is down, and logs in again when the banner is tapped.
 */
public class NetCheck {

	Context context;
	INetCallback callback;
	/**
	 * The handler is created in regListener, and postError and the login-success runnable use it.
	 * regListener must therefore run before any event can arrive.
	 */
	Handler mHandler;
	/**
	 * The listener is kept so that a repeat regListener can remove the previous one.
	 */
	ListenerManager.ListenerNetworkStatus mListener;

	public interface INetCallback {
		void onNetError();

		void onLoginSucess();
	}

	/**
	 * Built from an activity field initialiser, so both are only stored here.
	 */
	public NetCheck(Context context, INetCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	/**
	 * Sets the banner from the current state. A login still running counts as no error.
	 */
	public void init() {
		// No network wins over any login state.
		if (!NetUtils.getInstance(context).isNetworkConnected()) {
			showError(true);
		} else if (XmppLogin.getInstance(context).hasLogin() || XmppLogin.getInstance(context).isLogining()) {
			showError(false);
		} else {
			showError(true);
		}
	}

	/**
	 * Follows the connection events. They may come from any thread, so they are handled on the
	 * main thread. A second call replaces the listener of the first.
	 */
	public void regListener() {
		// Each call makes a new Handler bound to the main looper, whatever thread calls.
		mHandler = new Handler(Looper.getMainLooper());
		// On the first call mListener is still null, and that null is what gets passed here.
		ListenerManager.getInstance().removeListenerNetworkStatus(mListener);
		mListener = new ListenerManager.ListenerNetworkStatus() {

			@Override
			public void onNetworkOpen() {
			}

			@Override
			public void onNetworkClose() {
				// Network loss, connect failure and login failure all go through postError. The
				// open, connecting and logging-in events leave the banner as it is.
				postError();
			}

			@Override
			public void onConnecting() {
			}

			@Override
			public void onConnectSucess() {
			}

			@Override
			public void onConnectFailed() {
				postError();
			}

			@Override
			public void onLogining() {
			}

			@Override
			public void onLoginSucess() {
				// A login success hides the banner and tells the callback, both on the main
				// thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showError(false);
						callback.onLoginSucess();
					}
				});
			}

			@Override
			public void onLoginFailed() {
				postError();
			}
		};
		ListenerManager.getInstance().addListenerNetworkStatus(mListener);
	}

	private void postError() {
		// showError touches views, so the update is posted to the main thread through mHandler.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showError(true);
				callback.onNetError();
			}
		});
	}

	/**
	 * 重新连接: the outcome reaches the callback through the connection events; the banner stays
	 * when the login is refused before it starts.
	 */
	public void connectAgain() {
		if (!NetUtils.getInstance(context).isNetworkConnected()) {
			showError(true);
			return;
		}
		// Neither callback method is called from here; success and failure only set the banner.
		YoukeApi.getInstance(context).login(new BaseApi.LoginListener() {

			@Override
			public void onSucess() {
				showError(false);
			}

			@Override
			public void onFailed(int errorCode, String errorMsg) {
				Lg.error("connectAgain:" + errorMsg);
				showError(true);
			}
		});
	}

	private void showError(boolean show) {
		// With a context that is not an Activity there is no view to find, so nothing changes.
		if (!(context instanceof Activity)) return;
		View yst_page_error = ((Activity) context).findViewById(ResUtils.getId(context, "yst_page_error"));
		// A layout without yst_page_error is left untouched.
		if (yst_page_error != null) {
			yst_page_error.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
}
