/*
 * Opens the chat screen without naming an agent, after setting a service mode on the stub backend,
 * and checks robot answers, links and suggestions, rating, the switch to a human agent, the
 * leave-a-message fallback, the queue position and the login overlay. open() sets the mode and
 * records the second the screen opened, which session() uses to find the backend's robot session.
 * Rows are read by building every adapter position afresh and joining the text of their visible
 * views with spaces. waitFor also moves the main looper's clock forward, so the screen's delayed
 * posts run.
 */
package com.torvero.android.yst.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvero.android.yst.ui.help_work.ActivityAddWorks;
import com.torvero.yst.SdkTestBase;
import com.torvero.yst.utils.ResUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.AgentStandIn;
import stubs.Backend;
import stubs.Servers;

/** The chat screen in robot mode, the switch to a human or the queue, the broker login overlay. */
@RunWith(RobolectricTestRunner.class)
public class RobotChatTest extends SdkTestBase {

	/**
	 * The robot's greeting, which the first row must carry after its time label.
	 */
	static final String GREETING = "您好，我是智能客服小Y，请问有什么可以帮您？";

	String guest;
	ActivityController<ActivityChat> ctl;
	ActivityChat chat;

	@Before
	public void logIn() {
		guest = startApp();
	}

	long opened;

	void open(String mode) {
		Servers.backend.setMode(Servers.appKey, mode);
		// Seconds, because the backend keys robot sessions by the second they were created.
		opened = System.currentTimeMillis() / 1000;
		// No extra is passed, so the screen chooses robot, human or queue from the backend mode.
		ctl = Robolectric.buildActivity(ActivityChat.class, new Intent(app, ActivityChat.class)).setup();
		chat = ctl.get();
	}

	View view(String id) {
		return chat.findViewById(ResUtils.getId(chat, id));
	}

