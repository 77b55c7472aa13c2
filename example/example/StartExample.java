/*
 * Runs the SDK's whole start-up as one JUnit test. Each step fires an asynchronous SDK call, then
 * blocks in idleUntil until a flag set by the SDK or by a callback turns true, with a time limit
 * in milliseconds. The steps depend on each other and must keep their order: login, then bind,
 * then the agent list, then the chat screen. Results are read back from SDK state (XmppLogin,
 * ServiceUsersDao, the chat list's adapter) and from the messages the stub servers recorded.
 */
package example;

import static com.torvero.yst.SdkTestBase.idleUntil;

import android.app.Application;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvero.android.yst.YoukeApi;
import com.torvero.android.yst.ui.chat.ActivityChat;
import com.torvero.yst.dao.ServiceUsersDao;
import com.torvero.yst.listener.ServiceUserList;
import com.torvero.yst.dao.beans.ChatMsgBean;
import com.torvero.yst.xmpp.XmppLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AgentStandIn;
import stubs.Servers;

/**
 * The start: what a host app does with the SDK, under Robolectric, against the servers of stubs/ — start the SDK with
 * the backend's app key, bind the app's user, open the chat screen — printing what it did and what came back.
 * Run it with: mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		// The stubs are started before any SDK call, so the SDK's requests have something to
		// answer them.
		Servers.start();
		Application app = RuntimeEnvironment.getApplication();
		YoukeApi api = YoukeApi.getInstance(app);

		say("onAppStart(\"" + Servers.appKey + "\")");
		api.onAppStart(Servers.appKey);
		// Login is asynchronous. The test waits until the connection is up and registration has
		// succeeded, for up to 20000 ms.
		idleUntil("login", () -> api.isConnect() && api.hasRegSucess(), 20000);
		String user = XmppLogin.getInstance(app).getLoginId();
		say("  registered and logged in as " + user + " (isConnect=" + api.isConnect() + ")");

		say("bindUid(\"demo-user-1\", \"Demo User\", ...)");
		// A one-element array lets the callback lambda store a result that the test thread reads.
		// bound[0] stays null until the callback runs, which is the condition idleUntil waits on.
		String[] bound = new String[1];
		api.bindUid("demo-user-1", "Demo User", "", "13800000000", "", "demo@example.com", "", (ok, obj) -> bound[0] = ok + " " + obj);
		idleUntil("bind", () -> bound[0] != null, 10000);
		say("  bound: " + bound[0] + ", backend binds: " + Servers.backend.binds.keySet());

		say("getServiceUserList(...)");
		boolean[] listed = new boolean[1];
		api.getServiceUserList(new ServiceUserList() {
			public void onSucess() {
				listed[0] = true;
			}

			public void onFailed(int code, String msg) {
				say("  failed: " + code + " " + msg);
			}
		});
		idleUntil("agent list", () -> listed[0], 10000);
		// The callback only reports success, so the agents are read back from the local table it
		// filled. An agent is marked online only when its online field is the string "1".
		say("  agents: " + new ServiceUsersDao(app).getData(0).stream().map(a -> a.openfireId + " " + a.name + (("1".equals(a.online)) ? " (online)" : "")).collect(java.util.stream.Collectors.toList()));

		say("open ActivityChat with agent op1, as the host or the SDK's notification opens it");
		Intent intent = new Intent(app, ActivityChat.class).putExtra("no", "op1").putExtra("name", "Alice")
				.putExtra("sendUserId", "op1").putExtra("online", "1");
		// setup() takes the activity through creation to a resumed, visible state, so the list
		// exists and can start receiving rows.
		ActivityChat chat = Robolectric.buildActivity(ActivityChat.class, intent).setup().get();
		ListView list = chat.findViewById(chat.getResources().getIdentifier("yst_listView", "id", chat.getPackageName()));
		// The greeting arrives asynchronously after the screen opens. rows() leaves out footers,
		// so a list holding only a footer still counts as empty.
		idleUntil("greeting", () -> rows(list) > 0, 20000);
		TextView title = chat.findViewById(chat.getResources().getIdentifier("yst_comm_title", "id", chat.getPackageName()));
		say("  title: " + title.getText());
		Adapter rows = list.getAdapter();
		for (int i = 0; i < rows(list); i++) {
			// Each adapter item is a ChatMsgBean. Type 1 is printed as sent, and any other type as
			// received.
			ChatMsgBean row = (ChatMsgBean) rows.getItem(i);
			say("  row " + (i + 1) + ": " + (row.type == 1 ? "sent " : "received from ") + row.sendUser + ": " + row.message);
		}

		// Waits until agent op1's stub has received a message containing "newChat" and the
		// online/offline stub one containing "bind", so the printout below includes them.
		Servers.agents.get("op1").await(r -> r.body.contains("\"newChat\""), 10000);
		Servers.onoffline.await(r -> r.body.contains("\"bind\""), 10000);
		say("what the agent side received:");
		for (AgentStandIn a : Servers.agents.values()) print(a);
		print(Servers.onoffline);
	}

	private static int rows(ListView list) {
		// Once footers are added, the list's adapter count includes them, so they are subtracted.
		// For example, 3 entries plus one footer gives 2 rows.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static void print(AgentStandIn a) {
		for (AgentStandIn.Received r : a.received) say("  " + a.user + " <- " + r.fromUser + ": " + r.body);
	}

	private static void say(String s) {
		System.out.println("[start] " + s);
	}
}
