package com.torvero.android.yst.ui.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvero.android.yst.ui.chat.adapter.ChatAdapter;
import com.torvero.android.yst.ui.chat.chatcs.FaceImageUtils;
import com.torvero.yst.SdkTestBase;
import com.torvero.yst.api.BaseApi;
import com.torvero.yst.dao.ChatMsgListDao;
import com.torvero.yst.dao.ServiceUsersDao;
import com.torvero.yst.dao.beans.ChatMsgBean;
import com.torvero.yst.utils.ResUtils;
import com.torvero.yst.utils.XmlUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import stubs.AgentStandIn;
import stubs.Backend;
import stubs.Servers;

/** ActivityChat with a human agent, driven as its user drives it, against the servers and the agent stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatHumanTest extends SdkTestBase {

	ActivityController<ActivityChat> ctl;
	ActivityChat chat;
	String guest;

	@Before
	public void start() {
		guest = startApp();
	}

	/** The host's agent list (serviceList), then the chat with one agent, as the host opens it. */
	ActivityChat open(String agent, String name) {
		boolean[] listed = { false };
		new ServiceUsersDao(app).loadData((ok, o) -> listed[0] = ok);
		idleUntil("service list", () -> listed[0], 10000);
		ctl = Robolectric.buildActivity(ActivityChat.class, intent(agent, name)).setup();
		chat = ctl.get();
		idleUntil("greeting", () -> chat.mList.size() > 0, 10000);
		return chat;
	}

	Intent intent(String agent, String name) {
		return new Intent(app, ActivityChat.class).putExtra("no", agent).putExtra("name", name).putExtra("online", "1");
	}

	/** Waits for a message from this device's guest with exactly this body. */
	AgentStandIn.Received await(AgentStandIn a, String body) throws InterruptedException {
		return a.await(r -> r.fromUser.equals(guest) && r.body.equals(body), 10000);
	}

	/** How many messages from this device's guest hold part. */
	long got(AgentStandIn a, String part) {
		return a.received.stream().filter(r -> r.fromUser.equals(guest) && r.body.contains(part)).count();
	}

	<T extends View> T view(String id) {
		return chat.findViewById(ResUtils.getId(chat, id));
	}

	ChatMsgBean row(String msg) {
		for (ChatMsgBean b : chat.mList) if (msg.equals(b.message)) return b;
		return null;
	}

	void type(String text) {
		EditText ed = view("yst_ed_msg");
		ed.setText(text);
	}

	@Test
	public void openShowsGreetingAndStartsAStatisticsSession() throws Exception {
		AgentStandIn op1 = Servers.agents.get("op1");
		int chats = Servers.backend.chats.size();
		open("op1", "Alice");

		assertEquals("您好，我是Alice，很高兴为您服务", chat.mList.get(0).message);
		assertEquals("Alice", ((TextView) view("yst_comm_title")).getText().toString());
		idleUntil("putStatistics", () -> Servers.backend.chats.size() > chats, 10000);
		Backend.ChatStat s = Servers.backend.chats.values().stream().reduce((a, b) -> b).get();
		assertEquals("1", s.opID);
		assertEquals("appa", s.source);
		assertNotNull(op1.await(r -> r.body.equals("{\"type\":\"newChat\",\"sID\":\"" + s.id + "\",\"vID\":\"" + s.guestId + "\"}"), 10000));
		assertNotNull(Servers.onoffline.await(r -> r.fromUser.equals(guest) && r.body.contains("\"type\":\"bind\"") && r.body.contains("\"sendToUser\":\"op1\""), 10000));
		idleUntil("online", () -> "在线".equals(((TextView) view("yst_chat_status")).getText().toString()), 10000);
	}

	@Test
	public void sentTextReachesTheAgentAndIsMarkedDeliveredByItsReceipt() throws Exception {
		open("op1", "Alice");
		type("hello agent");
		view("yst_btn_send").performClick();

		ChatMsgBean sent = row("hello agent");
		assertEquals(1, sent.isDoing);
		AgentStandIn.Received r = Servers.agents.get("op1").await(m -> m.body.equals("hello agent"), 10000);
		assertEquals(sent.msgId, r.id);
		idleUntil("receipt", () -> sent.isDoing == 0, 10000);
		assertEquals(1, sent.sendOK);
		assertEquals("", ((EditText) view("yst_ed_msg")).getText().toString());
	}

	@Test
	public void emptyOrOverlongTextIsNotSent() throws Exception {
		open("op1", "Alice");
		int rows = chat.mList.size();
		view("yst_btn_send").performClick();
		assertEquals("请输入发送内容", ShadowToast.getTextOfLatestToast());
		String text = new String(new char[501]).replace('\0', 'x');
		type(text);
		view("yst_btn_send").performClick();
		assertEquals("字数超过500，请删减后再发", ShadowToast.getTextOfLatestToast());
		assertEquals(text, ((EditText) view("yst_ed_msg")).getText().toString());
		assertEquals(rows, chat.mList.size());
	}

	@Test
	public void agentTextAndEmojiShowAsRowsAndAreAcknowledged() throws Exception {
		AgentStandIn op1 = Servers.agents.get("op1");
		open("op1", "Alice");
		String id = op1.sendText(guest, "有什么可以帮您");
		op1.sendText(guest, "[微笑]");
		idleUntil("rows", () -> row("[微笑]") != null && row("有什么可以帮您") != null, 10000);

		assertEquals(2, row("有什么可以帮您").type);
		assertNotNull(Servers.server.await(m -> m.id.equals(id) && m.body.equals("已收到"), 10000));
		View v = chat.mChatAdapter.getView(chat.mList.indexOf(row("[微笑]")), null, chat.mListView);
		CharSequence t = ((TextView) v.findViewById(ResUtils.getId(chat, "yst_txt_left"))).getText();
		assertEquals(1, ((Spanned) t).getSpans(0, t.length(), ImageSpan.class).length);
	}

	@Test
	public void emojiKeyTypesItsNameAndIsSentAsText() throws Exception {
		open("op1", "Alice");
		view("yk_btn_imgbq").performClick();
		assertEquals(View.VISIBLE, view("yst_layout_foot_emoj").getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		View key = chat.findViewById(ResUtils.getId(chat, "yst_viewpager")).findViewWithTag("emoji_2");
		type("hi");
		key.performClick();

		EditText ed = view("yst_ed_msg");
		assertEquals("hi[微笑]", ed.getText().toString());
		assertEquals(1, ed.getText().getSpans(0, ed.length(), ImageSpan.class).length);
		view("yst_keyboard_del_01").performClick(); // the delete key takes a whole emoji, then one character
		assertEquals("hi", ed.getText().toString());
		view("yst_keyboard_del_01").performClick();
		assertEquals("h", ed.getText().toString());
		key.performClick();
		view("yst_btn_send").performClick();
		assertNotNull(await(Servers.agents.get("op1"), "h[微笑]"));
	}

	/** The other face renderer (utils.faces): a ']' before the code, and the code drawn as an image. */
	@Test
	public void facesUtilsDrawsTheCodeAfterAStrayBracket() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Spanned s = com.torvero.yst.utils.faces.FaceImageUtils.getImageFromSDCARD(a, "ok:] [emoji_2]");
		assertEquals(1, s.getSpans(0, s.length(), ImageSpan.class).length);
	}

	String lastChatId() {
		return Servers.backend.chats.values().stream().reduce((a, b) -> b).get().id;
	}

	ChatMsgBean marker(int id) {
		for (ChatMsgBean b : chat.mList) if (b._id == id) return b;
		return null;
	}

	@Test
	public void agentPresenceTransferAndInviteSwitchTheChat() throws Exception {
		AgentStandIn op1 = Servers.agents.get("op1"), op2 = Servers.agents.get("op2");
		open("op1", "Alice");
		idleUntil("session", () -> got(op1, "newChat") > 0, 10000);
		String first = lastChatId();

		op1.sendOffline(guest);
		idleUntil("offline", () -> "离线".equals(((TextView) view("yst_chat_status")).getText().toString()), 10000);
		op1.transfer(guest, "op2");
		idleUntil("transferred", () -> row("您好，我是Bob，账单问题请找我") != null, 10000);
		assertEquals("Bob", marker(ActivityChat.CHAT_TRANSFER).recUser);
		assertEquals("1", Servers.backend.chats.get(first).endMode);
		assertNotNull(await(op2, "{\"type\":\"transfer\",\"opsID\":\"op2\",\"opsName\":\"Alice\"}"));
		idleUntil("new session", () -> !lastChatId().equals(first) && "2".equals(Servers.backend.chats.get(lastChatId()).opID), 10000);

		String second = lastChatId();
		op1.invite(guest);
		idleUntil("invited", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the 2 s switching spinner
			return chat.mList.stream().anyMatch(b -> b._id == ActivityChat.CHAT_CUSTOMER && "Alice".equals(b.recUser));
		}, 10000);
		assertNotNull(await(op1, "{\"type\":\"invite\",\"guestId\":\"" + guest + "\"}"));
		idleUntil("invite session", () -> !lastChatId().equals(second) && "1".equals(Servers.backend.chats.get(lastChatId()).opID), 10000);
	}

	@Test
	public void agentEndSessionLocksTheInput() throws Exception {
		AgentStandIn op1 = Servers.agents.get("op1");
		open("op1", "Alice");
		idleUntil("session", () -> got(op1, "newChat") > 0, 10000);
		String id = lastChatId();
		op1.endSession(guest);
		op1.endSession(guest); // a repeated end message changes nothing
		idleUntil("end marker", () -> marker(ActivityChat.CHAT_CUSTOMER_END) != null, 10000);
		idleUntil("both end messages", () -> got(op1, "endSession") == 2, 10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, chat.mList.stream().filter(b -> b._id == ActivityChat.CHAT_CUSTOMER_END).count());

		assertFalse(view("yst_btn_send").isClickable());
		assertEquals("会话已结束", ((EditText) view("yst_ed_msg")).getHint().toString());
		assertEquals("1", ended(id).endMode);
	}

	@Test
	public void backThenRateFiveEndsTheSessionWithTheRating() throws Exception {
		AgentStandIn op1 = Servers.agents.get("op1");
		open("op1", "Alice");
		idleUntil("session", () -> got(op1, "newChat") > 0, 10000);
		String id = lastChatId();
		type("thanks");
		view("yst_btn_send").performClick();
		view("yst_btn_back").performClick();
		assertEquals(View.VISIBLE, view("yst_chat_container_endsession").getVisibility());
		view("yst_endsession_check").performClick();
		view("yst_pf_5").performClick();

		assertTrue(chat.isFinishing());
		assertNotNull(await(op1, "{\"type\":\"endSession\",\"fromWhere\":\"appa\",\"end_mode\":\"2\",\"evaluate\":\"5\"}"));
		assertEquals("2", ended(id).endMode);
		assertEquals("5", Servers.backend.chats.get(id).evaluate);
	}

	@Test
	public void backWithNothingExchangedClosesWithoutRating() throws Exception {
		AgentStandIn op1 = Servers.agents.get("op1");
		open("op1", "Alice");
		idleUntil("session", () -> got(op1, "newChat") > 0, 10000);
		String id = lastChatId();
		view("yst_btn_back").performClick();

		assertTrue(chat.isFinishing());
		assertEquals(View.GONE, view("yst_chat_container_endsession").getVisibility());
		assertEquals("2", ended(id).endMode);
		assertEquals("0", Servers.backend.chats.get(id).evaluate);
	}

	@Test
	public void goodsAndOrderCardsAreShownAndSentAtStart() throws Exception {
		XmlUtils.saveToXml(app, "GOODS_ID", "G-7");
		XmlUtils.saveToXml(app, "GOODS_TITLE", "Tea cup");
		XmlUtils.saveToXml(app, "GOODS_PRICE", "12.50");
		XmlUtils.saveToXml(app, "GOODS_IMG", "http://api.service.example/files/op1.png");
		XmlUtils.saveToXml(app, "ORDER_ID", "O-9");
		XmlUtils.saveToXml(app, "ORDER_TITLE", "Order of 2 cups");
		int calls = Servers.backend.calls("getPerformance").size();
		open("op1", "Alice");

		ChatMsgBean goods = chat.mList.stream().filter(b -> b.isGoods == 1).findFirst().get();
		View card = chat.mChatAdapter.getView(chat.mList.indexOf(goods), null, chat.mListView);
		assertEquals("Tea cup", ((TextView) card.findViewById(ResUtils.getId(chat, "yst_txt_goods_title"))).getText().toString());
		assertEquals(1, chat.mList.stream().filter(b -> b.isGoods == 2).count());
		AgentStandIn op1 = Servers.agents.get("op1");
		assertNotNull(await(op1, "{\"type\":\"goods\",\"data\":{\"title\":\"Tea cup\",\"image\":\"http:\\/\\/api.service.example\\/files\\/op1.png\",\"price\":\"12.50\"}}"));
		idleUntil("order card", () -> got(op1, "{\"type\":\"order\",") == 1 && got(op1, "\"orderid\":\"O-9\"") == 1, 10000);
		idleUntil("getPerformance", () -> Servers.backend.calls("getPerformance").size() > calls, 10000);
		Map<String, String> p = Servers.backend.calls("getPerformance").get(calls);
		assertEquals("G-7", p.get("id"));
		assertEquals("goods", p.get("recordType"));
	}

	@Test
	public void positionFromTheHostIsSent() throws Exception {
		api.setListenerLocal(new BaseApi.LocalListener() {
			public void onExec(BaseApi.LocalListener cb) {
				cb.onSucess(31.23, 121.47, "Shanghai");
			}

			public void onSucess(double lat, double lng, String addr) {
			}
		});
		open("op1", "Alice");
		view("yst_chatnew_btn_more").performClick();
		view("yst_layout_pos").performClick();

		assertNotNull(await(Servers.agents.get("op1"), "{lat:31.23,lng:121.47}"));
		ChatMsgBean r = row("{lat:31.23,lng:121.47}");
		View v = chat.mChatAdapter.getView(chat.mList.indexOf(r), null, chat.mListView);
		assertEquals("[位置] 31.23,121.47", ((TextView) v.findViewById(ResUtils.getId(chat, "yst_txt_right"))).getText().toString());
	}

	@Test
	public void unansweredSendIsMarkedFailedOfflineAndTapResendsIt() throws Exception {
		open("op3", "Carol"); // Carol is offline: nothing acknowledges
		type("anyone there?");
		view("yst_btn_send").performClick();
		ChatMsgBean sent = row("anyone there?");
		long t0 = System.currentTimeMillis();
		idleUntil("the send is over a second old", () -> System.currentTimeMillis() - t0 > 2100, 5000);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getActiveNetworkInfo();
		ShadowConnectivityManager net = shadowOf(cm);
		net.setActiveNetworkInfo(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8)); // the receipt watchdog

		assertEquals(0, sent.sendOK);
		View failed = chat.mChatAdapter.getView(chat.mList.indexOf(sent), null, chat.mListView)
				.findViewById(ResUtils.getId(chat, "yst_iv_fail_right"));
		assertEquals(View.VISIBLE, failed.getVisibility());
		net.setActiveNetworkInfo(up);
		AgentStandIn op3 = Servers.agent("op3"); // gets the first copy from its offline store
		failed.performClick();
		assertEquals(1, sent.isDoing);
		// (the typing notice sent as the text was set may carry the same id: ids are the time in ms)
		idleUntil("resent and delivered", () -> op3.received.stream().filter(r -> r.id.equals(sent.msgId) && r.body.equals(sent.message)).count() == 2
				&& sent.isDoing == 0 && sent.sendOK == 1, 10000);
	}

	@Test
	public void idleTimeoutWarnsThenEndsTheSession() throws Exception {
		Servers.backend.company(Servers.appKey).appEndTime = 1;
		open("op1", "Alice");
		idleUntil("warning", () -> row("【系统】很久没有收到您的消息啦，我们将在一分钟后结束会话哦") != null, 10000);
		String id = lastChatId();
		idleUntil("timeout", () -> marker(ActivityChat.CHAT_SYSTEM_END) != null, 75000);

		assertEquals("会话已结束", ((EditText) view("yst_ed_msg")).getHint().toString());
		assertNotNull(await(Servers.agents.get("op1"), "{\"type\":\"endSession\",\"fromWhere\":\"appa\",\"end_mode\":\"3\"}"));
		idleUntil("end statistics", () -> "3".equals(Servers.backend.chats.get(id).endMode), 10000);
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void openingShowsTheNewestPageAndPullingDownPrependsOlderOnes() throws Exception {
		AgentStandIn op1 = Servers.agents.get("op1");
		for (int i = 1; i <= 32; i++) op1.sendText(guest, "old " + i);
		idleUntil("stored", () -> new ChatMsgListDao(app).existsMsgId(op1.sent.keySet().stream().reduce((a, b) -> b).get()), 10000);
		// No greeting: pages are counted from the newest row, so a row stored after page 1 would show again on page 2.
		Backend.Agent alice = Servers.backend.agent("op1");
		String hello = alice.helloText;
		alice.helloText = "";
		try {
			open("op1", "Alice");
		} finally {
			alice.helloText = hello;
		}
		assertNull(row("old 12")); // page 1 holds the newest 20 rows, oldest first
		for (int i = 13; i <= 32; i++) assertEquals("old " + i, chat.mList.get(i - 13).message);

		pull();
		pull(); // page 3 comes back empty
		for (int i = 1; i <= 32; i++) {
			String msg = "old " + i;
			assertEquals(msg, 1, chat.mList.stream().filter(b -> msg.equals(b.message)).count());
		}
		assertEquals("old 1", chat.mList.get(0).message);
	}

	/** A finger pulls the list down from its top, then the pull's page is awaited. */
	void pull() throws Exception {
		View swipe = view("swipeLayout");
		touch(swipe, MotionEvent.ACTION_DOWN, 100, 10);
		for (int y = 30; y <= 600; y += 30) touch(swipe, MotionEvent.ACTION_MOVE, 100, y);
		touch(swipe, MotionEvent.ACTION_UP, 100, 600);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Robolectric runs view animations without drawing, so View.onAnimationEnd, where the
		// spinner reports the end of its move and SwipeRefreshLayout calls onRefresh, never runs.
		Method end = View.class.getDeclaredMethod("onAnimationEnd");
		end.setAccessible(true);
		end.invoke(((ViewGroup) swipe).getChildAt(0) == chat.mListView ? ((ViewGroup) swipe).getChildAt(1) : ((ViewGroup) swipe).getChildAt(0));
		idleUntil("pull done", () -> !((SwipeRefreshLayout) swipe).isRefreshing(), 10000);
	}

	@Test
	public void longPressCopiesOrDeletesAMessage() throws Exception {
		open("op1", "Alice");
		type("delete me");
		view("yst_btn_send").performClick();
		shadowOf(Looper.getMainLooper()).idle();

		String hello = "您好，我是Alice，很高兴为您服务";
		longPress(hello); // the agent's greeting, a received row
		assertEquals(app.getDrawable(ResUtils.getDrawableId(app, "yst_chat_pop_bg")).getConstantState(),
				shadowOf(app).getLatestPopupWindow().getBackground().getConstantState());
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(ResUtils.getId(chat, "yst_btn_copy")).performClick();
		assertEquals(hello, ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("已复制", ShadowToast.getTextOfLatestToast());

		ChatMsgBean del = row("delete me");
		longPress("delete me");
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(ResUtils.getId(chat, "yst_btn_del")).performClick();
		assertNull(row("delete me"));
		assertFalse(new ChatMsgListDao(app).existsMsgId(del.msgId));
	}

	/** Holds a finger on the bubble text of the row showing msg. */
	void longPress(String msg) {
		TextView t = bubble(msg);
		touch(t, MotionEvent.ACTION_DOWN, 5, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		touch(t, MotionEvent.ACTION_UP, 5, 5);
	}

	/** The bubble text of the row showing msg. */
	TextView bubble(String msg) {
		ListView list = chat.mListView;
		for (int i = 0; i < list.getChildCount(); i++) {
			Object tag = list.getChildAt(i).getTag();
			if (!(tag instanceof ChatAdapter.AdaWrap)) continue;
			ChatAdapter.AdaWrap w = (ChatAdapter.AdaWrap) tag;
			for (TextView t : new TextView[] { w.yst_txt_left, w.yst_txt_right }) {
				if (t.isShown() && t.getText().toString().equals(msg)) return t;
			}
		}
		fail("no row " + msg);
		return null;
	}

	@Test
	public void closingTheChatStopsItsIdleTimer() throws Exception {
		Set<Thread> before = timerThreads();
		open("op1", "Alice");
		for (String text : new String[] { "one", "two" }) { // each receipt of the agent's arms the idle timer
			type(text);
			view("yst_btn_send").performClick();
			ChatMsgBean sent = row(text);
			idleUntil("receipt of " + text, () -> sent.isDoing == 0 && sent.sendOK == 1, 10000);
		}
		ctl.pause().stop().destroy();
		idleUntil("the chat's timers ended", () -> before.containsAll(timerThreads()), 5000);
	}

	static Set<Thread> timerThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
	}

	@Test
	public void backClosesTheChatWhenItsStatisticsSessionNeverCame() throws Exception {
		AgentStandIn op1 = Servers.agents.get("op1");
		int chats = Servers.backend.chats.size();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getActiveNetworkInfo();
		ShadowConnectivityManager net = shadowOf(cm);
		net.setActiveNetworkInfo(null); // the statistics session is asked for as the chat opens, and fails
		try {
			chat = Robolectric.buildActivity(ActivityChat.class, intent("op1", "Alice")).setup().get();
		} finally {
			net.setActiveNetworkInfo(up);
		}
		op1.sendText(guest, "hello?");
		idleUntil("agent's text", () -> row("hello?") != null, 10000);
		assertEquals(chats, Servers.backend.chats.size());

		chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(chat.isFinishing());
	}

	@Test
	public void agentVideoWithoutADurationShowsAsARow() throws Exception {
		open("op1", "Alice");
		String body = "{\"video\":{\"fileName\":\"http://api.service.example/files/clip.mp4\",\"imgFile\":\"\"}}";
		Servers.agents.get("op1").sendText(guest, body);
		idleUntil("video row", () -> row(body) != null, 10000);
		assertEquals(4, row(body).imgSoundType);
	}

	@Test
	public void textWithAClosingBracketBeforeAnEmojiShowsTheEmoji() throws Exception {
		open("op1", "Alice");
		Servers.agents.get("op1").sendText(guest, "a]b[微笑]");
		idleUntil("row", () -> row("a]b[微笑]") != null, 10000);
		View v = chat.mChatAdapter.getView(chat.mList.indexOf(row("a]b[微笑]")), null, chat.mListView);
		Spanned t = (Spanned) ((TextView) v.findViewById(ResUtils.getId(chat, "yst_txt_left"))).getText();
		assertEquals("a]b[微笑]", t.toString());
		ImageSpan[] faces = t.getSpans(0, t.length(), ImageSpan.class);
		assertEquals(1, faces.length);
		assertEquals(3, t.getSpanStart(faces[0]));
	}

	@Test
	public void faceCodesConvertToTheirChineseNames() throws Exception {
		assertEquals("[微笑] ok [微笑]", FaceImageUtils.convertFaceToChinse(app, "[meep_1] ok [meep_1]").toString());
		assertEquals("a]b[调皮]", FaceImageUtils.convertFaceToChinse(app, "a]b[meep_2]").toString());
	}

	@Test
	public void aTapThenAHoldOnABubbleOpensItsMenu() throws Exception {
		open("op1", "Alice");
		String hello = "您好，我是Alice，很高兴为您服务";
		shadowOf(Looper.getMainLooper()).idle();
		TextView bubble = bubble(hello);
		touch(bubble, MotionEvent.ACTION_DOWN, 5, 5); // a tap, and the finger comes down again at once
		touch(bubble, MotionEvent.ACTION_UP, 5, 5);
		longPress(hello);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(ResUtils.getId(chat, "yst_btn_copy")).performClick();
		assertEquals(hello, ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	/** The backend's statistics of a chat session, once the session's end has reached it. */
	static Backend.ChatStat ended(String id) {
		idleUntil("end statistics", () -> Servers.backend.chats.get(id).endMode != null, 10000);
		return Servers.backend.chats.get(id);
	}
}