	/** The message rows as shown, the text of each row's visible views. */
	List<View> rowViews() {
		ListView lv = (ListView) view("yst_listView");
		ListAdapter a = lv.getAdapter();
		List<View> res = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row each time, so the text
			// reflects the current data; rows with no visible text are dropped.
			View v = a.getView(i, null, lv);
			if (!text(v).isEmpty()) res.add(v);
		}
		return res;
	}

	List<String> rows() {
		List<String> res = new ArrayList<>();
		for (View v : rowViews()) res.add(text(v));
		return res;
	}

	String lastRow() {
		List<String> r = rows();
		return r.isEmpty() ? "" : r.get(r.size() - 1);
	}

	static String text(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		// Each visible TextView adds its trimmed text and one space, so the views "A" and "B" give
		// "A B".
		if (v instanceof TextView) return ("" + ((TextView) v).getText()).trim() + " ";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
		// The final trim removes the trailing space left by the last TextView.
		return sb.toString().trim();
	}

	/** Taps the link with this text in the last row (the answer or its related questions). */
	void tapLink(String question) {
		List<View> rs = rowViews();
		for (String id : new String[] { "yst_txt_html_left", "yst_txt_relation_left" }) {
			TextView tv = rs.get(rs.size() - 1).findViewById(ResUtils.getId(chat, id));
			CharSequence s = tv.getText();
			// Only Spanned text can hold ClickableSpans; plain text yields none.
			for (ClickableSpan span : s instanceof Spanned ? ((Spanned) s).getSpans(0, s.length(), ClickableSpan.class) : new ClickableSpan[0]) {
				// A span matches when the text it covers is exactly the question.
				if (s.subSequence(((Spanned) s).getSpanStart(span), ((Spanned) s).getSpanEnd(span)).toString().equals(question)) {
					span.onClick(tv);
					return;
				}
			}
		}
		throw new AssertionError("no link " + question + " in " + lastRow());
	}

	void ask(String q) {
		// The question and its answer each add a row, so the wait is for two more rows.
		int n = rows().size();
		((EditText) view("yst_ed_msg2")).setText(q);
		view("yst_btn_send2").performClick();
		idleUntil("answer to " + q, () -> rows().size() >= n + 2, 10000);
	}

	/** Like idleUntil, letting the screen's delayed posts (the 2 s agent pick, the 5 s queue poll) come due. */
	static void waitFor(String what, BooleanSupplier cond) {
		idleUntil(what, () -> {
			// Each poll moves the looper clock on by 200 ms, so delays of a few seconds come due
			// well within the 15 s limit.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return cond.getAsBoolean();
		}, 15000);
	}

	/** The robot session the screen opened (keyed by its creation second). */
	Backend.RobotSession session() {
		Backend.RobotSession s = Servers.backend.robotSessions.get(guest + "/" + opened);
		// The screen may create the session a second after opened was taken, so the next second is
		// tried too.
		if (s == null) s = Servers.backend.robotSessions.get(guest + "/" + (opened + 1));
		return s;
	}

	@Test
	public void robotGreetsAnswersAndSuggests() {
		open("robot");
		idleUntil("greeting", () -> rows().size() == 1, 10000);
		// The leading date label and time are stripped; the greeting is followed by four suggested
		// questions, one per line.
		assertEquals(GREETING + " 如何退款\n退款多久到账\n运费怎么算\n营业时间", rows().get(0).replaceAll("^今天 \\S+ ", ""));

		ask("如何退款");
		// The answer ends with its related questions, which tapLink can tap.
		assertTrue(lastRow(), lastRow().contains("点击“申请退款”即可") && lastRow().endsWith("运费怎么算\n退款多久到账"));
		tapLink("运费怎么算");
		idleUntil("related answer", () -> lastRow().contains("单笔订单满99元包邮"), 10000);
		ask("今天天气怎么样");
		// An unknown question gets the fallback, which holds the link to switch to a human.
		assertTrue(lastRow(), lastRow().endsWith("抱歉，我没有理解您的问题。您可以留言或 转接人工客服。"));

		((EditText) view("yst_ed_msg2")).setText("到账");
		// Typing part of a question fills this list with matching suggestions.
		ListView lv = (ListView) view("yst_lv_correlation");
		idleUntil("suggestions", () -> view("yst_chat_container_correlation").getVisibility() == View.VISIBLE, 10000);
		assertEquals("退款多久到账", text(lv.getAdapter().getView(0, null, lv)));
		// Tapping the first suggestion asks it as a question.
		lv.performItemClick(null, 0, 0);
		idleUntil("suggested answer", () -> lastRow().contains("退款审核通过后3个工作日内原路退回"), 10000);

		Backend.RobotSession s = session();
		idleUntil("session lines", () -> s.lines.size() == 9, 5000);
		assertEquals("{msg=退款多久到账, from=" + guest + ", to=robot, state=0}", "" + s.lines.get(7));
	}

	@Test
	public void ratingTheRobotEndsItsSession() {
		open("onlyRobot");
		idleUntil("greeting", () -> rows().size() == 1, 10000);
		// In onlyRobot mode the switch to a human is hidden.
		assertEquals(View.GONE, view("yst_btn_convert_user").getVisibility());
		ask("运费");
		// Back asks whether to end the session instead of leaving at once.
		view("yst_btn_back").performClick();
		assertEquals(View.VISIBLE, view("yst_chat_container_endsession").getVisibility());
		view("yst_endsession_check").performClick();
		assertEquals(View.VISIBLE, view("yst_chat_container_robot_pjview").getVisibility());
		view("yst_robot_pj_no").performClick();
		assertTrue(chat.isFinishing());
		// The lifecycle is taken to destroy so whatever the screen does on the way out runs before
		// the backend is checked.
		ctl.pause().stop().destroy();

		Backend.RobotSession s = session();
		// The session must record evaluate "0" and four lines, the last with state 2.
		idleUntil("rating", () -> "0".equals(s.evaluate) && s.lines.size() == 4, 5000);
		assertEquals("{msg=结束会话, from=" + guest + ", to=robot, state=2}", "" + s.lines.get(3));
	}

	@Test
	public void switchingToAHumanContinuesWithAnOnlineAgent() {
		open("robot");
		idleUntil("greeting", () -> rows().size() == 1, 10000);
		ask("今天天气怎么样");
		tapLink("转接人工客服");
		// waitFor is needed because the agent is picked in a post delayed by 2 s.
		waitFor("agent", () -> rows().stream().anyMatch(r -> r.startsWith("客服 ")));
		String name = rows().stream().filter(r -> r.startsWith("客服 ")).findFirst().get().replaceAll("客服 (\\S+) 为您服务", "$1");
		AgentStandIn agent = Servers.agents.get(Servers.backend.company(Servers.appKey).agents.values().stream()
				.filter(a -> a.name.equals(name)).findFirst().get().openfireId);
		// Once an agent serves, the human input bar is shown.
		assertEquals(View.VISIBLE, view("yst_layout_send1").getVisibility());
		idleUntil("agent's greeting", () -> lastRow().contains("您好，我是" + name), 10000);

		((EditText) view("yst_ed_msg")).setText("我要找人工");
		view("yst_btn_send").performClick();
		idleUntil("agent gets it", () -> agent.received.stream().anyMatch(r -> r.body.equals("我要找人工")), 10000);
		Backend.RobotSession s = session();
		// The handover closes the robot session with evaluate "2" and a last line with state 1.
		idleUntil("robot session ended", () -> "2".equals(s.evaluate), 5000);
		assertEquals("{msg=结束会话, from=" + guest + ", to=robot, state=1}", "" + s.lines.get(s.lines.size() - 1));
	}

	/** Alice and Bob are online, listed in that order: the pick is random, and the last one can come up too. */
	@Test
	public void theSwitchCanPickTheLastOnlineAgent() {
		// If both agents were equally likely, missing the second one 16 times in a row would
		// happen with a chance of 1 in 65536.
		for (int i = 0; i < 16; i++) {
			open("robot");
			idleUntil("greeting", () -> rows().size() == 1, 10000);
			view("yst_btn_convert_user").performClick();
			waitFor("agent", () -> rows().stream().anyMatch(r -> r.startsWith("客服 ")));
			if (rows().contains("客服 Bob 为您服务")) return;
		}
		fail("Bob never picked in 16 switches");
	}

	@Test
	public void withNoAgentOnlineTheSwitchOpensLeaveAMessage() throws Exception {
		Servers.agentOffline("op1");
		Servers.agentOffline("op2");
		open("robot");
		idleUntil("greeting", () -> rows().size() == 1, 10000);
		view("yst_btn_convert_user").performClick();
		idleUntil("leave a message", () -> {
			// peek leaves the started Intent in place while the condition is polled.
			Intent next = shadowOf(app).peekNextStartedActivity();
			return next != null && ActivityAddWorks.class.getName().equals(next.getComponent().getClassName());
		}, 10000);
	}

	@Test
	public void theQueueShowsAndFollowsThePosition() {
		Servers.backend.setMode(Servers.appKey, "queue");
		// One guest ahead, so this guest is second in the queue.
		Servers.backend.company(Servers.appKey).queue.add("g-ahead");
		// Built directly rather than through open(), so opened is not set here.
		ctl = Robolectric.buildActivity(ActivityChat.class, new Intent(app, ActivityChat.class)).setup();
		chat = ctl.get();
		TextView title = (TextView) view("yst_comm_title");
		idleUntil("queue position", () -> title.getText().toString().equals("排队中，您在队伍中的第2位"), 10000);
		// While queued, the switch button offers leaving a message instead.
		assertEquals("留言", ((TextView) view("yst_btn_convert_user")).getText().toString());

		Servers.backend.company(Servers.appKey).queue.remove("g-ahead");
		// The position is polled every 5 s, so waitFor must move the clock for the change to show.
		waitFor("next position", () -> title.getText().toString().equals("排队中，您在队伍中的第1位"));
		view("yst_btn_convert_user").performClick();
		assertEquals(ActivityAddWorks.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void brokerLoginOverlayLogsInWithTheKcxpAccount() {
		Servers.backend.company(Servers.appKey).kcxpLogin = true;
		// With kcxp login on and no custid, switching to a human first asks the guest to log in.
		Servers.backend.guests.get(guest).custid = null;
		open("robot");
		idleUntil("greeting", () -> rows().size() == 1, 10000);
		view("yst_btn_convert_user").performClick();
		waitFor("login overlay", () -> view("yst_chat_container_login").getVisibility() == View.VISIBLE);

		((EditText) view("yst_login_user")).setText("880001");
		((EditText) view("yst_login_pwd")).setText("654321");
		view("yst_btn_login").performClick();
		idleUntil("refused", () -> "登陆失败!".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(View.VISIBLE, view("yst_chat_container_login").getVisibility());

		((EditText) view("yst_login_pwd")).setText("123456");
		view("yst_btn_login").performClick();
		idleUntil("logged in", () -> view("yst_chat_container_login").getVisibility() == View.GONE, 10000);
		// After login the backend stores the custid "c880001" for this guest.
		assertEquals("c880001", Servers.backend.guests.get(guest).custid);
	}
}
