/*
 * Drives the two forms against the stub backend. ActivityAddWorks posts a plain message, and
 * ActivityAddWork posts a titled work order whose images are uploaded one by one before the save
 * sends their ids. Tests type and click through the WorkTestBase helpers, wait with idleUntil for
 * the background requests, and then read what Servers.backend recorded. openForm, addImage and
 * save each count the backend's records before acting and wait until that count grows, so the
 * newest record is the one they just made.
 */
package com.torvero.android.yst.ui.help_work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.torvero.yst.dao.Faq_work_YNCntDao;
import com.torvero.yst.utils.ResUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.Backend;
import stubs.Servers;

/** Leaving a message (ActivityAddWorks) and a work order with images (ActivityAddWork). */
@RunWith(RobolectricTestRunner.class)
public class AddWorkTest extends WorkTestBase {

	@Test
	public void leaveAMessagePostsContentEmailAndPhone() {
		ActivityAddWorks a = Robolectric.buildActivity(ActivityAddWorks.class).setup().get();
		type(a, "yst_et_content", "打印机无法连接");
		type(a, "yst_et_email", "li.lei@example.com");
		type(a, "yst_et_phone", "010-12345678");
		click(a, "yst_btn_submit");
		// The form finishes itself once the add_works answer is handled, so waiting on isFinishing
		// also waits for the request.
		idleUntil("dialog closed", a::isFinishing, 10000);

		Backend.Work w = lastWork();
		assertEquals(guest, w.promoterID);
		assertEquals("打印机无法连接", w.content);
		assertEquals("li.lei@example.com", w.email);
		assertEquals("010-12345678", w.phone);
		// This form has no title field, so the work is stored with an empty title and fromWhere
		// "app".
		assertEquals("", w.title);
		assertEquals("app", w.fromWhere);
	}

