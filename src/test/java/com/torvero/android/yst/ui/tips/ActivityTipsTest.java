/*
 * Tests ActivityTips and the ImageDownladUtils loader behind its image. Tips are opened by intent
 * extras kind, msg, img and pos. The stub backend records putRemindSum requests, which counted()
 * groups by tableType. Image downloads and remind posts are answered off the main thread, so
 * checks wait with idleUntil.
 */
package com.torvero.android.yst.ui.tips;

import static com.torvero.android.yst.ui.users.ActivityUserInfoTest.id;
import static com.torvero.android.yst.ui.users.ActivityUserInfoTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.torvero.yst.SdkTestBase;
import com.torvero.yst.dao.PutRemindSumDao;
import com.torvero.yst.listener.TipsListener;
import com.torvero.yst.utils.ImageDownladUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class ActivityTipsTest extends SdkTestBase {

	@Before
	public void start() {
		startApp();
	}

	private ActivityTips tip(String kind, String msg, String img) {
		return Robolectric.buildActivity(ActivityTips.class, new Intent(app, ActivityTips.class)
				.putExtra("kind", kind).putExtra("msg", msg).putExtra("img", img).putExtra("pos", "3")).setup().get();
	}

	private static int counted(String tableType) {
		// Counts the recorded putRemindSum params whose tableType equals the given value; the
		// tests use "remind" and "register".
		return (int) Servers.backend.calls("putRemindSum").stream().filter(p -> tableType.equals(p.get("tableType"))).count();
	}

	@Test
	public void tipShowsTheServedImageCountsTheRemindAndATapCloses() throws Exception {
		// Reads the image from the stubs directory, which the system property yst.stubs.dir can
		// override. The backend then serves it at the URL it returns.
		byte[] png = Files.readAllBytes(new File(System.getProperty("yst.stubs.dir", "stubs"), "files/op2.png").toPath());
		String url = Servers.backend.addFile("tip.png", png);
		int before = counted("remind");

		// Starts ActivityTips from the application with kind "2". The test builds the activity
		// from that started intent.
		TipsListener.showActivityNotiTips("新品上架", "3", url);
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals("2", shown.getStringExtra("kind"));
		ActivityTips tips = Robolectric.buildActivity(ActivityTips.class, shown).setup().get();
		ImageView img = tips.findViewById(id("layout_small_img"));
		idleUntil("image", () -> img.getVisibility() == View.VISIBLE, 10000);
		assertNotNull(img.getDrawable());
		// When the image shows, the title text is empty.
		assertEquals("the image replaces the text", "", text(tips, "yst_title"));
		idleUntil("putRemindSum", () -> counted("remind") == before + 1, 10000);

		tips.findViewById(id("layout_full_img")).performClick();
		// A tap on the full-image layout closes the tip.
		assertTrue(tips.isFinishing());
	}

	/** The tip's image loader: a reused view, its listener, a request after freeBmp, and setSaveToLocal(false). */
	@Test
	public void imageLoaderKeepsTheViewsImageAndLoadsAgainAfterFree() throws Exception {
		byte[] png = Files.readAllBytes(new File(System.getProperty("yst.stubs.dir", "stubs"), "files/op2.png").toPath());
		String a = Servers.backend.addFile("a.png", png), b = Servers.backend.addFile("b.png", png);
		ImageDownladUtils loader = new ImageDownladUtils(app);
		ImageView view = new ImageView(app);
		List<Bitmap> heard = new ArrayList<>();
		// Loads b first so it is cached, then asks for a and b into the same view. Three listener
		// calls are expected, and the view must end on the cached b even though a's answer arrives
		// later.
		loader.loadAndShowImage(b, view, heard::add);
		idleUntil("b", () -> heard.size() == 1, 10000);
		loader.loadAndShowImage(a, view, heard::add); // the view is reused for b before a arrives
		loader.loadAndShowImage(b, view, heard::add);
		idleUntil("a", () -> heard.size() == 3, 10000);
		assertSame(loader.getBitmapFromMemoryCache(b), ((BitmapDrawable) view.getDrawable()).getBitmap());

		loader.freeBmp();
		// After freeBmp, b is fetched again, and the bitmap handed to the listener must not be
		// recycled.
		loader.downloadImage(b, heard::add);
		idleUntil("b again", () -> heard.size() == 4, 10000);
		assertFalse(heard.get(3).isRecycled());

		ImageDownladUtils unsaved = new ImageDownladUtils(app);
		// With local saving off, the download still delivers a bitmap.
		unsaved.setSaveToLocal(false);
		unsaved.downloadImage(Servers.backend.addFile("c.png", png), heard::add);
		idleUntil("c", () -> heard.size() == 5, 10000);
		assertNotNull(heard.get(4));
	}

	@Test
	public void oneTipAtATimeAndAnEmptyTipOnlyCounts() {
		int before = counted("register");
		ActivityTips first = tip("1", "欢迎", null);
		assertEquals("欢迎", text(first, "yst_title"));
		// A second tip opened while the first shows finishes at once.
		assertTrue(tip("1", "第二条", null).isFinishing());
		// The refused tip's end does not end the first one's turn.
		Robolectric.buildActivity(ActivityTips.class, new Intent(app, ActivityTips.class).putExtra("msg", "第三条")).setup().destroy();
		// The fourth tip is still refused, which proves the earlier destroy did not end the first
		// tip's turn.
		assertTrue(tip(null, "第四条", null).isFinishing());
		first.findViewById(id("yst_btn_call")).performClick();
		// Closing the first tip adds one register remind.
		assertTrue(first.isFinishing());
		// A post made while the DAO's previous request still runs is dropped, so each post is awaited
		// to its end: the backend counts a request before the DAO has read the answer.
		idleUntil("putRemindSum", () -> counted("register") == before + 1 && !PutRemindSumDao.getInstance(app).mIsBusy, 10000);

		ActivityTips empty = tip("1", "", null);
		// An empty message finishes at once but still adds a register remind.
		assertTrue(empty.isFinishing());
		idleUntil("putRemindSum", () -> counted("register") == before + 2, 10000);
		ActivityTips next = tip("2", "下一条", null);
		// Once the empty tip has ended, the next tip is accepted.
		assertFalse(next.isFinishing());
		next.findViewById(id("layout_full_img")).performClick();
	}
}
