/*
 * BaseApi is the host app's single entry point into the chat SDK. The constructor keeps the
 * Context and publishes the object in the static instance field. onAppStart(appKey) then does the
 * startup steps in order: it sets up the crash handler, turns on debug flags if a marker file
 * exists, stores a key passed in code, opens the database, resolves Const.comId and the device
 * hash, starts Yst_TimeService, registers with the server and starts a timer that posts usage
 * statistics. Most later calls first check hasInit(), which needs a non-empty Const.comId. They
 * then hand off to the XMPP helpers, DAOs, XmlUtils preferences or the global ListenerManager.
 */
package com.torvero.yst.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;

import com.torvero.yst.api.app.ApiKey;
import com.torvero.yst.api.app.AppExceptionHandler;
import com.torvero.yst.api.app.DevTool;
import com.torvero.yst.api.app.RegServer;
import com.torvero.yst.dao.PutTmtDao;
import com.torvero.yst.dao.ServiceUsersDao;
import com.torvero.yst.dao.Yst_BaseDao;
import com.torvero.yst.dao.beans.SendHideChatTools;
import com.torvero.yst.dao.goods.GoodsInfoDao;
import com.torvero.yst.dao.sys.AppConnDao;
import com.torvero.yst.dao.sys.AppStartInfoDao;
import com.torvero.yst.db.DBHelper;
import com.torvero.yst.db.DBManager;
import com.torvero.yst.listener.ListenerManager;
import com.torvero.yst.listener.ServiceUserList;
import com.torvero.yst.service.Yst_TimeService;
import com.torvero.yst.utils.ApkUtils;
import com.torvero.yst.utils.DateUtils;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.Md5Util;
import com.torvero.yst.utils.NetUtils;
import com.torvero.yst.utils.ResUtils;
import com.torvero.yst.utils.RoundProgressDialog;
import com.torvero.yst.utils.StringUtils;
import com.torvero.yst.utils.TimeUtil;
import com.torvero.yst.utils.ToastUtils;
import com.torvero.yst.utils.XmlUtils;
import com.torvero.yst.xmpp.XmppChatListener;
import com.torvero.yst.xmpp.XmppConnUtils;
import com.torvero.yst.xmpp.XmppLogin;
import com.torvero.yst.xmpp.XmppSendMsg;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * API---接口列表
 */
public class BaseApi {
	/**
	 * Reassigned by every constructor call, so it always refers to the most recently built
	 * BaseApi.
	 */
	public static BaseApi instance;

	public Context mContext;

	public BaseApi(Context context) {
		mContext = context;
		instance = this;
	}

	public Context getContext() {
		return mContext;
	}

	// 当APP启动时调用
	public void onAppStart(String appKey) {

		System.out.println("onYouKeAppStart...5.0.0");

		// 自定义异常类初始化
		AppExceptionHandler.init(mContext);

		// SD卡根目录下存在youkedebug文件时开启调试模式
		if (new File(Const.getSDCardPath(mContext) + File.separator + "youkedebug").exists()) {
			// The marker is looked up under Const.getSDCardPath, which falls back to the app's
			// files directory when external storage is not mounted. That first call also caches
			// the root path for the rest of the process.
			setDebugModel(true);
			Const.setDebugXmpp(true);
		}
		// A null appKey throws at trim(). A blank one becomes empty, so initAppKey leaves any key
		// already saved in xml untouched.
		initAppKey(appKey.trim());// 尝试获取AppKey

		// Must come after initAppKey so that initComId inside finds the key just saved under
		// "comId".
		onAppStart();
	}

