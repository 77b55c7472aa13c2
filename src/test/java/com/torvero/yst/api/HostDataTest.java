/*
 * Tests the host's goods, order and agent-list calls, each after the start in the Before method.
 * Goods and order are handed over first and reach op1 as JSON cards only when ActivityChat opens
 * for it. The chat's list then shows both cards. The agent list is fetched from the backend and
 * stored through ServiceUsersDao.
 */
package com.torvero.yst.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvero.android.yst.ui.chat.ActivityChat;
import com.torvero.yst.SdkTestBase;
import com.torvero.yst.dao.ServiceUsersDao;
import com.torvero.yst.dao.beans.ServiceUserBean;
import com.torvero.yst.listener.ServiceUserList;
import com.torvero.yst.utils.ResUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.AgentStandIn;
import stubs.Servers;

/** The host's goods, order and agent-list calls. */
@RunWith(RobolectricTestRunner.class)
public class HostDataTest extends SdkTestBase {

	@Before
	public void start() {
		// Each test starts with a registered, logged-in guest.
		startApp();
	}

	@Test
	public void goodsAndOrderGoToTheAgentAsCardsWhenTheChatOpens() throws Exception {
		AgentStandIn op1 = Servers.agents.get("op1");
		// nanoTime makes the titles unique, so await matches only this test's cards and not those
		// of earlier tests.
		String n = "" + System.nanoTime();
		Map<String, String> goods = new HashMap<>();
		goods.put("goodsId", "g-" + n);
		goods.put("goodsTitle", "Tea cup " + n);
		goods.put("goodsPrice", "12.50");
		goods.put("goodsImg", "http://api.service.example/files/cup.png");
		api.sendTrackMessage(goods);
		Map<String, String> order = new HashMap<>();
		order.put("orderId", "SO-" + n);
		order.put("orderTitle", "Two tea cups " + n);
		order.put("orderPrice", "25.00");
		order.put("orderImg", "http://api.service.example/files/cups.png");
		order.put("orderTime", "2024-05-01 10:00");
		// Neither call sends anything yet; the cards go when the chat screen opens below.
		api.sendOrderMessage(order);

		// The extras name the agent, the shown name and the picture; setup runs the activity up to
		// resumed.
		ActivityChat chat = Robolectric.buildActivity(ActivityChat.class, new Intent(app, ActivityChat.class)
				.putExtra("no", "op1").putExtra("name", "Alice").putExtra("img", "http://api.service.example/files/op1.png"))
				.setup().get();

		// The card body is JSON with a type and a data object; the asserts join the fields with
		// "|".
		JSONObject card = new JSONObject(op1.await(r -> r.body.contains("Tea cup " + n), 10000).body);
		JSONObject data = card.getJSONObject("data");
		assertEquals("goods|Tea cup " + n + "|12.50|http://api.service.example/files/cup.png",
				card.getString("type") + "|" + data.getString("title") + "|" + data.getString("price") + "|" + data.getString("image"));
		card = new JSONObject(op1.await(r -> r.body.contains("SO-" + n), 10000).body);
		data = card.getJSONObject("data");
		// The order card also carries the lowercase key orderid and a time.
		assertEquals("order|Two tea cups " + n + "|25.00|http://api.service.example/files/cups.png|SO-" + n + "|2024-05-01 10:00",
				card.getString("type") + "|" + data.getString("title") + "|" + data.getString("price") + "|" + data.getString("image")
						+ "|" + data.getString("orderid") + "|" + data.getString("time"));

		List<String> titles = new ArrayList<>();
		// Reads the rows through the adapter, because Robolectric does not lay out the ListView.
		ListView list = chat.findViewById(ResUtils.getId(chat, "yst_listView"));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView title = row.findViewById(ResUtils.getId(chat, "yst_txt_goods_title"));
			// Rows without a goods title view, or with an empty one, are skipped, so only the two
			// cards count, in the order sent.
			if (title != null && title.getText().length() > 0) titles.add("" + title.getText());
		}
		assertEquals("[Tea cup " + n + ", Two tea cups " + n + "]", titles.toString());
	}

	@Test
	public void serviceUserListStoresTheBackendsAgents() {
		final List<String> result = new ArrayList<>();
		api.getServiceUserList(new ServiceUserList() {
			public void onSucess() {
				result.add("ok");
			}

			public void onFailed(int code, String data) {
				result.add(code + " " + data);
			}
		});
		// The callback runs after the backend answers, on the main looper.
		idleUntil("service list", () -> !result.isEmpty(), 10000);
		assertEquals("[ok]", result.toString());
		List<String> ids = new ArrayList<>();
		// The agents as stored locally after the call, read back through the DAO.
		for (ServiceUserBean b : new ServiceUsersDao(app).getData(0)) ids.add(b.openfireId + "/" + b.name);
		// contains rather than equality, so other stored agents do not matter; op3 is offline and
		// is stored all the same.
		assertTrue(ids.toString(), ids.contains("op1/Alice") && ids.contains("op3/Carol"));
	}
}
