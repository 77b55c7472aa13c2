/*
 * Checks the app-use statistics and the server-address setters against the stub backend. The first
 * test goes through pause, resume and post, then reads the putTMT call the backend logged and the
 * AppConn table. The second points the login at a wrong port, then at the stub server, and reads
 * the login results from a local event list.
 */
package com.torvero.yst.api;

import static com.torvero.yst.StartTest.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvero.yst.SdkTestBase;
import com.torvero.yst.StartTest;
import com.torvero.yst.xmpp.XmppConnUtils;
import com.torvero.yst.xmpp.XmppLogin;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.Servers;

/** The app-use statistics of the start (kept, posted as putTMT total), the host's lifecycle calls and the server address. */
@RunWith(RobolectricTestRunner.class)
public class BaseApiTest extends SdkTestBase {

	@Test
	public void appUseIsKeptOverPauseAndResumeAndPostedAsTotal() throws Exception {
		String user = startApp();
		// The pause closes one use period and the resume opens another, so at least two rows
		// exist.
		api.onPause();
		api.onResume();
		api.postAppStatInfo();

		// Waits for a putTMT call for this guest, since posting is asynchronous.
		idleUntil("putTMT", () -> posted(user) != null, 10000);
		JSONArray rows = new JSONArray(posted(user).get("content"));
		assertTrue(rows.length() >= 2);
		// The next to last row is closed and has a diffSecond; the last, opened by onResume, has
		// no outTime yet.
		assertTrue(rows.getJSONObject(rows.length() - 2).optString("diffSecond").length() > 0);
		assertEquals("", rows.getJSONObject(rows.length() - 1).optString("outTime"));

		api.onAppDestroy();
		// onAppDestroy writes outTime into the newest AppConn row but keeps the login.
		assertTrue(query("Select outTime From AppConn Where _id=(Select max(_id) From AppConn)").length() > 0);
		assertTrue(XmppLogin.getInstance(api.getContext()).hasLogin());
	}

	private static Map<String, String> posted(String user) {
		// The call log spans tests; the guestId filter keeps only this test's post of type total.
		for (Map<String, String> p : Servers.backend.calls("putTMT")) {
			if ("total".equals(p.get("tableType")) && user.equals(p.get("guestId"))) return p;
		}
		return null;
	}

	@Test
	public void loginGoesToTheServerAddressSet() {
		String user = startApp();
		String pwd = Servers.backend.guests.get(user).openfireP;
		List<String> events = new CopyOnWriteArrayList<>();
		BaseApi.LoginListener cb = new BaseApi.LoginListener() {
			public void onSucess() {
				events.add("ok");
			}

			public void onFailed(int status, String err) {
				events.add("failed " + status);
			}
		};
		// Logged out first so that login opens a new connection to the address set.
		StartTest.dropLogin();
		// The test expects no server at 5299, so the login ends with STATUS_CONNECT_FAILED.
		api.setServerPort(5299);
		api.login(user, pwd, null, cb);
		idleUntil("failure", () -> events.size() == 1, 20000);
		assertEquals("failed " + XmppLogin.STATUS_CONNECT_FAILED, events.get(0));

		api.setServerIp("127.0.0.1");
		// IP and port are set again before the retry; getHost then shows which host the new
		// connection used.
		api.setServerPort(Servers.XMPP_PORT);
		api.login(user, pwd, null, cb);
		idleUntil("login", () -> events.size() == 2, 20000);
		assertEquals("ok", events.get(1));
		assertEquals("127.0.0.1", XmppConnUtils.getInstance(null).getConnectObj().getHost());
	}
}
