/*
 * Shared setup and view helpers for the help_work tests. start() keeps the guest id that startApp
 * returns, and every helper finds views by resource name through ResUtils.
 */
package com.torvero.android.yst.ui.help_work;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.torvero.yst.SdkTestBase;
import com.torvero.yst.utils.ResUtils;

import org.junit.Before;

import java.util.ArrayList;
import java.util.List;

import stubs.Backend;
import stubs.Servers;

/** Starts the SDK as the host app does: this app's device is a guest of its own. */
public abstract class WorkTestBase extends SdkTestBase {

	String guest;

	@Before
	public void start() {
		guest = startApp();
	}

	Backend.Work lastWork() {
		List<Backend.Work> all = new ArrayList<>(Servers.backend.works.values());
		// Treats the last value of the backend's works map as the newest record. An empty map
		// throws.
		return all.get(all.size() - 1);
	}

	static View view(Activity a, String id) {
		// Resolves the name against the activity's own resources, so an unknown name gives a null
		// view.
		return a.findViewById(ResUtils.getId(a, id));
	}

	static void click(Activity a, String id) {
		view(a, id).performClick();
	}

	static void type(Activity a, String id, String text) {
		EditText e = (EditText) view(a, id);
		// Focus is taken before the text is set, so the field is the focused one when its text
		// changes.
		e.requestFocus();
		e.setText(text);
	}
}
