package com.torvero.yst.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvero.yst.SdkTestBase;
import com.torvero.yst.api.BaseApi;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.AgentStandIn;
import stubs.Servers;

/** The agent's getTrack, getPositionTrack, getLocation and getAppTotal requests are answered. */
@RunWith(RobolectricTestRunner.class)
public class AgentRequestTest extends SdkTestBase {

	private AgentStandIn op1;
	private String guest;

	@Before
	public void start() {
		guest = startApp();
		op1 = Servers.agents.get("op1");
	}

	/** The agent sends the request; waits for the next putTMT of this guest. */
	private Map<String, String> ask(String type) {
		List<Map<String, String>> before = Servers.backend.calls("putTMT");
		op1.send(AgentStandIn.jid(guest), null, "{\"type\":\"" + type + "\"}", Message.Type.normal);
		idleUntil(type + " answered", () -> Servers.backend.calls("putTMT").size() > before.size(), 10000);
		List<Map<String, String>> after = Servers.backend.calls("putTMT");
		return after.get(after.size() - 1);
	}

	@Test
	public void appTotalIsPostedAsTotal() throws Exception {
		Map<String, String> p = ask("getAppTotal");
		assertEquals("total|" + guest, p.get("tableType") + "|" + p.get("guestId"));
		assertTrue(p.get("content"), new JSONArray(p.get("content")).length() > 0);
	}

	@Test
	public void trackPostsTheGoodsTheHostReported() {
		String title = "Lamp " + System.nanoTime();
		api.sendTrackMessage(Collections.singletonMap("goodsTitle", title));
		Map<String, String> p = ask("getTrack");
		assertEquals("track", p.get("tableType"));
		assertTrue(p.get("content"), p.get("content").contains("\"title\":\"" + title + "\""));
	}

	@Test
	public void locationComesFromTheHostsLocalListener() throws Exception {
		api.setListenerLocal(new BaseApi.LocalListener() {
			public void onExec(BaseApi.LocalListener cb) {
				cb.onSucess(31.23, 121.47, "Shanghai");
			}

			public void onSucess(double lat, double lng, String addr) {
			}
		});
		String local = "{\"type\":\"location\",\"data\":\"lat:31.23,lng:121.47\"}";
		Map<String, String> p = ask("getPositionTrack");
		assertEquals("map|" + local, p.get("tableType") + "|" + p.get("content"));

		op1.received.clear();
		op1.send(AgentStandIn.jid(guest), null, "{\"type\":\"getLocation\"}", Message.Type.normal);
		idleUntil("location at op1", () -> op1.received.stream().anyMatch(r -> local.equals(r.body) && guest.equals(r.fromUser)), 10000);
	}
}
