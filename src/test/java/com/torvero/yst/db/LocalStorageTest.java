package com.torvero.yst.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.torvero.yst.SdkTestBase;
import com.torvero.yst.dao.sys.Yst_SysParamDao;
import com.torvero.yst.xmpp.XmppLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start's local part: the database made on first start, system values and credentials kept. */
@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest extends SdkTestBase {

	@Test
	public void firstStartMakesTheTablesAndKeepsTheCredentials() {
		api.initDb();

		Yst_DbUtil db = Yst_DbUtil.getInstance();
		// every script ran: the version row holds the last key, and the latest alter added its column
		assertEquals("" + (Yst_InitAllTables.getTables().size() - 1), db.getValue("Select Max(versionNo) From sysVersion"));
		assertEquals("0", db.getValue("Select count(o_r_mode) From ServiceUsers"));
		assertEquals("'a','b'", db.getStr(new String[] { "'a'", "'b'" }));

		XmppLogin login = XmppLogin.getInstance(app);
		login.saveInfoToLocal("g-local", "pw-local");
		// the settings file is lost: the credentials are read back from sysParam
		app.getSharedPreferences("yst_settings", Context.MODE_PRIVATE).edit().clear().commit();
		assertEquals("g-local", login.getLoginId());
		assertEquals("pw-local", login.getLoginPwd());
	}

	@Test
	public void aMissingSystemValueIsStoredWithItsDefault() {
		Yst_SysParamDao dao = Yst_SysParamDao.getInstance(app);
		assertEquals("dflt", dao.getParamFromDB("never-saved", "dflt"));
		assertEquals("dflt", dao.getParamFromDB("never-saved", "other"));
		dao.saveParamToDB("never-saved", "v2");
		assertEquals("v2", dao.getParamFromDB("never-saved", "other"));
	}
}
