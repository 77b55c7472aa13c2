/*
 * Tests the loading dialog that YoukeApi shows on an activity, with Robolectric's ShadowDialog
 * giving the latest dialog shown. The first test shows, hides and then tries again on a finishing
 * activity. The second cancels a dialog, destroys its activity and shows one on a new activity.
 */
package com.torvero.yst.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;

import com.torvero.android.yst.YoukeApi;
import com.torvero.yst.SdkTestBase;
import com.torvero.yst.utils.RoundProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Needs no servers or login; the base class only resets the SDK's statics and closes the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingTest extends SdkTestBase {

	@Test
	public void showLoadingShowsTheRoundDialogUntilHiddenAndNotOnAFinishingActivity() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		YoukeApi api = YoukeApi.getInstance(activity);
		// Shows the dialog at once and sets its message text.
		api.showLoading("加载中");
		RoundProgressDialog dialog = (RoundProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("加载中", dialog.getMessageView().getText().toString());
		api.hideLoading();
		assertFalse(dialog.isShowing());

		// Once the activity is finishing, showLoading shows no new dialog, so the latest is still
		// the first.
		activity.finish();
		api.showLoading("再次加载");
		Dialog latest = ShadowDialog.getLatestDialog();
		assertSame(dialog, latest);
	}

	@Test
	public void aDialogTheUserCancelledIsNotShownAgainOnTheNextActivity() {
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		YoukeApi.getInstance(first.get()).showLoading("加载中");
		Dialog cancelled = ShadowDialog.getLatestDialog();
		// Cancelled by the user, and then its activity is destroyed.
		cancelled.cancel();
		first.pause().stop().destroy();

		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		YoukeApi.getInstance(next).showLoading("加载中");
		Dialog shown = ShadowDialog.getLatestDialog();
		// The next activity gets a new dialog, not the cancelled one.
		assertNotSame(cancelled, shown);
		// The dialog's context wraps the new activity, which getBaseContext shows.
		assertSame(next, ((ContextWrapper) shown.getContext()).getBaseContext());
	}
}
