package com.torvero.yst.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.torvero.android.yst.YoukeApi;
import com.torvero.yst.SdkTestBase;
import com.torvero.yst.utils.RoundProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest extends SdkTestBase {

	@Test
	public void showLoadingShowsTheRoundDialogUntilHiddenAndNotOnAFinishingActivity() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		YoukeApi api = YoukeApi.getInstance(activity);
		api.showLoading("加载中");
		RoundProgressDialog dialog = (RoundProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("加载中", dialog.getMessageView().getText().toString());
		api.hideLoading();
		assertFalse(dialog.isShowing());

		activity.finish();
		api.showLoading("再次加载");
		Dialog latest = ShadowDialog.getLatestDialog();
		assertSame(dialog, latest);
	}
}