	@Test
	public void leaveAMessageRefusesMissingOrBadFieldsWithoutARequest() {
		ActivityAddWorks a = Robolectric.buildActivity(ActivityAddWorks.class).setup().get();
		// Counting add_works calls before the loop lets the final check prove that no refused case
		// sent a request, whatever earlier tests posted to the shared backend.
		int calls = Servers.backend.calls("add_works").size();
		String[][] cases = {
				{"内容", "", "", "邮箱必须输入"},
				{"内容", "li.lei@", "", "邮箱格式错误"},
				{"内容", "li.lei@example.com", "12-ab", "电话格式错误"},
				{" ", "li.lei@example.com", "", "内容必须输入"}};
		// Each case refills all three fields, so a value left from the previous case cannot hide
		// an error. The last case shows that content of only a space counts as missing.
		for (String[] c : cases) {
			type(a, "yst_et_content", c[0]);
			type(a, "yst_et_email", c[1]);
			type(a, "yst_et_phone", c[2]);
			click(a, "yst_btn_submit");
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		assertFalse(a.isFinishing());
		assertEquals(calls, Servers.backend.calls("add_works").size());
	}

	@Test
	public void workOrderUploadsEachImageAndSavesWithTheirIds() throws Exception {
		ActivityAddWork a = openForm();
		assertEquals(View.GONE, view(a, "txt_newinfo").getVisibility());
		assertEquals(View.VISIBLE, view(a, "yst_layout_flashbar").getVisibility());
		// The flash bar hides after a delay, and stepping the main looper 1200 ms passes that
		// delay. Only the first image slot shows until an image fills it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		assertEquals(View.GONE, view(a, "yst_layout_flashbar").getVisibility());
		assertEquals(View.VISIBLE, view(a, "iv_img1").getVisibility());
		assertEquals(View.GONE, view(a, "iv_img2").getVisibility());
		String photo = addImage(a, 1, true);
		String picked = addImage(a, 2, false);
		assertEquals(View.VISIBLE, view(a, "iv_img3").getVisibility());
		// The attachment record carries the guest id returned by startApp, tying the upload to
		// this device's guest.
		assertEquals(guest, Servers.backend.attachments.get(photo).guestId);

		Backend.Work w = save(a, "发票开错了", "请重开发票", "li.lei@example.com");
		// aid joins the attachment ids with commas in slot order: the camera photo from slot 1,
		// then the gallery pick from slot 2.
		assertEquals(photo + "," + picked, w.aid);
		assertEquals("发票开错了", w.title);

		// An agent answers: the next form shows the unread-reply banner, which opens the list.
		Servers.backend.replyWork(w.id, "已重开");
		ActivityAddWork b = openForm();
		TextView banner = (TextView) view(b, "txt_newinfo");
		assertEquals(View.VISIBLE, banner.getVisibility());
		// One work with one unread reply gives a count of 1 and 1 in the banner text.
		assertEquals("您有1条留言,1条回复未读", banner.getText().toString());
		banner.performClick();
		assertEquals(ActivityWorkList.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void workOrderRefusesMissingTitleOrBadEmailWithoutARequest() {
		ActivityAddWork a = openForm();
		int calls = Servers.backend.calls("add_works").size();
		String[][] cases = {{"", "内容", "li.lei@example.com", "标题必须输入"}, {"标题", "内容", "li.lei", "邮箱格式错误"}};
		for (String[] c : cases) {
			type(a, "txt_title", c[0]);
			type(a, "txt_content", c[1]);
			type(a, "txt_email", c[2]);
			// yst_top_info is the work-order form's submit control; save clicks the same view.
			click(a, "yst_top_info");
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		assertFalse(a.isFinishing());
		assertEquals(calls, Servers.backend.calls("add_works").size());
	}

	@Test
	public void deletedImageIsNotSentAndTheLastSlotIsFreedAgain() throws Exception {
		ActivityAddWork a = openForm();
		List<String> ids = new ArrayList<>();
		// Fills all six slots, and ids keeps the returned ids in slot order.
		for (int slot = 1; slot <= 6; slot++) ids.add(addImage(a, slot, true));

		view(a, "iv_img2").performClick();
		popupClick("btn_del");
		// After the delete, slot 6 is empty again, so the later images moved up one slot. Dropping
		// index 1 from ids matches that order for the final aid check.
		ids.remove(1);
		// Slot 6 is empty again: it offers a new image, not a delete.
		view(a, "iv_img6").performClick();
		assertNotNull(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(ResUtils.getId(app, "btn_takepho")));

		Backend.Work w = save(a, "六张图", "删掉第二张", "li.lei@example.com");
		assertEquals(String.join(",", ids), w.aid);
	}

	@Test
	public void workOrderSavedWhileAnImageStillUploadsSendsItsId() throws Exception {
		ActivityAddWork a = openForm();
		// The upload started here is read back as the attachment key at index before.
		int before = Servers.backend.attachments.size();
		view(a, "iv_img1").performClick();
		popupClick("btn_takepho");
		ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		// The camera path writes to the file the activity named in EXTRA_OUTPUT, so the JPEG is
		// written there before RESULT_OK is returned with no data.
		jpeg(new File(((Uri) req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, null);
		// Saved at once: the upload's answer is handled while the form waits.
		Backend.Work w = save(a, "发票开错了", "见附图", "li.lei@example.com");
		// There is no wait for the upload before save, so the id in aid proves the save still
		// waited for the upload's answer.
		assertEquals(new ArrayList<>(Servers.backend.attachments.keySet()).get(before), w.aid);
	}

	/** Opens the work-order form and waits for its unread-reply count (get_new_message). */
	ActivityAddWork openForm() {
		// Counting get_new_message calls first makes the wait end only on this form's own request.
		// The DAO's busy flag shows its answer has been read.
		int asks = Servers.backend.calls("get_new_message").size();
		ActivityAddWork a = Robolectric.buildActivity(ActivityAddWork.class).setup().get();
		idleUntil("reply count", () -> Servers.backend.calls("get_new_message").size() > asks
				&& !Faq_work_YNCntDao.getInstance(app).mIsBusy, 10000);
		// Runs the main-thread work posted by that answer, such as showing or hiding the banner.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Fills slot from the camera or the gallery with a small JPEG; returns the attachment id the backend gave it. */
	String addImage(ActivityAddWork a, int slot, boolean camera) throws Exception {
		int before = Servers.backend.attachments.size();
		view(a, "iv_img" + slot).performClick();
		popupClick(camera ? "btn_takepho" : "btn_img");
		ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		Intent data = null;
		if (camera) {
			jpeg(new File(((Uri) req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		} else {
			// Gallery path: the picked image comes back as the result's data URI, pointing to a
			// cache-dir file named per slot so slots do not overwrite each other.
			data = new Intent().setData(Uri.fromFile(jpeg(new File(a.getCacheDir(), "pick" + slot + ".jpg"))));
		}
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, data);
		// Two waits happen here. The first is for the backend to record the upload; the second is
		// for the activity to store the returned id in mImageNos, at index slot minus one.
		idleUntil("upload " + slot, () -> Servers.backend.attachments.size() > before, 10000);
		String id = new ArrayList<>(Servers.backend.attachments.keySet()).get(before);
		idleUntil("id of slot " + slot, () -> id.equals(a.mImageNos[slot - 1]), 10000);
		return id;
	}

	Backend.Work save(ActivityAddWork a, String title, String content, String email) {
		int before = Servers.backend.works.size();
		type(a, "txt_title", title);
		type(a, "txt_content", content);
		type(a, "txt_email", email);
		click(a, "yst_top_info");
		// Waits until both the form has finished and a new work record exists, then returns the
		// newest record.
		idleUntil("saved", () -> a.isFinishing() && Servers.backend.works.size() > before, 10000);
		return lastWork();
	}

	void popupClick(String id) {
		// Acts on the popup most recently shown in the application, which is the image menu opened
		// just before.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(ResUtils.getId(app, id)).performClick();
	}

	static File jpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		// An 8 by 8 RGB image is enough for a valid JPEG. Parent directories are created because
		// the camera output path may not exist yet.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}
}
