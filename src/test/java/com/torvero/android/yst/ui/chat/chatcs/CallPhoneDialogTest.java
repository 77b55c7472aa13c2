/*
 * Checks the chat title bar's phone button. With a "tell" extra, the button opens CallPhoneDialog,
 * whose call button starts a dial intent for that number and then finishes. Without one, the
 * button only shows a toast. Each test starts the app in start(), builds the chat through chat(),
 * and follows the started intents through Robolectric shadows.
 */
package com.torvero.android.yst.ui.chat.chatcs;

import static com.torvero.android.yst.ui.users.ActivityUserInfoTest.id;
import static com.torvero.android.yst.ui.users.ActivityUserInfoTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torvero.android.yst.ui.chat.ActivityChat;
import com.torvero.yst.SdkTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class CallPhoneDialogTest extends SdkTestBase {

	@Before
	public void start() {
		startApp();
	}

	private ActivityChat chat(String tell) {
		// Builds and fully sets up a chat activity for agent "op2". The tell argument goes
		// straight into the "tell" extra, so passing null gives the no-number case.
		return Robolectric.buildActivity(ActivityChat.class, new Intent(app, ActivityChat.class).putExtra("no", "op2")
				.putExtra("name", "Bob").putExtra("img", "http://api.service.example/files/op2.png").putExtra("tell", tell))
				.setup().get();
	}

	@Test
	public void titleBarPhoneOpensTheDialerWithTheAgentsNumber() {
		ActivityChat chat = chat("4000000002");
		chat.findViewById(id("yst_btn_tel")).performClick();
		// open checks that the next started activity is CallPhoneDialog and builds it from that
		// same intent, so the number reaches the dialog exactly as the chat passed it.
		CallPhoneDialog dialog = open(chat, CallPhoneDialog.class);
		dialog.findViewById(id("yst_btn_call")).performClick();
		Intent dial = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000002", dial.getDataString());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void noNumberOnlyWarnsAndCancelClosesWithoutDialing() {
		ActivityChat chat = chat(null);
		chat.findViewById(id("yst_btn_tel")).performClick();
		// With no number, no activity is started, and the toast is the only visible result.
		assertNull(shadowOf(chat).getNextStartedActivity());
		assertEquals("号码不能为空", ShadowToast.getTextOfLatestToast());

		// The dialog is built directly with a "mobile" extra because the chat started none, so the
		// cancel path is checked on its own.
		CallPhoneDialog dialog = Robolectric.buildActivity(CallPhoneDialog.class,
				new Intent(app, CallPhoneDialog.class).putExtra("mobile", "4000000002")).setup().get();
		dialog.findViewById(id("yst_btn_cancel")).performClick();
		assertTrue(dialog.isFinishing());
		// Cancel must finish the dialog without queuing any dial intent.
		assertNull(shadowOf(dialog).getNextStartedActivity());
	}
}
