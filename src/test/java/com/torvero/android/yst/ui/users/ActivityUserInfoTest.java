/*
 * Tests ActivityUserInfo, the profile screen, opened three ways: from a chat's settings button,
 * from a received message's avatar, and directly for a bound user. Its fields fill in once the
 * backend's profile answer arrives. The file also holds the static helpers id, text and open that
 * the other ui tests import, all looking up views by resource name.
 */
package com.torvero.android.yst.ui.users;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvero.android.yst.ui.chat.ActivityChat;
import com.torvero.android.yst.ui.chat.chatcs.CallPhoneDialog;
import com.torvero.yst.SdkTestBase;
import com.torvero.yst.dao.Chat_BindDao;
import com.torvero.yst.utils.ResUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class ActivityUserInfoTest extends SdkTestBase {

	@Test
	public void settingsAndAvatarShowTheAgentsProfileFromTheBackendAndCallIt() throws Exception {
		String guest = startApp();
		ActivityChat chat = Robolectric.buildActivity(ActivityChat.class, new Intent(app, ActivityChat.class)
				.putExtra("no", "op1").putExtra("name", "Alice").putExtra("img", "http://api.service.example/files/op1.png"))
				.setup().get();

		// title bar: the full form of the extras; position, qq and email come from serviceInfo
		chat.findViewById(id("yst_btn_setting")).performClick();
		ActivityUserInfo info = open(chat, ActivityUserInfo.class);
		// The wait is on the position text, because it comes from serviceInfo and not from the
		// extras.
		idleUntil("serviceInfo", () -> "Support".equals(text(info, "yst_txt_position")), 10000);
		assertEquals("Alice", text(info, "yst_txt_name"));
		assertEquals("alice@support.example", text(info, "yst_txt_email"));

		// the avatar of a received row: only "no" is passed, name and phone come from the backend
		Servers.agents.get("op1").sendText(guest, "hello from Alice");
		ListView list = chat.findViewById(id("yst_listView"));
		View[] avatar = new View[1];
		// avatarOfRow gives null until the row exists. The one-element array lets the lambda hand
		// the found view out.
		idleUntil("received row", () -> (avatar[0] = avatarOfRow(list, "hello from Alice")) != null, 10000);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, form a tap on the avatar.
		avatar[0].dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		avatar[0].dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		ActivityUserInfo rowInfo = open(chat, ActivityUserInfo.class);
		idleUntil("serviceInfo", () -> "4000000001".equals(text(rowInfo, "yst_txt_tell")), 10000);
		assertEquals("Alice", text(rowInfo, "yst_txt_name"));

		// Tapping the phone number opens the call dialog, which dials the number taken from the
		// profile.
		rowInfo.findViewById(id("yst_txt_tell")).performClick();
		CallPhoneDialog dialog = open(rowInfo, CallPhoneDialog.class);
		dialog.findViewById(id("yst_btn_call")).performClick();
		Intent dial = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000001", dial.getDataString());
	}

	@Test
	public void aDirectUsersProfileComesFromTheirBinding() {
		startApp();
		boolean[] bound = new boolean[1];
		api.bindUid("dave-1", "Dave", "", "4000000009", "", "", "", (ok, o) -> bound[0] = ok);
		// The callback sets bound[0] to the success flag, so the wait ends only on a successful
		// bind.
		idleUntil("bind", () -> bound[0], 10000);

		ActivityUserInfo info = Robolectric.buildActivity(ActivityUserInfo.class, new Intent(app, ActivityUserInfo.class)
				.putExtra("no", "someone").putExtra("mToMD5UID", Chat_BindDao.getMyMD5UID(app)).putExtra("isServiceUsers", "0"))
				.setup().get();
		idleUntil("getOpinfo", () -> "Dave".equals(text(info, "yst_txt_name")), 10000);
	}

	public static int id(String name) {
		// Uses RuntimeEnvironment's application, so the helper can be static and called from other
		// test classes.
		return ResUtils.getId(RuntimeEnvironment.getApplication(), name);
	}

	public static String text(Activity a, String name) {
		return ((TextView) a.findViewById(id(name))).getText().toString();
	}

	/** Builds the activity that "from" started last, checking its class. */
	public static <T extends Activity> T open(Activity from, Class<T> type) {
		// Takes the next started intent from the activity's shadow and fails if it targets another
		// class.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	private static View avatarOfRow(ListView list, String text) {
		// Measures and lays out the list at 1080 by 1920 so the adapter creates child rows;
		// without layout, getChildCount is zero.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView left = row.findViewById(id("yst_txt_left"));
			// Received rows have a left text view. This returns the left avatar of the first row
			// whose text contains the given text.
			if (left != null && left.getText().toString().contains(text)) return row.findViewById(id("yst_img_left_1"));
		}
		return null;
	}
}
