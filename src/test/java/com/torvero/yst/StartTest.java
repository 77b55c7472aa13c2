/*
 * Tests the host-side API end to end: each test starts the SDK with startApp, then acts as the
 * host through api or as an agent through AgentStandIn, and waits with idleUntil. Listener
 * callbacks append one text line each to events, so assertions compare that list or its string
 * form, or read the SDK's own tables through query. dropLogin and query are shared with the tests
 * in the api package.
 */
package com.torvero.yst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.torvero.yst.api.BaseApi;
import com.torvero.yst.api.Const;
import com.torvero.yst.dao.Chat_BindDao;
import com.torvero.yst.db.Yst_DbUtil;
import com.torvero.yst.listener.ListenerManager;
import com.torvero.yst.listener.NotiListener;
import com.torvero.yst.service.Yst_TimeService;
import com.torvero.yst.utils.Md5Util;
import com.torvero.yst.xmpp.XmppChatListener;
import com.torvero.yst.xmpp.XmppConnListener;
import com.torvero.yst.xmpp.XmppConnUtils;
import com.torvero.yst.xmpp.XmppLogin;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.AgentStandIn;
import stubs.Backend;
import stubs.Servers;

/** The host API (YoukeApi as the host app calls it) against the servers of stubs/: start, bind, log in and out, send, receive, status and hidden messages. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends SdkTestBase {

	/**
	 * CopyOnWriteArrayList because callbacks may add from other threads while the test reads;
	 * JUnit makes a new instance, and so an empty list, for every test.
	 */
	final List<String> events = new CopyOnWriteArrayList<>();

	/** The connection is lost: nothing logged in (XmppLogin.disconnect ignores a disconnect within 5 s of a login). */
	public static void dropLogin() {
		// Sets LOGIN_STATUS by hand after closing, so the next login call starts from the
		// logged-out state.
		XmppConnUtils.getInstance(null).closeConnect();
		XmppLogin.LOGIN_STATUS = 0;
	}

	/** The first column of the first row, through the SDK's own database access ("" for NULL, null for no row). */
	public static String query(String sql, String... args) {
		// getValue returns the raw column value; its toString gives the compared text, for example
		// "1" for an integer column.
		Object v = Yst_DbUtil.getInstance().getValue(sql, args);
		return v == null ? null : v.toString();
	}

	/**
	 * Each line holds the kind, sender, message id and body; stamp and full are left out so
	 * assertions do not depend on time.
	 */
	BaseApi.MessageListener recorder() {
		return new BaseApi.MessageListener() {
			public void onSingleChatMsg(String from, String md5, String msgId, String body, String stamp, String full) {
				events.add("single " + from + " " + msgId + " " + body);
			}

			public void onGroupChatMsg(String from, String mucId, String msgId, String body, String stamp, String full) {
				events.add("group " + from + " " + msgId + " " + body);
			}

			public void onOtherMsg(String type, String from, String msgId, String body, String stamp, String full) {
				events.add("other " + type + " " + from + " " + msgId + " " + body);
			}

			public void onFailed(String msgId, String full) {
				events.add("failed " + msgId);
			}
		};
	}

	/**
	 * The status number goes into the line so tests can compare it with XmppLogin's STATUS_
	 * constants.
	 */
	BaseApi.LoginListener loginRecorder() {
		return new BaseApi.LoginListener() {
			public void onSucess() {
				events.add("login ok");
			}

			public void onFailed(int status, String err) {
				events.add("login failed " + status);
			}
		};
	}

	// ---------------------------------------------------------------- start

	@Test
	public void onAppStartRegistersAndLogsInAsTheBackendsGuest() {
		// startApp has already waited for a registered, logged-in guest; the asserts then check
		// where that state is kept.
		String user = startApp();

		Backend.Guest guest = Servers.backend.guests.get(user);
		assertNotNull(user, guest);
		assertEquals(Const.vilden, guest.viIden);
		assertEquals(Servers.appKey, Const.comId);
		// The login id is stored in the sysParam table under XmppLogin.LOGIN_USER_NAME.
		assertEquals(user, query("Select value From sysParam Where key=?", XmppLogin.LOGIN_USER_NAME));
		// The first service the start launched is Yst_TimeService.
		assertEquals(Yst_TimeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	// ---------------------------------------------------------------- binding the app's user

	@Test
	public void bindUidPostsTheBindStoresItsIdsAndSendsUnbind() throws Exception {
		String user = startApp();
		// Only the callback's ok flag is recorded; the empty strings fill the optional fields.
		api.bindUid("u-42", "Dora", "", "555", "", "dora@example.com", "vip", (ok, obj) -> events.add("bound " + ok));

		idleUntil("ptopBind", () -> events.contains("bound true"), 10000);
		// The backend keys binds by the MD5 of app key and uid concatenated, for example appKey +
		// "u-42"; the SDK stores the same value.
		String md5 = Md5Util.getMD5Str(Servers.appKey + "u-42");
		Map<String, String> bind = Servers.backend.binds.get(md5);
		assertEquals(user, bind.get("guestId"));
		assertEquals("Dora", bind.get("name"));
		assertEquals("u-42", Chat_BindDao.getMyUID(app));
		assertEquals(md5, Chat_BindDao.getMyMD5UID(app));
		AgentStandIn.Received unbind = Servers.onoffline.await(r -> user.equals(r.fromUser) && r.body.contains("\"unbind\""), 10000);
		assertNotNull(unbind);
	}

	@Test
	public void bindUidRefusesAnEmptyUidOrName() throws Exception {
		String user = startApp();
		// The backend's call log is kept across tests, so only calls after this count are this
		// test's.
		int before = Servers.backend.calls("ptopBind").size();
		// An empty uid and an empty name are refused before any request, and neither callback ever
		// runs.
		api.bindUid("", "Dora", "", "", "", "", "", (ok, obj) -> events.add("empty uid"));
		api.bindUid("u-43", "", "", "", "", "", "", (ok, obj) -> events.add("empty name"));
		api.bindUid("u-44", "Eve", "", "", "", "", "", (ok, obj) -> events.add("bound " + ok));

		idleUntil("the valid bind", () -> events.contains("bound true"), 10000);
		// Waiting for the valid bind's unbind message first means the count below is taken after
		// all messages from this guest have had time to arrive.
		assertNotNull(Servers.onoffline.await(r -> user.equals(r.fromUser) && r.body.contains("\"unbind\""), 10000));
		assertEquals("[bound true]", events.toString());
		List<Map<String, String>> calls = Servers.backend.calls("ptopBind");
		assertEquals(before + 1, calls.size());
		assertEquals("Eve", calls.get(before).get("name"));
		// Exactly one message from this guest to onoffline, so the refused binds sent nothing.
		assertEquals(1, Servers.onoffline.received.stream().filter(r -> user.equals(r.fromUser)).count());
	}

	// ---------------------------------------------------------------- logging in and out

	@Test
	public void loginThenLoginOutLeavesNoStoredPasswordToLogInWith() {
		String user = startApp();
		// The backend's copy of the password the SDK registered with, needed to log in again by
		// hand.
		String pwd = Servers.backend.guests.get(user).openfireP;
		dropLogin();

		api.login(user, pwd, null, loginRecorder());
		idleUntil("login", () -> events.contains("login ok"), 20000);
		assertTrue(api.isConnect() && api.hasRegSucess());
		// A successful login also sets Const.sta_userNo to the logged-in id.
		assertEquals(user, Const.sta_userNo);

		// loginOut clears both the login and the registration flags at once, without waiting.
		api.loginOut();
		assertFalse(XmppLogin.getInstance(app).hasLogin());
		assertFalse(XmppLogin.getInstance(app).hasReg());

		events.clear();
		// The one-argument login uses the stored credentials; after loginOut none are left, so it
		// fails with STATUS_PWD_NULL instead of logging in.
		api.login(loginRecorder());
		idleUntil("login(cb)", () -> events.size() > 0, 20000);
		assertEquals("[login failed " + XmppLogin.STATUS_PWD_NULL + "]", events.toString());
	}

	@Test
	public void aWrongPasswordEndsInThePasswordErrorState() {
		String user = startApp();
		dropLogin();

		api.login(user, "wrong", null, loginRecorder());
		idleUntil("login failed", () -> events.size() > 0, 20000);
		// The first event must be the failure; the password error also stays readable through
		// isPwdError.
		assertEquals("login failed " + XmppLogin.STATUS_PWD_ERROR, events.get(0));
		assertTrue(XmppLogin.getInstance(app).isPwdError());
		assertFalse(XmppLogin.getInstance(app).hasLogin());
	}

	// ---------------------------------------------------------------- sending a message

	@Test
	public void sendMsgReachesTheAgentWithItsPropertiesAndIsStored() throws Exception {
		startApp();
		api.addMessageListener(recorder());
		String id = "" + System.currentTimeMillis();
		// The arguments are id, recipient, body, an empty extra, the send listener and the session
		// id.
		api.sendMsg(id, "op1", "我想退货", "", new BaseApi.SendMessageListener() {
			public void onBeforeSend(String msgId, String to, String body) {
				events.add("before " + msgId);
			}

			public void onSucess(String msgId, String to, String body) {
				events.add("sent " + msgId);
			}

			public void onFailed(String msgId, String to, String body, String err) {
				events.add("failed " + msgId + " " + err);
			}
		}, "s-7");

		AgentStandIn.Received r = Servers.agent("op1").await(m -> id.equals(m.id), 10000);
		assertNotNull(r);
		assertEquals("我想退货", r.body);
		// Every sent message carries the property "callbackmsg" with the same value; the last
		// argument of sendMsg becomes the sessionId property.
		assertEquals("callbackmsg", r.props.get("callbackmsg"));
		assertEquals("s-7", r.props.get("sessionId"));
		// startsWith because more events, such as the receipt, may follow the send.
		assertTrue(events.toString(), events.toString().startsWith("[before " + id + ", sent " + id));
		// Type 1 marks a sent message in ChatMsgList; received ones are stored as 2.
		assertEquals("1", query("Select type From ChatMsgList Where msgId=?", id));
		// The agent's "[已收到]" marks it received.
		idleUntil("receipt", () -> "1".equals(query("Select hasRec From ChatMsgList Where msgId=?", id)), 10000);
	}

	// ---------------------------------------------------------------- receiving

	@Test
	public void agentMessagesReachTheListenerAreStoredCountedAndNotified() throws Exception {
		String user = startApp();
		api.addMessageListener(recorder());
		// The value the SDK treats as no chat in front, so incoming messages raise notifications.
		NotiListener.mChatNotiID = "isNeedNotify";
		AgentStandIn op1 = Servers.agent("op1");

		String id = op1.sendText(user, "您好");
		idleUntil("message", () -> events.contains("single op1 " + id + " 您好"), 10000);
		// ServiceUsers.msgCnt counts unread messages per agent, and each message adds 1.
		idleUntil("unread 1", () -> "1".equals(query("Select msgCnt From ServiceUsers Where openfireId='op1'")), 10000);
		assertEquals("2", query("Select type From ChatMsgList Where msgId=?", id));
		List<Notification> notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// One message gives exactly one notification; its text ends with the fixed prefix and the
		// body.
		assertEquals(1, notes.size());
		assertTrue(shadowOf(notes.get(0)).getContentText().toString().endsWith(" 发来消息:您好"));

		String id2 = op1.sendText(user, "在吗");
		// The second message brings the count to 2; the wait also makes sure it was delivered.
		idleUntil("unread 2", () -> "2".equals(query("Select msgCnt From ServiceUsers Where openfireId='op1'")), 10000);
		String online = op1.sendOnline(user);
		// An online notice from the agent reaches onOtherMsg with type "online", not
		// onSingleChatMsg.
		idleUntil("other", () -> events.contains("other online op1 " + online + " [在线]"), 10000);
		assertTrue(events.contains("single op1 " + id2 + " 在吗"));

		api.clearNotification(app);
		// clearNotification removes every notification the SDK posted.
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void aSendOnALostConnectionLogsInAgainAndResendsInItsSession() throws Exception {
		startApp();
		dropLogin();
		String id = "" + System.currentTimeMillis();
		// The send listener may be null; the SDK must log in again by itself before the message
		// can go out.
		api.sendMsg(id, "op1", "还在吗", "", null, "s-9");

		AgentStandIn op1 = Servers.agent("op1");
		// Allows 20 s because a new login comes before the resend.
		idleUntil("resent", () -> op1.received.stream().anyMatch(m -> id.equals(m.id)), 20000);
		// The resent message keeps the session id of the first call.
		assertEquals("s-9", op1.received.stream().filter(m -> id.equals(m.id)).findFirst().get().props.get("sessionId"));
	}

	@Test
	public void aChatListenerGetsThePartnersMessagesAndSendsTheGuestsName() throws Exception {
		String user = startApp();
		XmppChatListener chat = new XmppChatListener(app, "op2", (from, txt) -> events.add(txt));
		// The listener gets the partner's messages only after RegListener.
		chat.RegListener();
		AgentStandIn op2 = Servers.agent("op2");
		op2.sendText(user, "hi");
		idleUntil("reply", () -> events.contains("hi"), 10000);

		// Sent with the id "cb-" plus the user, so the await below finds exactly this message.
		chat.sendCallbackMsg("{\"type\":\"inputState\",\"value\":\"a\"}", "cb-" + user, "");
		AgentStandIn.Received r = op2.await(m -> ("cb-" + user).equals(m.id), 10000);
		// The SDK adds the guest's backend userName as a property of the callback message.
		assertEquals(Servers.backend.guests.get(user).userName, r.props.get("userName"));
	}

	@Test
	public void aMessageToAnUnknownAccountComesBackAsFailed() {
		startApp();
		api.addMessageListener(recorder());
		String id = "" + System.currentTimeMillis();
		// "nobody" is no account on the server; its error answer reaches onFailed.
		api.sendMsg(id, "nobody", "hello?", "", null, "s-8");

		idleUntil("failed", () -> events.contains("failed " + id), 10000);
		// The stored row keeps sendOK 0 for the failed message.
		assertEquals("0", query("Select sendOK From ChatMsgList Where msgId=?", id));
	}

	@Test
	public void aMessageReceivedTwiceIsKeptAndDeliveredOnce() throws Exception {
		String user = startApp();
		api.addMessageListener(recorder());
		AgentStandIn op2 = Servers.agent("op2");
		String id = "dup-" + System.currentTimeMillis();
		// The same id twice with different bodies; only the first counts.
		op2.send(AgentStandIn.jid(user), id, "first", Message.Type.chat);
		op2.send(AgentStandIn.jid(user), id, "again", Message.Type.chat);
		// Messages from one connection arrive in order, so once "last" is delivered the duplicate
		// has already been handled.
		String last = op2.sendText(user, "last");

		idleUntil("last", () -> events.contains("single op2 " + last + " last"), 10000);
		// Exactly two events: "again" was dropped, not delivered late.
		assertEquals("[single op2 " + id + " first, single op2 " + last + " last]", events.toString());
		// Only one row is stored for the repeated id.
		assertEquals("1", query("Select count(*) From ChatMsgList Where msgId=?", id));
	}

	@Test
	public void notificationsOnlyWhileNeededAndNotForTheOpenChat() throws Exception {
		String user = startApp();
		api.addMessageListener(recorder());
		AgentStandIn op2 = Servers.agent("op2");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		String a = op2.sendText(user, "no chat screen yet");
		// With mChatNotiID at its loaded value this message is delivered, but the size-0 check
		// after b shows it raised no notification.
		idleUntil("a", () -> events.size() == 1, 10000);
		NotiListener.mChatNotiID = "op2"; // the chat with op2 is open
		String b = op2.sendText(user, "while chatting");
		idleUntil("b", () -> events.size() == 2, 10000);
		// No notification for a or b: the first comes before notifying is turned on, the second is
		// for the open chat.
		assertEquals(0, shadowOf(nm).size());
		NotiListener.mChatNotiID = "isNeedNotify"; // the chat screen is paused
		// An inputState message is neither delivered as an event nor notified; the counts 3 and 1
		// below depend on that.
		op2.sendText(user, "{\"type\":\"inputState\",\"data\":\"1\"}");
		String c = op2.sendText(user, "after");
		idleUntil("c", () -> events.size() == 3, 10000);
		assertEquals(1, shadowOf(nm).size());
		// The third event is c, so the inputState message took no place in the list.
		assertTrue(events.get(2).endsWith(c + " after"));
	}

	// ---------------------------------------------------------------- status

	@Test
	public void statusEventsAndLoggedInOnAnotherDevice() throws Exception {
		String user = startApp();
		// Logged out first, so the listener registered next sees the login events.
		dropLogin();
		api.addListenerNetworkStatus(new ListenerManager.ListenerNetworkStatus() {
			public void onNetworkOpen() { events.add("open"); }
			public void onNetworkClose() { events.add("close"); }
			public void onConnecting() { events.add("connecting"); }
			public void onConnectSucess() { events.add("connected"); }
			public void onConnectFailed() { events.add("connect failed"); }
			public void onLogining() { events.add("logining"); }
			public void onLoginSucess() { events.add("login"); }
			public void onLoginFailed() { events.add("login failed"); }
		});
		api.setLoginOnOtherDeviceListener((e, message) -> events.add("other device: " + message));
		api.login(user, Servers.backend.guests.get(user).openfireP, null, null);
		idleUntil("login event", () -> events.contains("login"), 20000);
		// Its callback runs when the SDK's connection is closed on an error, which the kick below
		// causes.
		new XmppConnListener(app, e -> events.add("closed on error")).addConnListener();

		ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1", Servers.XMPP_PORT, Backend.DOMAIN);
		cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		// A second plain Smack connection with security disabled, like the stub server expects.
		XMPPConnection other = new XMPPConnection(cc);
		other.connect();
		try {
			// The same account and the same resource as the SDK; the test expects the server to
			// end the SDK's session, and the SDK reports both the other-device message and the
			// error close.
			other.login(user, Servers.backend.guests.get(user).openfireP, XmppLogin.LOGIN_RESOURCE);
			idleUntil("kicked", () -> events.contains("other device: 此帐号在其他设备登录了"), 10000);
			assertTrue(events.contains("closed on error"));
		} finally {
			// Closed even when an assert fails, so the extra session does not stay open on the
			// shared server.
			other.disconnect();
		}
	}

	// ---------------------------------------------------------------- hidden messages

	@Test
	public void sendHideMsgOnlyWhenLoggedIn() throws Exception {
		String user = startApp();
		String pwd = Servers.backend.guests.get(user).openfireP;
		dropLogin();
		// Sent while logged out; the asserts below expect it to be dropped, not queued for later.
		api.sendHideMsg("op2", "{\"type\":\"inputState\",\"data\":\"offline\"}");

		api.login(user, pwd, null, loginRecorder());
		idleUntil("login", () -> events.contains("login ok"), 20000);
		api.sendHideMsg("op2", "{\"type\":\"inputState\",\"data\":\"1\"}");
		AgentStandIn op2 = Servers.agent("op2");
		assertNotNull(op2.await(r -> user.equals(r.fromUser) && r.body.contains("\"data\":\"1\""), 10000));
		// A zero wait only looks at what op2 has received; since the later message has arrived,
		// any earlier one would be there too.
		assertNull(op2.await(r -> user.equals(r.fromUser) && r.body.contains("offline"), 0));
	}
}
