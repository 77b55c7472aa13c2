package com.torvero.yst.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.torvero.yst.SdkTestBase;
import com.torvero.yst.api.Const;
import com.torvero.yst.dao.beans.ChatMsgBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatMsgListDaoTest extends SdkTestBase {

	@Test
	public void aReceivedMessageIsStoredOnceAndReadBackAsUnread() {
		api.initDb();
		Const.sta_userNo = "gm" + System.nanoTime();
		ChatMsgListDao dao = new ChatMsgListDao(app);

		assertTrue(dao.insertRecMsg("op1", Const.sta_userNo, "您好", "m-1", "", ""));
		// the same message id again (a redelivery) is not stored twice
		assertFalse(dao.insertRecMsg("op1", Const.sta_userNo, "您好", "m-1", "", ""));

		List<ChatMsgBean> rows = dao.getData("op1", "", 1);
		assertEquals(1, rows.size());
		assertEquals("您好", rows.get(0).message);
		assertEquals(2, rows.get(0).type);
		assertEquals(1, dao.getNoReadMsg("op1").size());
	}
}