	private void onAppStart() {
		// The database comes first so DAOs used later in startup have a DBManager. initKey fills
		// Const.comId and Const.vilden before RegServer runs.
		initDb();
		initKey();
		mContext.startService(new Intent(mContext, Yst_TimeService.class));

		if (!isRunInBackGround()) {// 是否使用推送模式
			Lg.debug("不使用推送模式");
			System.out.println("不使用推送模式");
		}

		// 【注册并登入】
		Lg.error("注册并登入>>>>");
		// Registration is started even when no comId was found.
		new RegServer(mContext).regToServer();

		// 统计接口调用次数
		AppStartInfoDao.getInstance(mContext).onInitStart();
		// exec is called from a non-main thread on each tick. The counter starts at 1 and rises by
		// one per tick. At tick 10 it reaches 11, is reset to 1 and a post is scheduled, so
		// statistics go out on every tenth tick.
		new TimeUtil(60) {

			@Override
			public void exec() {
				// 10分钟提交一次
				cnt_appStartInfo++;
				if (cnt_appStartInfo > 10) {
					cnt_appStartInfo = 1;
					// 因为是线程,所以用Handler
					new Handler(mContext.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							// Posted to the main looper so postAppStatInfo and its network and DAO
							// calls run on the UI thread instead of the timer thread.
							postAppStatInfo();
						}
					});
				}
			}
		}.start();

	}

	/**
	 * 清理过期的文件，只删除30天前的文件
	 */
	@SuppressWarnings("unused")
	private void clearSDCardLongTimeFiles() {
		// The 30-day cutoff is taken from DateUtils. Only plain files directly inside <external
		// storage>/.ichat_sdk are checked, and subfolders are not entered. This path is built from
		// Environment directly, so the files-directory fallback used by Const.getSDCardPath is
		// never cleaned.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// 30天之前的
			long preTime = DateUtils.getAfterDateByDays(-30).getTime();

			Lg.debug("这天前的都删除:" + new Timestamp(preTime).toString());

			File path = Environment.getExternalStorageDirectory();
			String project_root = path.toString() + File.separator + Const.projectName;

			Lg.info("清理过期的文件:" + project_root);

			File file_root = new File(project_root);

			File[] files = file_root.listFiles();
			// listFiles gives null when the folder is missing or is not a directory.
			if (files == null)
				return;
			for (File file : files) {
				if (file.isFile()) {
					long ftime = file.lastModified();
					if (ftime < preTime) {
						Lg.debug("  删除:" + file.getName() + "," + ftime + "," + new Timestamp(ftime).toString());
						try {
							// deleteOnExit is reached only if delete throws, for example a
							// SecurityException. A plain false return leaves the file for a later
							// run.
							file.delete();
						} catch (Exception e) {
							file.deleteOnExit();
						}
					}
				}
			}

		}
	}

	/**
	 * 1：companyId, 2：customerId为设备和包名的MD5值
	 */
	public void initKey() {
		// Sets Const.comId first; the device hash below does not depend on it.
		initComId();

		String imei = DevTool.getImei(mContext);
		// Falls back to DevTool's own identifier when no IMEI is returned.
		if (imei == null)
			imei = DevTool.getMyCustImei(mContext);

		// For example "ABC" + "com.example.app" gives "ABCcom.example.app". If both identifier
		// sources give null, Java string concatenation turns that into "null" followed by the
		// package name.
		String uid = imei + ApkUtils.getPackageName(mContext);

		// MD5
		String vilid = Md5Util.getMD5Str(uid);
		Const.vilden = vilid;
	}

	/**
	 * 代码中传入了appKey时保存到xml中
	 * 
	 * @param appKey
	 */
	private void initAppKey(String appKey) {
		// A null or blank key leaves the xml value as it was, so a key saved by an earlier start
		// stays in force.
		if (appKey == null || appKey.trim().length() == 0) {
			Lg.info("你使用的是【xml】配置的appKey");
		} else {
			Lg.info("你使用的是【代码】配置的appKey！" + appKey);
			// Because initComId reads xml before the manifest, a key saved here overrides the
			// manifest value on this and every later start.
			XmlUtils.saveToXml(mContext, "comId", appKey);
		}
	}

	/**
	 * 从xml中获取该APP的comId
	 * 
	 * @return
	 */
	private String getComId() {
		return XmlUtils.getFromXml(mContext, "comId", "");
	}

	/**
	 * 初始化APP的key，先从xml中读取，没有时从AndroidManifest.xml中读取
	 */
	private void initComId() {
		String key = getComId();

		// Lookup order is xml preference first, then the manifest meta value named by
		// Const.API_KEY.
		if (key != null && key.length() > 0) {
			Const.comId = key;

			Lg.debug(">>>appkey[compId]:" + Const.API_KEY + "," + Const.comId);
		} else {
			try {
				String appKey = ApiKey.getApiKey_app(mContext, Const.API_KEY);
				Lg.info(Const.API_KEY + ":" + appKey);
				// An empty manifest value leaves Const.comId unchanged, so hasInit stays false
				// unless something set it earlier.
				if (StringUtils.isEmpty(appKey)) {
					System.out.println("AndroidManifest.xml没定义：" + Const.API_KEY);
					Lg.error("AndroidManifest.xml没定义：" + Const.API_KEY);
				} else {
					Const.comId = appKey;
					Lg.debug(">>>appkey[compId]:" + Const.API_KEY + "," + Const.comId);
				}
			} catch (Exception e) {
				Lg.error(e);
				showMsg("AndroidManifest.xml没定义：" + Const.API_KEY);
				// Clearing comId makes every hasInit-gated call fail with the "没初始化AppKey"
				// message.
				Const.comId = "";
			}

		}

	}

	/**
	 * 初始化本地数据库
	 */
	public void initDb() {
		// DBManager holds the helper globally; DAOs depend on this having run first.
		DBManager.initializeInstance(DBHelper.getHelper(mContext));
	}

	/**
	 * 在APP关闭的地方调用。
	 */
	public void onAppDestroy() {
		// Updates the connection record before any logout.
		AppConnDao appDao = new AppConnDao(mContext);
		appDao.updateConn();

		// mLongConnectServer starts as true, so the XMPP session is kept unless the host sets it
		// to false. loginOut is itself also gated by hasInit.
		if (!mLongConnectServer)
			loginOut();// 不用长连接
	}

	/**
	 * 在APP执行这个地方执行。
	 */
	public void onResume() {
		// 统计APP活跃时间
		AppStartInfoDao.getInstance(mContext).onResume();
	}

	/**
	 * 在APP执行这个地方执行。
	 */
	public void onPause() {
		// 统计APP活跃时间
		AppStartInfoDao.getInstance(mContext).onPause();
	}

	/**
	 * 连接是否使用长连接，当APP关闭时，是否保留老的连接!
	 * 
	 * @flag:=true
	 */
	public static boolean mLongConnectServer = true;

	/**
	 * 设置调试(debug)模式，在生产环境中记得要注法掉 !
	 * 
	 * @param value
	 */
	public void setDebugModel(boolean value) {
		// The three log levels are always switched together. The XMPP debug flag is separate and
		// is left unchanged here.
		Const.debug = value;
		Const.info = value;
		Const.error = value;
	}

	/**
	 * 保存后台运行标记，为true时关闭推送功能
	 * @param onBack
	 * 
	 */
	public void setRunInBackGround(boolean onBack) {
		if (onBack) {
			// Saved as the string "1" or "0" under Const.XMPP_RUN_IN_BACKGROUND, so the setting
			// survives restarts.
			XmlUtils.saveToXml(mContext, Const.XMPP_RUN_IN_BACKGROUND, "1");
			Lg.error("你关闭了推送功能!");
		} else {
			XmlUtils.saveToXml(mContext, Const.XMPP_RUN_IN_BACKGROUND, "0");
		}
	}

	public boolean isRunInBackGround(){
		// With the default "0", an unset preference reads as false. The constant-first equals also
		// gives false on null.
		return "1".equals(XmlUtils.getFromXml(mContext, Const.XMPP_RUN_IN_BACKGROUND, "0"));
	}

	/**
	 * 设置服务器地址。
	 * 
	 * @param serverIp
	 *            例如：chat.example
	 */
	public void setServerIp(String serverIp) {
		// Stored by the XmppConnUtils singleton, so the address applies to every later connection,
		// not just this BaseApi.
		XmppConnUtils.getInstance(mContext).setServerIp(serverIp);
	}

	/**
	 * 设置服务器端口。
	 * 
	 * @param serverPort
	 *            端口号的int。
	 */
	public void setServerPort(int serverPort) {
		XmppConnUtils.getInstance(mContext).setServerPort(serverPort);
	}

	/**
	 * Shared between the timer thread, which increments it, and this object. It restarts at 1
	 * after each post.
	 */
	private int cnt_appStartInfo = 1;

	/**
	 * 每10分钟发送统计数据一次
	 */
	protected void postAppStatInfo() {
		Lg.info(" 每10分钟提交一次");

		// When offline nothing is sent on this tick. The counter has already been reset, so the
		// next attempt is ten ticks later.
		if (NetUtils.getInstance(mContext).isNetworkConnected()) {
			// The + "" turns a null result into the text "null" rather than failing.
			String data = SendHideChatTools.getIntance(mContext).getAppStartInfo() + "";// 获取数据
			Lg.info(data);
			PutTmtDao.getIntance(mContext).postData(PutTmtDao.TmtType.total, data, new Yst_BaseDao.IDaoCallback() {

				@Override
				public void exec(boolean ok, Object obj) {
				}
			});
		}
	}

    // -------------------------注册------------------------------------------------------

    /**
     * 【扩展接口】 【可选】 这里是启动时的扩展信息，目前只检查是否已初始化AppKey
     *
     * @param regInfo
     */
    public void setRegisterListener(Map<String, String> regInfo, RegisterListener callback) {
        // Fails with code 0 when comId is empty.
        if (!hasInit()) {
            showMsg("没初始化AppKey");
            callback.onFailed(0, "没初始化AppKey");
        }
    }

    // -------------------------登入------------------------------------------------------

	/**
	 * 登入XMPP系统
	 * 
	 * @param loginUser
	 * @param loginPassword
	 * @param param 传递一些不确定的数据 
	 */
	public void login(String loginUser, String loginPassword,Map<String, String> param,LoginListener callback) {
		// Every uninitialised path in this class reports error code 0. getServiceUserList uses 1
		// for a failed request.
		if (!hasInit()) {
			showMsg("没初始化AppKey");
			callback.onFailed(0, "没初始化AppKey");
		} else {
		    // Stored before the login attempt, so it keeps this user name even if login later
		    // fails.
		    Const.sta_userNo = loginUser;
		    
			XmppLogin.getInstance(mContext).login(loginUser, loginPassword,callback);
		}
	}

	/**
	 * 登入XMPP系统（无参），先断开连接再自动登入
	 */
	public void login(LoginListener callback) {
		if (!hasInit()) {
			showMsg("没初始化AppKey");
			callback.onFailed(0, "没初始化AppKey");
		} else {
			// Dropping the current connection first makes autoLoginServer start a fresh session.
			XmppLogin.getInstance(mContext).disconnect();
			XmppLogin.getInstance(mContext).autoLoginServer(callback);
		}
	}

	/**
	 * 手动退出登录
	 * 
	 */
	public void loginOut() {
		// Without a key this only shows a toast and nothing is disconnected.
		if (!hasInit()) {
			showMsg("没初始化AppKey");
		} else {
			XmppLogin.getInstance(mContext).loginOut();
		}
	}

	// -------------------------发送消息(单聊)------------------------------------------------------

	/**
	 * 发送消息
	 * 
	 * @param msgId
	 *            消息ID，服务器返回的。可为空，例如：btlsovvehdok858kugqg
	 * @param toUser
	 *            消息接收者，例如：user01
	 * @param msgBody
	 *            消息体，例如hello
	 * @param subject
	 *            消息主题，如果没有，可为空
	 * @param messageListener
	 *            消息回调（成功、失败）
	 */
	public void sendMsg(String msgId, String toUser, String msgBody, String subject, SendMessageListener messageListener, String sessionId) {
		if (!hasInit()) {
			showMsg("没初始化AppKey");
			// errorCode, msgId and toUser are empty, and the explanation is passed in the msgBody
			// argument.
			messageListener.onFailed("", "", "", "没初始化AppKey");
		} else {
			XmppSendMsg.getInstance(mContext).sendMsg(msgId, toUser, msgBody, subject, messageListener, sessionId);
		}
	}

	/**
	 * 发送隐藏消息方法，未登入时不发送
	 * @param mToChatUserNo
	 * @param msg
	 */
	public void sendHideMsg(String mToChatUserNo, String msg) {
		// Returns silently when not logged in; the caller gets no callback.
		if (!XmppLogin.getInstance(mContext).hasLogin()) {
			return;
		}

		try {
			// A new XmppChatListener is built for each message. The two currentTimeMillis strings
			// are read separately, so they can differ by a millisecond.
			XmppChatListener chat = new XmppChatListener(mContext, mToChatUserNo, null);
			chat.sendMsg(msg, System.currentTimeMillis()+"", "", System.currentTimeMillis()+"");
		} catch (Exception e) {
			// Send errors are only printed and never reach the caller.
			e.printStackTrace();
		}
	}

	// -------------------------消息回调------------------------------------------------------

	// -----个人----------------
	/**
	 * Refreshes the agent list (serviceList) into the ServiceUsers table, then calls onSucess; the
	 * host reads it with new ServiceUsersDao(ctx).getData(0). A failed request gives onFailed(1, reason).
	 * Call it on the main thread.
	 */
	public void getServiceUserList(final ServiceUserList callback){
		if (!hasInit()) {
			showMsg("没初始化AppKey");
			callback.onFailed(0, "没初始化AppKey");
		} else {
			new ServiceUsersDao(mContext).loadData(new Yst_BaseDao.IDaoCallback() {
				@Override
				public void exec(boolean ok, Object obj) {
					// The "" + obj turns a null failure reason into "null".
					if (ok) callback.onSucess(); else callback.onFailed(1, "" + obj);
				}
			});
		}
	}
	
	/**
	 * The goods the user is viewing: recorded in the goods track (GoodsInfo) and sent to the agent as a
	 * goods card when the next agent chat opens (ActivityChat).
	 * @param trackMessage keys goodsId, goodsTitle, goodsPrice, goodsImg (image URL); no card without goodsTitle
	 */
	public void sendTrackMessage(Map<String, String> trackMessage){
		if (!hasInit()) {
			showMsg("没初始化AppKey");
		} else {
			// Each call overwrites the previous goods in xml. A key missing from the map is passed
			// through as null. The goods are also added to the GoodsInfoDao track.
			XmlUtils.saveToXml(mContext, "GOODS_ID", trackMessage.get("goodsId"));
			XmlUtils.saveToXml(mContext, "GOODS_TITLE", trackMessage.get("goodsTitle"));
			XmlUtils.saveToXml(mContext, "GOODS_PRICE", trackMessage.get("goodsPrice"));
			XmlUtils.saveToXml(mContext, "GOODS_IMG", trackMessage.get("goodsImg"));
			GoodsInfoDao.getInstance(mContext).insert(trackMessage.get("goodsId"), trackMessage.get("goodsTitle"), trackMessage.get("goodsPrice"), trackMessage.get("goodsImg"));
		}
	}
	/**
	 * The order the user asks about: sent to the agent as an order card when the next agent chat opens
	 * (ActivityChat).
	 * @param order keys orderId, orderTitle, orderPrice, orderImg (image URL), orderTime; no card without orderTitle
	 */
	public void sendOrderMessage(Map<String, String> order){
		if (!hasInit()) {
			showMsg("没初始化AppKey");
		} else {
			// Overwrites the previous order in xml only; unlike sendTrackMessage, no database
			// record is written.
			XmlUtils.saveToXml(mContext, "ORDER_ID", order.get("orderId"));
			XmlUtils.saveToXml(mContext, "ORDER_TITLE", order.get("orderTitle"));
			XmlUtils.saveToXml(mContext, "ORDER_PRICE", order.get("orderPrice"));
			XmlUtils.saveToXml(mContext, "ORDER_IMG", order.get("orderImg"));
			XmlUtils.saveToXml(mContext, "ORDER_TIME", order.get("orderTime"));
		}
	}
	// -----当前用户聊天消息----------------

	/**
	 * 【重要】 添加消息到队列，在ACTIVITY或FRAGMENT中使用时记得在其生命周期中配置对应的方法
	 */
	public void addMessageListener(MessageListener vListener) {
		// Registrations live in the ListenerManager singleton, so they are shared by every BaseApi
		// and must be removed when the Activity or Fragment goes away.
		ListenerManager.getInstance().addMessageListener(vListener);
	}

	/**
	 * 【重要】 移除消息队列，在ACTIVITY或FRAGMENT中使用时记得在其生命周期中配置对应的方法
	 */
	public void removeMessageListener(MessageListener vListener) {
		ListenerManager.getInstance().removeMessageListener(vListener);
	}

	// ---消息被阅读时状态 已读------------------------------------------------------

	/**
	 * 【重要】 添加消息队列，在ACTIVITY或FRAGMENT中使用时记得在其生命周期中配置对应的方法
	 */
	public void addListenerMsgUpdate(ListenerManager.ListenerMsgUpdate vListener) {
		ListenerManager.getInstance().addListenerMsgUpdate(vListener);
	}

	/**
	 * 【重要】 消息队列，在ACTIVITY或FRAGMENT中使用时记得在其生命周期中配置对应的方法
	 */
	public void removeListenerMsgUpdate(ListenerManager.ListenerMsgUpdate vListener) {
		ListenerManager.getInstance().removeListenerMsgUpdate(vListener);
	}

	// ---监听网络状态------------------------------------------------------

	/**
	 * 【重要】 添加监听队列，在ACTIVITY或FRAGMENT中使用时记得在其生命周期中配置对应的方法
	 */
	public void addListenerNetworkStatus(ListenerManager.ListenerNetworkStatus vListener) {
		ListenerManager.getInstance().addListenerNetworkStatus(vListener);
	}

	/**
	 * 【重要】 移除监听队列，在ACTIVITY或FRAGMENT中使用时记得在其生命周期中配置对应的方法
	 */
	public void removeListenerNetworkStatus(ListenerManager.ListenerNetworkStatus vListener) {
		ListenerManager.getInstance().removeListenerNetworkStatus(vListener);
	}

	// =========== 获取本地经纬度接口 ===================

	/*
	 * 本地经纬度获取程序接口
	 */
	LocalListener mLocalListener;

	/**
	 * 设置一个本地的经纬度接口，程序员要实现这个接口 用于获取当前经纬度的接口
	 * 
	 * @param vLocalListener
	 */
	public void setListenerLocal(LocalListener vLocalListener) {
		// A single slot; each call replaces the previous listener, and null clears it.
		mLocalListener = vLocalListener;
	}

	/**
	 * 获取定义的本地经纬度接口
	 * 
	 * @return
	 */
	public LocalListener getListenerLocal() {
		return mLocalListener;
	}

	// -------------------------接收消息-聊天窗口小点点------------------------------------------------------

	// ------当前非用户聊天消息（收消息界面的小点点）-------
	public interface IDot2DotNewMessageListener {
	}

	/**
	 * An unsynchronised ArrayList. Adding the same listener twice keeps two entries, and remove
	 * drops only the first equal one.
	 */
	private List<IDot2DotNewMessageListener> mDot2DotNewMessageListenerList = new ArrayList<BaseApi.IDot2DotNewMessageListener>();

	/**
	 * 加入监听新消息队列
	 * 
	 * @param dot2DotNewMessage
	 */
	public void addDot2DotNewMessageListener(IDot2DotNewMessageListener dot2DotNewMessage) {
		if (mDot2DotNewMessageListenerList != null) {
			mDot2DotNewMessageListenerList.add(dot2DotNewMessage);
		}
	}

	/**
	 * 移队监听新消息队列
	 * 
	 * @param dot2DotNewMessage
	 */
	public void removeDot2DotNewMessageListener(IDot2DotNewMessageListener dot2DotNewMessage) {
		if (mDot2DotNewMessageListenerList != null) {
			mDot2DotNewMessageListenerList.remove(dot2DotNewMessage);
		}
	}

	/**
	 * 获取监听新消息队列
	 * 
	 * @return
	 */
	public List<IDot2DotNewMessageListener> getDot2DotNewMessageListenerList() {
		// Returns the live list, not a copy, so changes by the caller alter the registrations.
		return mDot2DotNewMessageListenerList;
	}

	// -------------------------------------------------------------------------

	/**
	 * 【扩展接口】 【可选】 这里是标签：订单标签的接口
	 */
	public interface IOrderClickListener {
		public void onClick(String productId, String productName, String price, String type);
	}

	private IOrderClickListener mOrderClickListener;

	/**
	 * 标签：订单标签的接口
	 * 
	 * @param orderClickListener
	 */
	public void setOrderClickListener(IOrderClickListener orderClickListener) {
		// A single slot; the last listener set wins.
		mOrderClickListener = orderClickListener;
	}

	/**
	 * 获取标签：订单标签的接口
	 * 
	 * @return
	 */
	public IOrderClickListener getOrderClickListener() {
		return mOrderClickListener;
	}

	// ================= 在其它设备上登入 =================
	/**
	 * 当前账号已经在其它设备上登入了，把当前用户踢掉!
	 * 
	 * @param loginOnOtherDeviceListener
	 */
	public void setLoginOnOtherDeviceListener(ILoginOnOtherDeviceListener loginOnOtherDeviceListener) {
		// A single slot, read back through getLoginOnOtherDeviceListener by the code that handles
		// the kick-off.
		mLoginOnOtherDeviceListener = loginOnOtherDeviceListener;
	}

	/**
	 * 警告【扩展接口】 【可选】 当前账号在其它设备上登入了,把当前账号踢掉,不能收和发消息
	 */
	public interface ILoginOnOtherDeviceListener {
		void onLoginOnOtherError(Exception e, String message);
	}

	private ILoginOnOtherDeviceListener mLoginOnOtherDeviceListener;

	public ILoginOnOtherDeviceListener getLoginOnOtherDeviceListener() {
		return mLoginOnOtherDeviceListener;
	}

	// =================工具=================

	/**
	 * 判断是否已初始化APPKEY（COMID），可在任何地方调用
	 * 
	 * @return
	 */
	public boolean hasInit() {
		// Gate for most API calls. It becomes true once initComId stores a non-empty key.
		return !StringUtils.isEmpty(Const.comId);
	}

	/**
	 * 提示Toast
	 * 
	 * @param msg
	 */
	public void showMsg(final String msg) {
		// Without a Context the message is dropped quietly.
		if (mContext == null)
			return;

		ToastUtils.showInThread(mContext, msg);

	}

	/**
	 * Toast
	 * 
	 * @param context
	 * @param msg
	 */
	public static void showToast(final Context context, final String msg) {
		ToastUtils.showInThread(context, msg);
	}

	/**
	 * 根据string.xml中的ID，获取对应的Msg<br>
	 * 涉及到APK中的变量或多语言的动态变化
	 * 
	 * @param resId
	 * @return
	 */
	public static String getMsg(Context context, String resId) {
		// Without a Context the resource name itself is returned as the text.
		if (context == null)
			return resId;

		// Looks up the string id by its resource name through ResUtils, then reads the text for
		// the current locale.
		int id = ResUtils.getStringId(context, resId);
		return context.getResources().getString(id);
	}

	/**
	 * Static, so one dialog is shared by all BaseApi objects and outlives the Activity that
	 * created it.
	 */
	private static RoundProgressDialog mRoundProgressDialog;
	/**
	 * 显示加载中
	 * @param msg 自定义内容
	 */
	public void showLoading(String msg){
		// Showing a window on a finishing Activity is skipped, so nothing is shown.
		if (mContext instanceof Activity) {
			Activity act = (Activity) mContext;
			if (act.isFinishing()) {
				Lg.info("Api/hideLoading()>>Activity is finishing!");
				return;
			}
		}

		if (mRoundProgressDialog == null || !mRoundProgressDialog.isShowing()) {
			// A new dialog is created with this context unless one is showing; a dialog the user
			// cancelled may belong to an earlier Activity. A showing one only gets the new message.
			mRoundProgressDialog = RoundProgressDialog.getInstance(mContext, msg, true, null, 0);
		} else {
			mRoundProgressDialog.setMessage(msg);
		}
		// Avoids calling show again on a dialog that is already visible.
		if (!mRoundProgressDialog.isShowing()) {
			mRoundProgressDialog.show();
		}
	}
	/**
	 * 关闭加载中
	 */
	public void hideLoading(){
		// Same finishing-Activity guard as showLoading. In that case the dialog reference is kept.
		if (mContext instanceof Activity) {
			Activity act = (Activity) mContext;
			if (act.isFinishing()) {
				Lg.info("Api/hideLoading()>>Activity is finishing!");
				return;
			}
		}

		// A dialog that exists but is not showing is kept; the next showLoading builds a new one.
		if (mRoundProgressDialog != null && mRoundProgressDialog.isShowing()) {
			mRoundProgressDialog.cancel();
			// Clearing the reference lets the next showLoading build a dialog for the current
			// Context.
			mRoundProgressDialog = null;// 取消后一定要置为空
		}
	}
	// ==========接收消息回调接口==========================================================================

	/**
	 * 消息回调接口
	 */
	public interface MessageListener {
		/**
		 * 成功接收到消息的回调方法
		 * 
		 * @param fromUser
		 *            消息发送者，例如：user01.chat.example
		 * @param msgId
		 *            消息的ID，系统自动生成
		 * @param msgBody
		 *            消息体，即具体内容
		 * @param subject
		 *            消息主题，如果没有，可为空
		 * @param time
		 *            消息发出的时间
		 */
		public void onSingleChatMsg(String fromUser, String msgId, String msgBody, String subject, String sessionId, String time);

		/**
		 * 群聊的消息的回调方法
		 * 
		 * @param fromUser
		 * @param msgId
		 * @param msgBody
		 * @param subject
		 * @param time
		 */
		public void onGroupChatMsg(String fromUser, String msgId, String msgBody, String subject, String sessionId, String time);

		public void onOtherMsg(String fromUser, String msgId, String msgBody, String subject, String sessionId, String time);// 其它消息

		/**
		 * @param errorCode
		 *            错误码
		 * @param errorMsg
		 *            错误信息
		 */
		public void onFailed(String errorCode, String errorMsg);
	}

	/**
	 * 消息发送监听
	 * 
	 */
	public interface SendMessageListener {
		public void onBeforeSend(String msgId, String toUser, String msgBody);

		public void onSucess(String msgId, String toUser, String msgBody);

		/**
		 * 发送消息失败的回调方法
		 * 
		 * @param errorCode错误码
		 * @param errorMsg错误信息
		 */
		public void onFailed(String errorCode, String msgId, String toUser, String msgBody);
	}

	/**
	 * Uninitialised calls in this class report errorCode 0.
	 */
	public interface LoginListener {
	    /**
	     * 登录成功
	     */
		public void onSucess();

		/**
		 * 登录失败
		 * @param errorCode
		 * @param errorMsg
		 */
		public void onFailed(int errorCode, String errorMsg);
	}

    /**
     * 注册回调--->监听状态，当注册后设置的扩展信息时提交完成，
     */
	public interface RegisterListener {

		public void onSucess();

		/**
         * 扩展信息，提交失败!
		 * @param errorCode错误码
		 * @param errorMsg错误信息
		 */
		public void onFailed(int errorCode, String errorMsg);
	}

	
	/**
	 * 本地经纬度回调-->监听经纬度状态，当用户自己修改经纬度之后，则会调到这个回调中。前提是用户要设置经纬度回调LocalListener类
	 * 
	 */
	public interface LocalListener {
		public void onExec(LocalListener vLocalListener);

		public void onSucess(double vLatitude, double vLongitude, String vAddr);
	}
}
