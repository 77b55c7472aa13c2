package com.torvero.yst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.torvero.android.yst.YoukeApi;
import com.torvero.yst.service.Yst_TimeService;
import com.torvero.yst.xmpp.XmppLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends SdkTestBase {

	@Test
	public void onAppStartRegistersAndLogsInAsTheBackendsGuest() {
		Application app = RuntimeEnvironment.getApplication();
		YoukeApi api = YoukeApi.getInstance(app);
		api.onAppStart(Servers.appKey);
		idleUntil("login", () -> api.isConnect() && api.hasRegSucess(), 20000);

		String user = XmppLogin.getInstance(app).getLoginId();
		assertTrue(user, Servers.backend.guests.containsKey(user));
		assertEquals(Yst_TimeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
