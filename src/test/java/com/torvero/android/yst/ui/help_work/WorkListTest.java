/*
 * Tests the work list and the work detail against the stub backend. Works are created through the
 * app's own add DAO, so both the server and the locally stored rows are real. Waits watch activity
 * fields such as mList and mListView, along with the DAOs' mIsBusy flags. row() idles the main
 * looper before reading list children so that adapter changes are laid out. pull and loadMore
 * simulate a swipe refresh and a scroll to the end, and loadMore waits for its request to settle.
 */
package com.torvero.android.yst.ui.help_work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvero.android.yst.libs.pullView.ListViewEx;
import com.torvero.yst.dao.Faq_work_addDao;
import com.torvero.yst.dao.Faq_work_listDao;
import com.torvero.yst.dao.Faq_work_replyDao;
import com.torvero.yst.dao.beans.WorkReplyBean;
import com.torvero.yst.utils.ResUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.Backend;
import stubs.Servers;

/** The work list (ActivityWorkList) and a work detail with replies and star rating (ActivityWorkListChild). */
@RunWith(RobolectricTestRunner.class)
public class WorkListTest extends WorkTestBase {

	@Test
	public void listShowsStoredRowsRefreshesLoadsMoreAndMarksNewReplies() {
		// Creates 36 works titled 0 to 35. works.get(35) is the newest, so its reply should mark
		// row 0 of the list.
		List<Backend.Work> works = addWorks("工单", 36);
		Servers.backend.replyWork(works.get(35).id, "已处理");

		ActivityWorkList a = Robolectric.buildActivity(ActivityWorkList.class).setup().get();
		ListView list = a.mListView.getRefreshableView();
		// The first page holds 35 rows, newest first: row 0 is work 35 and row 34 is work 1,
		// leaving work 0 for the next page.
		idleUntil("first page", () -> a.mList.size() == 35 && "工单35".equals(a.mList.get(0).title), 10000);
		assertEquals("工单1", a.mList.get(34).title);
		// Only the work with an unread reply shows the red dot.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(id("red_circle")).getVisibility());
		assertEquals(View.GONE, row(list, 1).findViewById(id("red_circle")).getVisibility());

		// Scrolled to the end: the 36th row loads.
		list.setSelection(34);
		shadowOf(Looper.getMainLooper()).idle();
		// The scroll listener is called directly with SCROLL_STATE_IDLE while the last row is
		// selected, which starts the next page's load.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleUntil("next page", () -> a.mList.size() == 36, 10000);
		assertEquals("工单0", a.mList.get(35).title);

		// Opened again: the stored rows show before the server answers; a pull reloads the first page.
		ActivityWorkList b = Robolectric.buildActivity(ActivityWorkList.class).setup().get();
		// The rows are present right after setup, before any wait, so they come from local
		// storage.
		assertEquals("工单35", b.mList.get(0).title);
		addWorks("新工单", 1);
		// Waits for the first load to finish so that the pull's request is the next one to run.
		idleUntil("first load", () -> !b.mListView.isRefreshing() && !Faq_work_listDao.getInstance(app).mIsBusy, 10000);
		shadowOf(Looper.getMainLooper()).idle();
		pull(b.mListView);
		// The refresh reloads only the first page: 35 rows with the new work on top, so the former
		// 36th row is gone.
		idleUntil("refreshed", () -> "新工单0".equals(b.mList.get(0).title) && b.mList.size() == 35, 10000);
	}

	@Test
	public void aLoadMoreThatFailsAsksForTheSamePageAgain() throws Exception {
		// With a page size of 2 and 4 works, there are exactly two pages.
		ActivityWorkList.pageSize = 2;
		addWorks("工单", 4);
		ActivityWorkList a = Robolectric.buildActivity(ActivityWorkList.class).setup().get();
		idleUntil("first page", () -> a.mList.size() == 2, 10000);
		// The load-more fails while the backend is stopped. The finally block restarts the backend
		// even if loadMore's assertion fails.
		Servers.backend.stop();
		try {
			loadMore(a);
		} finally {
			Servers.backend.start(Servers.HTTP_PORT);
		}
		loadMore(a);
		// The retry brings rows 3 and 4, so the failed attempt did not advance the page.
		assertEquals(4, a.mList.size());
		assertEquals("工单0", a.mList.get(3).title);
	}

