package com.torvero.yst.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.torvero.yst.SdkTestBase;
import com.torvero.yst.api.BaseApi;
import com.torvero.yst.api.Const;
import com.torvero.yst.dao.beans.ServiceUserBean;
import com.torvero.yst.dao.beans.WorkListBean;
import com.torvero.yst.dao.sys.Yst_SysParamDao;
import com.torvero.yst.utils.XmlUtils;
import com.torvero.yst.xmpp.XmppLogin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import stubs.Servers;

/** The DAOs against the backend replacement and prosody, called on the main thread as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class BackendDaoTest extends SdkTestBase {

	@Before
	public void setUp() {
		api.initDb();
		XmlUtils.saveToXml(app, "comId", Servers.appKey);
		api.initKey();
	}

	/** Starts a request and idles the main looper until its callback: {success, message}. */
	private static Object[] run(Consumer<Yst_BaseDao.IDaoCallback> request) {
		Object[] res = new Object[2];
		request.accept((ok, obj) -> {
			res[0] = ok;
			res[1] = obj;
		});
		idleUntil("the callback", () -> res[0] != null, 15000);
		return res;
	}

	@Test
	public void registerGivesAnAccountThatLogsIn() {
		RegisterDeviceToServerDao reg = new RegisterDeviceToServerDao(app);
		assertEquals(true, run(reg::loadData)[0]);
		assertEquals(reg.ret_username, Yst_SysParamDao.getInstance(app).getParamFromDB("openfireId", ""));

		XmppLogin login = XmppLogin.getInstance(app);
		login.loginOut();
		Object[] res = new Object[1];
		login.login(reg.ret_username, reg.ret_password, new BaseApi.LoginListener() {
			@Override
			public void onSucess() {
				res[0] = "ok";
			}

			@Override
			public void onFailed(int status, String errMsg) {
				res[0] = status + " " + errMsg;
			}
		});
		idleUntil("login", () -> res[0] != null, 20000);
		assertEquals("ok", res[0]);
		assertEquals(reg.ret_username, login.getLoginId());
	}

	@Test
	public void aWorkLeftIsListedBack() {
		Const.sta_userNo = "gw" + System.nanoTime();
		assertEquals(true, run(cb -> new Faq_work_addDao(app).postData("", "App crash on start", "", "13800000000", "me@mail.example", cb))[0]);

		Faq_work_listDao list = new Faq_work_listDao(app);
		assertEquals(true, run(cb -> list.postData(0, 35, 0, cb))[0]);
		List<WorkListBean> rows = list.getData(0, 35);
		assertEquals(1, rows.size());
		assertEquals("App crash on start", rows.get(0).content);
	}

	@Test
	public void theRobotAnswersAKnownQuestionAndOffersHelpOnAnUnknownOne() {
		XmlUtils.saveToXml(app, "robot_comId", Servers.backend.company(Servers.appKey).robotComId);
		Chat_RobotAskDao ask = new Chat_RobotAskDao(app);
		assertEquals(true, run(cb -> ask.postData("运费怎么算", "g1", cb))[0]);
		assertEquals("单笔订单满99元包邮，不满99元收取运费10元。", ask.ret_data);

		assertEquals(true, run(cb -> ask.postData("天气如何", "g1", cb))[0]);
		assertEquals("300000", ask.code);
		assertTrue(ask.ret_data, ask.ret_data.startsWith("抱歉，我没有理解您的问题。您可以") && ask.ret_data.contains("转接人工客服"));
	}

	@Test
	public void aRefusedConnectionIsReportedAsAServerError() throws Exception {
		GetPerformanceDao dao = new GetPerformanceDao(app);
		Servers.backend.stop();
		try {
			Object[] res = run(cb -> dao.postData("goods-7", "goods", cb));
			assertEquals(false, res[0]);
			assertEquals("连接服务器异常!", res[1]);
		} finally {
			Servers.backend.start(Servers.HTTP_PORT);
		}
		assertEquals(true, run(cb -> dao.postData("goods-7", "goods", cb))[0]);
		Map<String, String> p = Servers.backend.performance.get(Servers.backend.performance.size() - 1);
		assertEquals("goods-7", p.get("id"));
		assertEquals(Const.vilden, p.get("viIden"));
	}

	/** A DAO that posts params to url and counts the replies it parses in parsed[0]. */
	private Yst_BaseDao posting(String url, Map<String, String> params, int[] parsed) {
		return new Yst_BaseDao(app, null, null) {
			@Override
			public void exec() throws Exception {
				postData(params, url);
			}

			@Override
			protected void analyseData(String data) {
				parsed[0]++;
			}
		};
	}

	@Test
	public void aReplyWithACodeIsParsedOnce() {
		int[] parsed = { 0 };
		String comId = Servers.backend.company(Servers.appKey).robotComId;
		Yst_BaseDao dao = posting("http://robot.service.example/?m=ask&c=robot", Map.of("com_id", comId, "q", "运费怎么算", "user_id", "g1"), parsed);
		assertEquals(true, run(dao::loadData)[0]);
		assertEquals(1, parsed[0]);
	}

	@Test
	public void agentsSentAsAListReplyAreStored() {
		RegisterDeviceToServerDao reg = new RegisterDeviceToServerDao(app);
		assertEquals(true, run(reg::loadData)[0]);
		Servers.backend.company(Servers.appKey).listReply = true;
		ServiceUsersDao dao = new ServiceUsersDao(app);
		assertEquals(true, run(dao::loadData)[0]);
		List<String> ids = new ArrayList<>();
		for (ServiceUserBean b : dao.getData(0)) ids.add(b.openfireId);
		assertEquals("[op1, op2, op3]", ids.toString());
	}

	@Test
	public void aSecondAgentListOnTheSameDaoHoldsOnlyTheNewAgents() {
		RegisterDeviceToServerDao reg = new RegisterDeviceToServerDao(app);
		assertEquals(true, run(reg::loadData)[0]);
		ServiceUsersDao dao = new ServiceUsersDao(app);
		assertEquals(true, run(dao::loadData)[0]);
		Servers.backend.assign(reg.ret_username, "op2");
		idleUntil("the first load's end", () -> !dao.mIsBusy, 10000); // the callback runs before the flag clears
		assertEquals(true, run(dao::loadData)[0]);
		List<String> ids = new ArrayList<>();
		for (ServiceUserBean b : dao.getData(0)) ids.add(b.openfireId);
		assertEquals("[op2]", ids.toString());
	}
}
