package com.torvero.yst.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torvero.yst.SdkTestBase;
import com.torvero.yst.dao.sys.AppConnDao;
import com.torvero.yst.dao.sys.AppStartInfoDao;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import stubs.Servers;

/** The host's onResume / onPause / onAppDestroy keep the app-use rows that are posted as the putTMT total. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest extends SdkTestBase {

	@Test
	public void activeTimesArePostedAsTheTotal() throws Exception {
		String guest = startApp();
		AppStartInfoDao dao = AppStartInfoDao.getInstance(app);
		int before = dao.getListData().length();

		api.onPause();
		api.onPause();
		api.onResume();
		api.onResume();
		api.onPause();
		// one row per resumed period, whatever the repeats
		JSONArray rows = dao.getListData();
		assertEquals(before + 1, rows.length());
		assertFalse(rows.getJSONObject(rows.length() - 1).optString("outTime").isEmpty());

		api.postAppStatInfo();
		idleUntil("putTMT", () -> !tmt(guest).isEmpty(), 10000);
		Map<String, String> p = tmt(guest).get(0);
		assertEquals("total", p.get("tableType"));
		assertEquals(rows.toString(), p.get("content"));

		api.onAppDestroy();
		assertFalse(new AppConnDao(app).getValue("Select outTime From AppConn Order by _id desc limit 1").isEmpty());
	}

	private static List<Map<String, String>> tmt(String guest) {
		List<Map<String, String>> res = Servers.backend.calls("putTMT");
		res.removeIf(p -> !guest.equals(p.get("guestId")));
		return res;
	}
}
