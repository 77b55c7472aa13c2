package com.torvero.yst.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.torvero.yst.SdkTestBase;
import com.torvero.yst.api.Const;
import com.torvero.yst.listener.ListenerManager;
import com.torvero.yst.xmpp.XmppConnUtils;
import com.torvero.yst.xmpp.XmppLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


@RunWith(RobolectricTestRunner.class)
public class ReconnectTest extends SdkTestBase {

	private ServiceController<Yst_TimeService> time;
	/** Network broadcasts (status extra) and status-listener calls, in order. */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final ListenerManager.ListenerNetworkStatus listener = (ListenerManager.ListenerNetworkStatus) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] {ListenerManager.ListenerNetworkStatus.class},
			(p, m, a) -> {
				if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : "listener";
				events.add(m.getName());
				return null;
			});

	@Before
	public void loggedIn() {
		startApp();
		api.addListenerNetworkStatus(listener);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				events.add("broadcast " + i.getIntExtra(Const.ACTION_NETWORK_STATUS_KEY, -1));
			}
		}, new IntentFilter(Const.ACTION_NETWORK_STATUS));
		time = Robolectric.buildService(Yst_TimeService.class).create();
		shadowOf(app).clearStartedServices();
	}

	@After
	public void stop() {
		time.destroy();
	}

	/** Waits for the timer's check to ask for Yst_NetworkChangeService, then runs that service as Android would. */
	private void timerStartsTheNetworkCheck() {
		Intent[] started = new Intent[1];
		idleUntil("timer check", () -> (started[0] = shadowOf(app).getNextStartedService()) != null, 25000);
		assertEquals(Yst_NetworkChangeService.class.getName(), started[0].getComponent().getClassName());
		Robolectric.buildService(Yst_NetworkChangeService.class, started[0]).create().startCommand(0, 1);
		idleUntil("network broadcast", () -> events.contains("broadcast 1"), 10000);
		assertTrue(events.toString(), events.indexOf("onConnectFailed") < events.indexOf("onNetworkOpen"));
	}

	@Test
	public void timerSeesTheDroppedConnectionAndLogsInAgainInTheBackground() {
		api.setRunInBackGround(true);
		XmppConnUtils.getInstance(app).closeConnect();

		timerStartsTheNetworkCheck();
		idleUntil("login again", () -> XmppLogin.getInstance(app).hasLogin()
				&& events.lastIndexOf("onLoginSucess") > events.indexOf("onNetworkOpen"), 20000);
	}

	@Test
	public void screenOnAsksForTheCheckAndWithoutRunInBackgroundNothingLogsIn() {
		api.setRunInBackGround(false);
		XmppConnUtils.getInstance(app).closeConnect();

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Yst_NetworkChangeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		timerStartsTheNetworkCheck();
		// a login would have started with the broadcast (same message); give it a second to show
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(XmppLogin.getInstance(app).isLogining() || api.isConnect());
		}
	}
}
