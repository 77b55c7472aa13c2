/*
 * Checks, each time the screen comes back, whether a fresh login is needed. The login itself is
 * left to the started service, so the receiver returns at once.
 */
package com.torvero.yst.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvero.yst.service.Yst_NetworkChangeService;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.NetUtils;
import com.torvero.yst.xmpp.XmppLogin;

/**
 * 屏幕事件: registered in code by Yst_BaseTimeService for screen off, screen on and unlock. When
 * the screen comes back with the network up and XMPP neither logged in nor logging in, it starts
 * Yst_NetworkChangeService to log in again; screen off is only logged.
 */
public class Yst_ScreenReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Lg.debug("screen event: " + action);
		// Screen off only logs, so no reconnect is attempted while the screen is dark.
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			return;
		}
		XmppLogin login = XmppLogin.getInstance(context);
		// A login in progress also prevents the start, so repeated unlocks do not stack login
		// attempts.
		if (NetUtils.getInstance(context).isNetworkConnected() && !login.hasLogin() && !login.isLogining()) {
			context.startService(new Intent(context, Yst_NetworkChangeService.class));
		}
	}
}
