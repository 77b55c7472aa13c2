package com.torvero.android.yst.ui.help_work;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.EditText;

import com.torvero.android.yst.YoukeApi;
import com.torvero.yst.SdkTestBase;
import com.torvero.yst.api.Const;
import com.torvero.yst.utils.ResUtils;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.Backend;
import stubs.Servers;

/** Starts the SDK as the host app does and waits until this app's device is registered as a guest of its own. */
public abstract class WorkTestBase extends SdkTestBase {

	Application app;
	String guest;

	@Before
	public void startApp() {
		app = RuntimeEnvironment.getApplication();
		Const.SD_PATH = null;
		int regs = Servers.backend.calls("register").size();
		YoukeApi.getInstance(app).onAppStart(Servers.appKey);
		idleUntil("registration", () -> {
			List<Map<String, String>> r = Servers.backend.calls("register");
			if (r.size() <= regs) return false;
			String device = r.get(r.size() - 1).get("viIden");
			for (Backend.Guest g : new ArrayList<>(Servers.backend.guests.values())) {
				if (g.viIden.equals(device)) return g.openfireId.equals(Const.sta_userNo);
			}
			return false;
		}, 20000);
		guest = Const.sta_userNo;
	}

	Backend.Work lastWork() {
		List<Backend.Work> all = new ArrayList<>(Servers.backend.works.values());
		return all.get(all.size() - 1);
	}

	static View view(Activity a, String id) {
		return a.findViewById(ResUtils.getId(a, id));
	}

	static void click(Activity a, String id) {
		view(a, id).performClick();
	}

	static void type(Activity a, String id, String text) {
		EditText e = (EditText) view(a, id);
		e.requestFocus();
		e.setText(text);
	}
}