	/** Scrolls to the end of the list and waits until its "loading" footer hides again. */
	void loadMore(ActivityWorkList a) {
		ListView list = a.mListView.getRefreshableView();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The list's last adapter item is the footer, and its first child is the loading view that
		// shows while a request runs.
		View footer = ((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(0);
		assertEquals(View.VISIBLE, footer.getVisibility());
		idleUntil("load-more done", () -> footer.getVisibility() == View.GONE && !Faq_work_listDao.getInstance(app).mIsBusy, 10000);
	}

	@Test
	public void detailShowsRepliesMarksThemReadAndLocksTheStarRating() {
		Backend.Work w = addWorks("要发票", 1).get(0);
		Servers.backend.replyWork(w.id, "请提供抬头");
		Servers.backend.replyWork(w.id, "发票已寄出");
		ActivityWorkList list = Robolectric.buildActivity(ActivityWorkList.class).setup().get();
		idleUntil("row", () -> !list.mList.isEmpty() && "要发票0".equals(list.mList.get(0).title), 10000);
		// Before the detail opens, every stored reply is unread, "0".
		for (WorkReplyBean r : Faq_work_replyDao.getInstance(app).getData("" + w.id)) assertEquals("0", r.hasRead);
		row(list.mListView.getRefreshableView(), 0).findViewById(id("yst_layout_list_item")).performClick();
		Intent open = shadowOf(list).getNextStartedActivity();

		ActivityWorkListChild a = Robolectric.buildActivity(ActivityWorkListChild.class, open).setup().get();
		assertEquals("要发票0", ((TextView) view(a, "txt_title")).getText().toString());
		ListView replies = a.mListView.getRefreshableView();
		assertEquals(2, replies.getAdapter().getCount());
		assertEquals("请提供抬头", ((TextView) row(replies, 0).findViewById(id("content"))).getText().toString());
		// Opening the detail marks every stored reply as read, "1".
		for (WorkReplyBean r : Faq_work_replyDao.getInstance(app).getData("" + w.id)) assertEquals("1", r.hasRead);

		// The save button stays hidden until a star is chosen.
		assertEquals(View.GONE, view(a, "btn_save").getVisibility());
		click(a, "iv_star_4");
		click(a, "btn_save");
		// The rating reaches the backend's record as the string "4".
		idleUntil("star stored", () -> "4".equals(w.star), 10000);
		assertTrue(a.isFinishing());

		// Opened again: four yellow stars, locked.
		ActivityWorkListChild again = Robolectric.buildActivity(ActivityWorkListChild.class, open).setup().get();
		// A rated work's stars are disabled, and clicking one does not bring the save button back.
		assertFalse(view(again, "iv_star_1").isEnabled());
		assertTrue(shows(again, "iv_star_4", "yst_star_yellow"));
		assertTrue(shows(again, "iv_star_5", "yst_star_gray"));
		click(again, "iv_star_5");
		assertEquals(View.GONE, view(again, "btn_save").getVisibility());
	}

	/** Saves n works through the app's add_works DAO, titled prefix0..prefix(n-1); returns the backend's works. */
	List<Backend.Work> addWorks(String prefix, int n) {
		List<Backend.Work> res = new ArrayList<>();
		Faq_work_addDao dao = Faq_work_addDao.getInstance(app);
		for (int i = 0; i < n; i++) {
			int before = Servers.backend.works.size();
			// Posts title and content with index i and a fixed email, empty strings for two other
			// fields, and a null last argument.
			dao.postData(prefix + i, "内容" + i, "", "", "li.lei@example.com", null);
			// Also waits for the DAO to be idle, so the next post starts only after this answer is
			// read.
			idleUntil("work " + i, () -> Servers.backend.works.size() > before && !dao.mIsBusy, 10000);
			res.add(lastWork());
		}
		return res;
	}

	/** A swipe down from the top of the list, as a finger pulls it. */
	static void pull(ListViewEx v) {
		long t = SystemClock.uptimeMillis();
		// Touches down at y 20 and drags in 40-pixel steps to 1200 before lifting, a long enough
		// pull to start a refresh.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 40; y <= 1200; y += 40) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1200, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(v.isRefreshing());
		// On a device the next drawn frame ends the spinner's animation (View.onAnimationEnd), which starts the
		// refresh; Robolectric steps the animation but draws no frame.
		try {
			// Reflection reaches SwipeRefreshLayout's mCircleView and calls View.onAnimationEnd on
			// it. A missing field or method fails the test as an AssertionError.
			Field circle = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
			circle.setAccessible(true);
			Method end = View.class.getDeclaredMethod("onAnimationEnd");
			end.setAccessible(true);
			end.invoke(circle.get(v));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	View row(ListView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts only visible children, so the position is offset by the first visible
		// one. An off-screen row gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	boolean shows(Activity a, String star, String drawable) {
		// Compares constant states, which match when both drawables come from the same resource.
		// This tells which star image is shown.
		return ((ImageView) view(a, star)).getDrawable().getConstantState()
				.equals(app.getDrawable(ResUtils.getDrawableId(app, drawable)).getConstantState());
	}

	int id(String name) {
		return ResUtils.getId(app, name);
	}
}
