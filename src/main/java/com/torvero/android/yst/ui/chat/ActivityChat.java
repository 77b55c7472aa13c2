/*
 * Runs a customer-service chat screen in one of two modes: a robot mode that posts questions to a
 * question-answer service, and an agent mode that exchanges messages with a human agent over XMPP.
 * onCreate first waits for the schedule-mode request, whose static results decide the mode;
 * initCreate then wires the views, loads the first history page into mList for ChatAdapter, and
 * registers one message listener. Outgoing text goes through sendMsg to sendMsgTxt or
 * sendMsgByRobot, and agent sends start an 8-second watchdog that reconnects when no receipt
 * arrives. Incoming messages, receipts, transfer, invite and end-session notices all arrive in
 * that listener. Session start, first reply and end are reported through statistics DAOs keyed by
 * m_chat_id, with end_mode telling how the session ended. Static fields such as mRobotModel,
 * sessionId and the loading dialog are shared by every instance in the process.
 */
package com.torvero.android.yst.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.torvero.android.yst.YoukeApi;
import com.torvero.android.yst.ui.chat.adapter.ChatAdapter;
import com.torvero.android.yst.ui.chat.adapter.ChatAdapter.AdaWrap;
import com.torvero.android.yst.ui.chat.adapter.ChatCorrelationAdapter;
import com.torvero.android.yst.ui.chat.chatcs.AudioSoundChat;
import com.torvero.android.yst.ui.chat.chatcs.CallPhoneDialog;
import com.torvero.android.yst.ui.chat.chatcs.FaceImageUtils;
import com.torvero.android.yst.ui.chat.chatcs.ImagePhotoChat;
import com.torvero.android.yst.ui.chat.chatcs.ImagePhotoUpload;
import com.torvero.android.yst.ui.chat.chatcs.MsgSend;
import com.torvero.android.yst.ui.help_work.ActivityAddWorks;
import com.torvero.android.yst.ui.users.ActivityUserInfo;
import com.torvero.android.yst.ui.utils.GoodsUtils;
import com.torvero.android.yst.ui.utils.NetCheck;
import com.torvero.android.yst.ui.utils.NetCheck.INetCallback;
import com.torvero.yst.api.BaseApi;
import com.torvero.yst.api.BaseApi.LocalListener;
import com.torvero.yst.api.BaseApi.LoginListener;
import com.torvero.yst.api.BaseApi.MessageListener;
import com.torvero.yst.api.BaseApi.SendMessageListener;
import com.torvero.yst.api.Const;
import com.torvero.yst.api.app.RegServer;
import com.torvero.yst.dao.ChatMsgListDao;
import com.torvero.yst.dao.Chat_BindDao;
import com.torvero.yst.dao.Chat_GetOPInfoDao;
import com.torvero.yst.dao.Chat_GetRobotInfoDao;
import com.torvero.yst.dao.Chat_GetScheduleModeDao;
import com.torvero.yst.dao.Chat_KCXPLoginDao;
import com.torvero.yst.dao.Chat_RobotAskDao;
import com.torvero.yst.dao.Chat_RobotCorrelationDao;
import com.torvero.yst.dao.Chat_RobotSessionDao;
import com.torvero.yst.dao.Chat_ServiceDelNumDao;
import com.torvero.yst.dao.Chat_ZPFLoginDao;
import com.torvero.yst.dao.Chat_putStatisticsDao;
import com.torvero.yst.dao.Chat_putStatistics_endsessionDao;
import com.torvero.yst.dao.Chat_putStatistics_firstmsgDao;
import com.torvero.yst.dao.FaqListDao;
import com.torvero.yst.dao.Faq_DtlDao;
import com.torvero.yst.dao.Faq_TitleDao;
import com.torvero.yst.dao.GetPerformanceDao;
import com.torvero.yst.dao.ServiceUsersDao;
import com.torvero.yst.dao.UserInfoDao;
import com.torvero.yst.dao.Yst_BaseDao.IDaoCallback;
import com.torvero.yst.dao.beans.ChatMsgBean;
import com.torvero.yst.dao.beans.FaqDtlBean;
import com.torvero.yst.dao.beans.ServiceUserBean;
import com.torvero.yst.listener.ListenerManager;
import com.torvero.yst.listener.NotiListener;
import com.torvero.yst.utils.DateUtils;
import com.torvero.yst.utils.DialogUtils;
import com.torvero.yst.utils.FileDownloadUtils;
import com.torvero.yst.utils.FileUtils;
import com.torvero.yst.utils.KeyBoaardUtils;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.NetUtils;
import com.torvero.yst.utils.ResUtils;
import com.torvero.yst.utils.RoundProgressDialog;
import com.torvero.yst.utils.StringUtils;
import com.torvero.yst.utils.ToastUtils;
import com.torvero.yst.utils.XmlUtils;
import com.torvero.yst.xmpp.ChatProtocol;
import com.torvero.yst.xmpp.XmppChatListener;
import com.torvero.yst.xmpp.XmppLogin;
import com.torvero.yst.xmpp.XmppSendMsg;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

///---------------------------------------
///消息的展现分为两种信息展现方式
///    1.常规对话
///    2.机器人对话
///---------------------------------------
public class ActivityChat extends Activity implements OnClickListener,OnTouchListener {

	/**
	 * Negative _id values mark rows in mList that are notices, not messages: -1 is added when an
	 * agent is assigned, -2 on transfer, -4 when the server ends the session and -5 on idle
	 * timeout. Real rows get 99999 (received) or the mNewRec counter from 10000 (sent), so these
	 * never collide.
	 */
	public final static int CHAT_CUSTOMER = -1; //新建客服聊天
	public final static int CHAT_TRANSFER = -2; //改变客服聊天
	public final static int CHAT_CUSTOMER_END = -4; //顾客主动结束会话
	public final static int CHAT_SYSTEM_END = -5;//系统提示
	
	/**
	 * Intent extra keys read in onCreate and initCreate; CONST_sendUserId is only a fallback for
	 * when CONST_NO is empty, and the CONST_STATUS value "1" means online.
	 */
	public final static String CONST_sendUserId = "sendUserId";
	public final static String CONST_NO = "no";
	public final static String CONST_NAME = "name";
	public final static String CONST_IMG = "img";
	public final static String CONST_TELL = "tell";
	public final static String CONST_STATUS = "online";
	public final static String CONST_IS_CHATUSERLIST = "1";
	public final static String CONST_TOMD5UID = "touid";
	public static final String CONST_HELLO_TEXT = "helloText";
	
	/**
	 * Recomputed in initCreate as true whenever either MD5 uid is empty; it picks where the hello
	 * text comes from, whether FAQ titles are fetched and the isServiceUsers extra passed to the
	 * profile screen.
	 */
	private boolean mIsServiceUsers=true;//否则都是最近联系人
	
	/**
	 * Split by getFromUID and getToUID at its first "_"; while it holds "" both return "".
	 */
	private String mSubject="";
	
	
	private String QUE_TIPS = "您问的是否是以下问题，点击即可得到对应的答案：";
	
	/**
	 * Sends agent-mode text and reports before-send, success and failure back through the listener
	 * built in sendMsgTxt.
	 */
	private MsgSend msgSend=new MsgSend(this);
	/**
	 * Built near the end of initCreate; onActivityResult forwards picker results to it only once
	 * it is non-null.
	 */
	private ImagePhotoChat mImgPho=null;//聊天界面启用图片
	private AudioSoundChat soundPlay;
	
	/**
	 * Its exec call fills static fields of Chat_GetScheduleModeDao (showFirst, m_o_c_type,
	 * app_endtime and others) that initCreate and the idle timer read.
	 */
	private Chat_GetScheduleModeDao dao_scheduleMode=new Chat_GetScheduleModeDao(this);
	private ChatMsgListDao dao_chat = new ChatMsgListDao(this);
	private ServiceUsersDao dao_servers = new ServiceUsersDao(this);
	private NetCheck netchk = new NetCheck(this,getNetCallback());
	private static List<String> mHelloListCache = new ArrayList<String>();//缓存打招呼列表
	/**
	 * Created with the current epoch seconds as a string, so each activity instance carries its
	 * own robot session key.
	 */
	private Chat_RobotSessionDao mRobotSessionDao=new Chat_RobotSessionDao(this,System.currentTimeMillis()/1000+"");
	// 机器人信息类
	private Chat_GetRobotInfoDao mRobotInfoDao = new Chat_GetRobotInfoDao(this);
	/**
	 * Queried on every text change; its mData fills mCorrelationAdapter and the suggestion list,
	 * and a tapped row is sent as a question.
	 */
	private Chat_RobotCorrelationDao mRobotCorrelationDao = new Chat_RobotCorrelationDao(this);
	private ChatCorrelationAdapter mCorrelationAdapter;
	/**
	 * Reused for hello text and for agent lookups in transfer and invite, which set openfireId
	 * before calling loadData.
	 */
	UserInfoDao mUserInfoDao = new UserInfoDao(this);
	
	/**
	 * yst_ed_msg lives in the agent send bar and yst_ed_msg2 in the robot send bar;
	 * setConvertStatus shows one bar, and click_send and the text watcher read the box matching
	 * mRobotModel.
	 */
	private EditText yst_ed_msg;
	private EditText yst_ed_msg2;
	
	private View yst_layout_send;
	private View yst_layout_imgpho_all;
	private View yst_layout_audio;
	private View yst_layout_foot_emoj;
	
	private View yk_btn_more_audio;
	private View yk_btn_imgbq;
	private ImageView yk_iv_imgbq;
	private View yst_btn_send;
	private View yst_btn_send2;
	private View yst_chatnew_btn_more;
	private View yk_btn_sound;
	
	private View yst_chat_container_login;
	
	private View yst_chat_container_endsession;
	private View yst_chat_container_pfview;
	private View yst_endsession_check;
	
	private TextView yst_comm_title;
	private TextView yst_btn_convert_user;	
	private View yst_view_queue;
    private TextView yst_txt_text;
    private TextView yst_txt_msg;
	
	private View yst_chat_container_pjview;
	private View yst_chat_container_correlation;
	private ListView yst_lv_correlation;
	
	private View yst_page_faq;
	private TextView txt_faq_content_1;
	private TextView txt_faq_content_2;
	private TextView txt_faq_content_3;
	private View line_faq_content_1;
	private View line_faq_content_2;
	private View line_faq_content_3;
	
	private String mToChatUserNo;
	private String mToChatUserName;
	private String mToChatUserImg;
	private String mToChatUserTell;
    private String mToMD5UID;
    private String mFromUID;
    private String mFromMD5UID;

	private String mRobotImg;
	
	/**
	 * Selects which bottom-bar panel setStatus(BarStatus) shows; AUDIO has no branch of its own
	 * and reaches the last two branches of setStatus.
	 */
	private enum BarStatus{
		NET_ERR,
		SEND_STATUS,
		IMG_PHO_STATUS,
		EMOJI,
		AUDIO,
	}
	private BarStatus mStatus;

	/**
	 * True from the first upload progress callback until onAfterSend; while true the back button
	 * and back key do nothing.
	 */
	private boolean mIsUploadFile=false;//有否正在上传文件
	/**
	 * Counts messages sent with success, received from the target and uploaded; above zero,
	 * leaving the chat shows the end-session panel instead of closing at once.
	 */
	private int mMsgCnt=0;//消息数
	
	/**
	 * Only the first invite message is acted on; invite() clears this after its lookup succeeds.
	 */
	private boolean isFirstInvite = true;//是否第一次邀请

	/**
	 * Static, so every instance sees the same value; initCreate, setConvertStatus,
	 * showChatByService and invite all overwrite it.
	 */
	public static boolean mRobotModel = false;//机器人模式标志
	
	/**
	 * Statistics session id from createNewChat; while empty, updateOnFirstMsg and updateOnEnd
	 * return at once and showEndSession reports false.
	 */
	private String m_chat_id;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.getLayoutId(this, "yst_activity_chat_new"));
        
        debug("");
        debug("______________________________________________");
        debug("     "+this.getClass().getSimpleName());
        debug("______________________________________________");
        
        // Initialises the shared API instance when the host app has not done so yet.
        if(!YoukeApi.getInstance(this).hasInit()){
        	YoukeApi.getInstance(this).onAppStart("");
        }
        // initCreate reads the schedule mode, so it is fetched first. The request runs on its own
        // thread (no network on the main thread), and onCreate waits for it.
        Thread scheduleLoad = new Thread(){ public void run(){ try{ dao_scheduleMode.exec(); }catch(Exception e){ Lg.error(e); } } };
        scheduleLoad.start();
        // The join blocks the main thread until the request returns; an interrupt is only logged
        // and setup carries on with whatever the static schedule fields hold.
        try{ scheduleLoad.join(); }catch(InterruptedException e){ Lg.error(e); }

        // Any of these extras may be null; initCreate falls back to CONST_sendUserId and to
        // lookups for a missing name or image.
        mToChatUserNo =  getIntent().getStringExtra(CONST_NO);
		mToChatUserName =  getIntent().getStringExtra(CONST_NAME) ;
		mToChatUserImg =   getIntent().getStringExtra(CONST_IMG) ;
		mToChatUserTell =   getIntent().getStringExtra(CONST_TELL) ;
		mToMD5UID =   getIntent().getStringExtra(CONST_TOMD5UID) ;
		// When either own id is empty, initCreate treats the chat as one with the service agent
		// list.
		mFromMD5UID = Chat_BindDao.getMyMD5UID(this);
		mFromUID = Chat_BindDao.getMyUID(this);
		debug("____my md5:"+mFromUID+",to openfireid:"+mToChatUserNo+","+mToChatUserName+","+mToChatUserImg);
		
		initCreate(true);
	}

	
	/**
	 * Called from onCreate with true and again from showChatByService with false after an agent is
	 * picked, so each step here must tolerate running twice on the same activity, which is why
	 * regListener removes the old listener before adding a new one.
	 */
	private void initCreate(boolean initList) {
		mIsServiceUsers = isEmpty(mToMD5UID) || isEmpty(mFromMD5UID);
		// Mode table: ROBOT and ONLYROBOT start a robot session; CUSTOMER chooses robot only when
		// the intent extra "mode" is also CUSTOMER, and then opens the work-order screen; any
		// other value chooses robot only for type "q" with a target other than "admin". Example:
		// showFirst "", m_o_c_type "q", target "7" gives robot mode.
		if (Chat_GetScheduleModeDao.ROBOT.equals(Chat_GetScheduleModeDao.showFirst)){
			mRobotModel = true;
			debug("1.机器人model");
			mRobotSessionDao.robotStart();
		}else if (Chat_GetScheduleModeDao.showFirst.equals(Chat_GetScheduleModeDao.CUSTOMER)){
			//不显示聊天框,显示工单
			if (Chat_GetScheduleModeDao.CUSTOMER.equals(getIntent().getStringExtra("mode"))){
				mRobotModel = true;
				startActivity(new Intent(this, ActivityAddWorks.class));
			}else{
				mRobotModel = false;
			}
		}else if (Chat_GetScheduleModeDao.ONLYROBOT.equals(Chat_GetScheduleModeDao.showFirst)){
			mRobotModel = true;
			debug("2.机器人model");
			mRobotSessionDao.robotStart();
		}else {
			if ("q".equals(Chat_GetScheduleModeDao.m_o_c_type) 
					&& !"admin".equals(mToChatUserNo)){
				mRobotModel = true;
			}else{
				mRobotModel = false;
			}
			debug("人工model");
		}

		// Falls back to the CONST_sendUserId extra; when that is empty too, only a toast is shown
		// and setup continues with no target.
		if (mToChatUserNo == null || mToChatUserNo.length() == 0) {
	        mToChatUserNo =  getIntent().getStringExtra(CONST_sendUserId);
	        if (mToChatUserNo == null || mToChatUserNo.length() == 0) {
	        	 showMsg("没定义发送用户值:"+CONST_sendUserId);
	        }else{
	        	mToChatUserNo =  getIntent().getStringExtra(CONST_sendUserId);
	        	initSendUserInfo(mToChatUserNo);
	        }
		}

		// Fills a missing name or avatar from the local agent list in service-user mode or from
		// the robot info request in robot mode.
		if (isEmpty(mToChatUserName) || isEmpty(mToChatUserImg)){
        	 initSendUserInfo(mToChatUserNo);
		}
        debug("____"+mToChatUserNo+","+mToChatUserName+","+mToChatUserImg);
        
        
		String isChatUserList = getIntent().getStringExtra(CONST_IS_CHATUSERLIST);
		debug("    mIsServiceUsers="+isChatUserList);
		debug("    md5 from="+mFromMD5UID+", to:mToMD5UID="+mToMD5UID);
        
		// finish() only schedules the close, so the rest of initCreate still runs after this
		// toast.
		if (isNotEmpty(mFromMD5UID) && mFromMD5UID.equals(mToMD5UID)){
			showMsg("不可以和自己聊天！");
			finish();
		}
		
		// Tells the notification code which chat is open, using "robot" for robot mode; onResume
		// sets the target id, onPause sets "isNeedNotify" and onDestroy clears it.
		if (mRobotModel){
			NotiListener.mChatNotiID = "robot";
		}else{
			NotiListener.mChatNotiID = mToChatUserNo;
		}
		
		// Asks the server for the target's current name and photo and refreshes the title and
		// avatar when they changed.
		loadUserNewInfo();
		
		// Any exception from view setup, such as a layout lacking an id, is logged and shown as a
		// toast, and the listener wiring below still runs.
		try{
			initViews();
			initViewPager();
			initOnlineStatus(getIntent().getStringExtra(CONST_STATUS));
			
			setStatus(BarStatus.SEND_STATUS);
			
			// initList is false when showChatByService re-enters. The existing list and adapter are
			// kept so the agent marker already added stays visible.
			if (initList){
				initListView();
			}
			
			// Goods and order details come from stored preferences; each is shown as a local row
			// and then sent as JSON, but only in agent mode, and both steps return early unless
			// XMPP is logged in.
			String goodsTitle = XmlUtils.getFromXml(this, "GOODS_TITLE", "");
			if(!mRobotModel && isNotEmpty(goodsTitle)){//机器人模式不要发送商品信息
				addSendMsg_Goods(1);
				sendGoodsMsgTo();
			}
			String orderTitle = XmlUtils.getFromXml(this, "ORDER_TITLE", "");
			if(!mRobotModel && isNotEmpty(orderTitle)){//机器人模式不要发送订单信息
				addSendMsg_Goods(2);
				sendOrderMsgTo();
			}
			
		}catch(Exception e){
          	Lg.error(e);
          	showMsg("资源文件缺失!"+e);
		}
     
     	setEditListener(yst_ed_msg);
     	setEditListener(yst_ed_msg2);
     	
     	regListener();
     	
     	NotiListener.clearNotification(this);
     	initImageClick(findViewById(getId("include_chat_event1")));
     	mImgPho = new ImagePhotoChat(this,sendMsgForImagePhoto());
     	// A touch on the message list returns the bar to plain text input, hides the suggestion
     	// list, keyboard and FAQ, and returns false so the list still scrolls.
     	if(mListView!=null){
     	  mListView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (mStatus != BarStatus.NET_ERR 
						&& mStatus != BarStatus.SEND_STATUS){
					setStatus(BarStatus.SEND_STATUS);
				}
				yst_chat_container_correlation.setVisibility(View.GONE);
				
				if (isShowKeyBoard()){
					hideKeyBoard();
				}
				
				hideFaq();
				return false;
			}
		});
     	}
     
     	// Clears the unread count for this target and notifies listeners with a count of "0".
     	dao_servers.clearMsgNum(mToChatUserNo);
     	ListenerManager.getInstance().notiChg_MsgChg(mToChatUserNo,getToUID(mSubject),"","0");
     	
     	
     	// 显示机器人模式信息
     	if (mRobotModel){
     		// On success the robot avatar and name are applied, then: ONLYROBOT hides the switch
     		// button and shows the hello text; ONLYCUSTOMER with type "q" disables the robot send
     		// button, relabels the switch button as leave-message and starts queue polling; every
     		// other case shows the switch button and the hello text.
     		mRobotInfoDao.postData(new IDaoCallback() {

				@Override
				public void exec(boolean sucess, Object obj) {
					if (sucess){
						mRobotImg = Chat_GetRobotInfoDao.robotFace;
						mToChatUserName = Chat_GetRobotInfoDao.robotName;
						if (mChatAdapter != null){
							mChatAdapter.setRobotImg(mRobotImg);
						}
						
						if (Chat_GetScheduleModeDao.ONLYROBOT.equals(Chat_GetScheduleModeDao.showFirst)){
							setCustTitle(mToChatUserName);
							yst_btn_convert_user.setVisibility(View.GONE);
							saveMyRecMsg(Chat_GetRobotInfoDao.helloText, Chat_GetRobotInfoDao.relationQuestion, true);
						}else if (Chat_GetScheduleModeDao.ONLYCUSTOMER.equals(Chat_GetScheduleModeDao.showFirst)
						&& "q".equals(Chat_GetScheduleModeDao.m_o_c_type)){
							yst_btn_send2.setClickable(false);
							yst_btn_convert_user.setVisibility(View.VISIBLE);
							yst_btn_convert_user.setText("留言");
							yst_comm_title.setTextSize(14);
							dao_servers.loadData(new IDaoCallback(){
								@Override
								public void exec(boolean sucess, Object obj) {
									if (sucess){
										setCustTitle("排队中，您在队伍中的第" + ServiceUsersDao.m_queue_count + "位");
										try{
											// A TimerTask can be scheduled once only, so a second
											// schedule of the same task throws
											// IllegalStateException, which the empty catch
											// absorbs; the queue refresh then keeps running on the
											// first timer.
											timer = new Timer(true);
											timer.schedule(task, 5000, 5000);
										}catch(Exception e){}
									}else{
										ToastUtils.show(ActivityChat.this, "访问服务器失败，请稍后重试");
									}
								}});
						}else{
							yst_btn_convert_user.setVisibility(View.VISIBLE);
							saveMyRecMsg(Chat_GetRobotInfoDao.helloText, Chat_GetRobotInfoDao.relationQuestion, true);
						}
						gotoBottom();
					}else{
						ToastUtils.show(ActivityChat.this, "请求服务器失败，请稍后重试");
					}
				}
     			
     		});
     	}else if (mIsServiceUsers){
		   //向用户发送hello消息
		    try{
				// Prefers the hello text from the user-info request; otherwise takes the avatar
				// and hello text from the local agent list, and an exception there, such as no
				// matching bean, is only logged.
				if (!TextUtils.isEmpty(mUserInfoDao.helloText)){
				   	mChatAdapter.setUserImg(mUserInfoDao.userPhoto);
				   	saveMyRecMsg(mUserInfoDao.helloText, "", true);//优先使用用户信息请求结果
				}else{
					mChatAdapter.setUserImg(dao_servers.getUserBean(mToChatUserNo).userPhoto);
					saveMyRecMsg(dao_servers.getUserBean(mToChatUserNo).helloText, "", true);//否则用客服列表中的数据
				}
		   }catch(Exception e){
			   Lg.error(e);
		   }
			   
		   // Reports a performance record for the goods id when one is stored; otherwise reports
		   // the order id, but only when an order title is stored.
		   String goodsId = XmlUtils.getFromXml(this, "GOODS_ID", "");
		   if (isNotEmpty(goodsId)){
			   GetPerformanceDao.getIntance(this).postData(goodsId, "goods", null);
		   }else{
			   String orderTitle = XmlUtils.getFromXml(this, "ORDER_TITLE", "");
			   if (isNotEmpty(orderTitle)){
				   GetPerformanceDao.getIntance(this).postData(XmlUtils.getFromXml(this, "ORDER_ID", ""), "order", null);
			   }
		   }
		   
		   createNewChat();//创建新会话统计
	   } 
     	
	   // Hidden bind message naming the current target; onDestroy sends the matching unbind with
	   // an empty user.
	   YoukeApi.getInstance(this).sendHideMsg("onoffline_server",String.format("{\"type\":\"bind\",\"data\":{\"sendToUser\":\"%s\",\"kind\":\"android\"}}",mToChatUserNo));
	   connectListener();
	}

	private void connectListener(){
		
	}
	
	/**
	 * Posts a new statistics session for the current agent; on success stores its id in m_chat_id,
	 * which enables the first-message and end reports, and sends a newChat JSON carrying that id
	 * as sID and the visitor id as vID. Called for the first agent and again after each transfer.
	 */
	private void createNewChat() {
		final Chat_putStatisticsDao vChat_putStatisticsDao = new Chat_putStatisticsDao(this);
		vChat_putStatisticsDao.m_opID=mToChatUserNo;
		vChat_putStatisticsDao.m_op_name=mToChatUserName;
		vChat_putStatisticsDao.postData(new IDaoCallback(){
			
			@Override
			public void exec(boolean sucess, Object obj) {
				if (sucess){
					m_chat_id = vChat_putStatisticsDao.m_id;
					try {
						sendFirstMsg("{\"type\":\"newChat\",\"sID\":\""+vChat_putStatisticsDao.m_id+"\","
								+ "\"vID\":\""+Const.sta_userNo+"\"}");
					} catch (Exception e) {
						Lg.error(e);
					}
				}
			}
			
		});
	}
	/**
	 * Keeps the first-reply statistic to one post per activity instance; nothing in this class
	 * resets it.
	 */
	private boolean hasUpdateFirstMsg = false;
	private void updateOnFirstMsg(){
		// Returning before the flag is set lets a later call still post once createNewChat has
		// stored the id.
		if (isEmpty(m_chat_id)) return ;
		
		if (hasUpdateFirstMsg) return ;
		hasUpdateFirstMsg = true;
		
		Chat_putStatistics_firstmsgDao vChat_putStatistics_firstmsgDao=new Chat_putStatistics_firstmsgDao(this);
		vChat_putStatistics_firstmsgDao.m_id=m_chat_id;
		vChat_putStatistics_firstmsgDao.postData(null);
		
	}
	/**
	 * Ends the agent session: posts the end statistics with end_mode and the rating, releases the
	 * agent's session count, finishes the activity, sends the endSession message and disables
	 * input. evaluate "0" means no rating; "1" to "5" come from the rating panel. Example: tapping
	 * the fourth star gives "4", a thank-you toast and an endSession message carrying evaluate 4.
	 */
	private void updateOnEnd(final String evaluate){
		if (isEmpty(m_chat_id)) return ;
		
		final Chat_putStatistics_endsessionDao vChat_putStatistics_endsessionDao=new Chat_putStatistics_endsessionDao(this);
		vChat_putStatistics_endsessionDao.m_id 			= m_chat_id;
		vChat_putStatistics_endsessionDao.m_end_mode	= ""+end_mode;
		vChat_putStatistics_endsessionDao.m_evaluate	= evaluate;
		vChat_putStatistics_endsessionDao.postData(null);
		
		final Chat_ServiceDelNumDao del=new Chat_ServiceDelNumDao(this);
		del.opID=mToChatUserNo;
		del.postData(null);
		
		// finish() does not return early, so the message send and the input locking below still
		// run.
		this.finish();
		
		if (!evaluate.equals("0")) ToastUtils.show(this, "感谢您的反馈");
		
		sendEndSessionMsg(end_mode, evaluate);
		yst_ed_msg.setFocusable(false);
		yst_ed_msg.setClickable(false);
		yst_btn_send.setClickable(false);
		yk_btn_more_audio.setClickable(false);
		yst_chatnew_btn_more.setClickable(false);
	}
	/**
	 * Only runs when the target MD5 uid is known; the update happens when the current name or
	 * photo is non-null and differs from the server's. Example: name null and photo unchanged
	 * leaves everything as it is.
	 */
	private void loadUserNewInfo(){
		if (isEmpty(mToMD5UID)){
			return ;
		}
		final Context self = this;
		Chat_GetOPInfoDao.getIntance(this).postData(mToMD5UID, new IDaoCallback(){

			@Override
			public void exec(boolean ok, Object obj) {
				if (ok){
					String newUserName = Chat_GetOPInfoDao.getIntance(self).mRet_UserName;
					String newUserPhoto = Chat_GetOPInfoDao.getIntance(self).mRet_UserPhoto;
					if ((mToChatUserName != null && !mToChatUserName.equals(newUserName))
							 || (mToChatUserImg != null && !mToChatUserImg.equals(newUserPhoto))){
						error("用户资料有变化");
						updateUserInfo(newUserName, newUserPhoto);
					}
				
				}
			}
			
		});
	}
	
	/**
	 * Updates the target name and avatar together and redraws the title, so the adapter and title
	 * stay in step.
	 */
	protected void updateUserInfo(String newUserName, String newUserPhoto) {
		mToChatUserName = newUserName;
		mToChatUserImg = newUserPhoto;
		if (mChatAdapter != null){
			mChatAdapter.setUserImg(mToChatUserImg);
		}
		setCustTitle(mToChatUserName);
	}

	/**
	 * Sends the goods card as a first message; sendFirstMsg drops it when XMPP is not logged in.
	 */
	private void sendGoodsMsgTo(){
		try {
			JSONObject json = getGoodsJson();
			if(json != null){
				sendFirstMsg(json.toString());
			}else{
				Lg.error("getGoodsJson is null!");
			}
		} catch (Exception e) {
			Lg.error(e);
		}
		
	}
	
	/**
	 * Produces {"type":"goods","data":{"title":..,"image":..,"price":..}}; on a JSONException a
	 * "status" key holding the exception text is added instead of failing.
	 */
	private JSONObject getGoodsJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("type","goods");
			json.put("data", getGoodsData());
		} catch (JSONException e) {
			Lg.error(e);
			try {
				json.put("status", ""+e);
			} catch (JSONException e1) {
				Lg.error(e1);
			}
		}
		return json;
	}
	
	/**
	 * Values missing from preferences become empty strings, so the keys are always present.
	 */
	private JSONObject getGoodsData() {
		JSONObject json = new JSONObject();
		try {
			String goodsTitle = XmlUtils.getFromXml(this, "GOODS_TITLE", "");
			String goodsPrice = XmlUtils.getFromXml(this, "GOODS_PRICE", "");
			String goodsImg = XmlUtils.getFromXml(this, "GOODS_IMG", "");
			json.put("title", goodsTitle);
			json.put("image", goodsImg);
			json.put("price", goodsPrice);
		} catch (JSONException e) {
			Lg.error(e);
			try {
				json.put("status", ""+e);
			} catch (JSONException e1) {
				Lg.error(e1);
			}
		}
		return json;
	}
	
	private void sendOrderMsgTo(){
		try {
			JSONObject json = getOrderJson();
			if(json != null){
				sendFirstMsg(json.toString());
			}else{
				Lg.error("getGoodsJson is null!");
			}
		} catch (Exception e) {
			Lg.error(e);
		}
		
	}
	
	/**
	 * Same shape as the goods JSON with type "order"; its data also carries orderid and time.
	 */
	private JSONObject getOrderJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("type","order");
			json.put("data", getOrderData());
		} catch (JSONException e) {
			Lg.error(e);
			try {
				json.put("status", ""+e);
			} catch (JSONException e1) {
				Lg.error(e1);
			}
		}
		return json;
	}
	
	private JSONObject getOrderData() {
		JSONObject json = new JSONObject();
		try {
			String vTitle 	= XmlUtils.getFromXml(this, "ORDER_TITLE", "");
			String vPrice 	= XmlUtils.getFromXml(this, "ORDER_PRICE", "");
			String vImg 	= XmlUtils.getFromXml(this, "ORDER_IMG", "");
			String vId		= XmlUtils.getFromXml(this, "ORDER_ID", "");
			String vTime	= XmlUtils.getFromXml(this, "ORDER_TIME", "");
			json.put("title", vTitle);
			json.put("image", vImg);
			json.put("price", vPrice);
			json.put("orderid", vId);
			json.put("time", vTime);
		} catch (JSONException e) {
			Lg.error(e);
			try {
				json.put("status", ""+e);
			} catch (JSONException e1) {
				Lg.error(e1);
			}
		}
		return json;
	}
	
	/**
	 * Re-enables the switch button, which is disabled while switching to an agent or opening the
	 * leave-message screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		NotiListener.mChatNotiID = mToChatUserNo;
		
		YoukeApi.getInstance(this).onResume();
		
		yst_btn_convert_user.setClickable(true);
	}

	/**
	 * Stops any audio the adapter is playing; an exception there, such as a null adapter, is
	 * ignored so the pause still completes.
	 */
	@Override
	public void onPause() {
		YoukeApi.getInstance(this).onPause();
		NotiListener.mChatNotiID = "isNeedNotify";
		
		try{
			mChatAdapter.destoryAudio();
		}catch(Exception e){
		}
		super.onPause();
	}
	
	/**
	 * Static and set once when the class loads, so every chat in the process sends the same
	 * session id with each XMPP message.
	 */
	public static String sessionId = System.currentTimeMillis()+"";

	/**
	 * Drops the message silently when XMPP is not logged in; otherwise sends it to the current
	 * target with the current milliseconds as its id, through a new chat listener each call.
	 */
	public void sendFirstMsg(String msg) throws Exception{
		
		if(!XmppLogin.getInstance(this).hasLogin()){
			return ;
		}
		
		XmppChatListener chat = new XmppChatListener(this,mToChatUserNo,null);
		
		chat.sendMsg(msg, ""+System.currentTimeMillis(),mSubject,sessionId);
	
	}
	
	/**
	 * In service-user mode the name, avatar and phone come from the local agent list and the title
	 * is updated; in robot mode the robot info request supplies avatar and name whether or not it
	 * succeeded.
	 */
	private void initSendUserInfo(final String sendUserId) {
		if (mIsServiceUsers){
			ServiceUserBean  bean = dao_servers.getUserBean(sendUserId);
			if (bean!=null){
				mToChatUserName = bean.name;
				mToChatUserImg = bean.userPhoto;
				mToChatUserTell = bean.tell;
				if (mChatAdapter != null){
					mChatAdapter.setUserImg(mToChatUserImg);
				}
				setCustTitle(mToChatUserName);
			}
		}
		else if (mRobotModel){
			mRobotInfoDao.postData(new IDaoCallback() {

				@Override
				public void exec(boolean sucess, Object obj) {
					mRobotImg = Chat_GetRobotInfoDao.robotFace;
					mToChatUserName = Chat_GetRobotInfoDao.robotName;
					if (mChatAdapter != null){
						mChatAdapter.setRobotImg(mRobotImg);
					}
				}
     			
     		});
		}
	}

	
    @Override
	public void onDestroy() {
		// Teardown order: stop both timers, log the robot session end, release data and bitmaps,
		// clear unread counts and notification state, remove the message listener, then send
		// unbind and log out.
		super.onDestroy();
		
		// The queue timer and task may already be null after an invite cleared them; the catch
		// covers that.
		try {
			timer.cancel();
			task.cancel();
			timer = null;
			task = null;
		} catch (Exception e) {}
		// The idle timer would otherwise end this closed chat later, or is already gone.
		try {
			lastTimer.cancel();
		} catch (Exception e) {}
		if (mRobotModel) {
			mRobotModel = true;
			debug("2.机器人model");
			// Logs "结束会话" to the robot session with flag "2" so the server sees the robot session
			// closed.
			mRobotSessionDao.robotSaveMsg("结束会话", Const.sta_userNo, "robot", "2");
		}
		
		dao_chat.delete();
		dao_servers.delete();
		
		mChatAdapter.freeeBmp();
		Lg.error("--onDestroy--"+this.getClass().getSimpleName());
		
		dao_servers.clearMsgNum(mToChatUserNo);
		ListenerManager.getInstance().notiChg_MsgChg(mToChatUserNo,getToUID(mSubject),"","0");
		
		mToChatUserNo = "";
		
		NotiListener.mChatNotiID = null;

		// Removing the listener stops callbacks from reaching this destroyed activity.
		YoukeApi.getInstance(this).removeMessageListener(mMessageListener);
		
		YoukeApi.getInstance(this).sendHideMsg("onoffline_server","{\"type\":\"unbind\",\"data\":{\"sendToUser\":\"\",\"kind\":\"android\"}}");
		YoukeApi.getInstance(this).loginOut();
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			debug("横屏模式");	
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			debug("竖屏模式");
		}
	}

	/**
	 * Also resets the title to the target name; the status text and background are chosen, yet the
	 * label is hidden in both branches.
	 */
	private void initOnlineStatus(String online) {

		debug(">>>>设置在线状态:"+online);
		setCustTitle(mToChatUserName);
		TextView yst_chat_status= (TextView) findViewById( getId( "yst_chat_status"));
		if ( mRobotModel){
			yst_chat_status.setVisibility(View.GONE);
		}
		else {
			if ("1".equals(online)){
				yst_chat_status.setText("在线");
				yst_chat_status.setBackgroundResource(ResUtils.getDrawableId(this, "yst_online_bg_on"));
			}else{
				yst_chat_status.setText("离线");
				yst_chat_status.setBackgroundResource(ResUtils.getDrawableId(this, "yst_online_bg_off"));
			}
			yst_chat_status.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Walks the emoji page: the delete keys and every ImageView get this activity as click
	 * listener, a LinearLayout with a tag does too, and an untagged LinearLayout is searched
	 * recursively. Tags carry the emoji names that onClick turns into text; other view types are
	 * left alone.
	 */
	private void initImageClick(View v){
		
		if (v == null) return ;
		
		if (v.getId() == getId("yst_keyboard_del_01") 
				|| v.getId() == getId("yst_keyboard_del_02")
				|| v.getId() == getId("yst_keyboard_del_03") 
				|| v.getId() == getId("yst_keyboard_del_04")
				){
			v.setOnClickListener(this);
		}else if (v instanceof ImageView){
			v.setOnClickListener(this);
		}else if (v instanceof LinearLayout){
			if (null != v && null != v.getTag()){
				v.setOnClickListener(this);
			}
			else{
				LinearLayout layout = (LinearLayout)v;
				for (int i=0; i < layout.getChildCount(); i++){
					 initImageClick(layout.getChildAt(i));
				}
			}
		}
	}
	
	public boolean isRunInBackGround() {
		return "1".equals(XmlUtils.getFromXml(this, "xmpp_run_inbackground", "0"));
	}
	
	/**
	 * When delete is pressed while exactly one character remains, an empty typing state is sent so
	 * the agent sees typing stop; it returns false so the edit box still deletes the character.
	 */
	OnKeyListener onKeyListener=new OnKeyListener(){

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if( keyCode==KeyEvent.KEYCODE_DEL
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& yst_ed_msg.getText().toString().length()==1)
			{
				try {
					sendTempTxt("");
				} catch (Exception e) {
					Lg.error("onkeydel:"+e.toString());
				}
			}
			return false;
		}
		
	};
	
	/**
	 * Keeps the dot radio group and the emoji pager in step both ways; getPagerViews supplies one
	 * page.
	 */
	private void initViewPager() {
		radioGroup = (RadioGroup)findViewById(getId("radiogroup_emoji_circle"));
		if (radioGroup == null) {error("radioGroup is not design!");return;}
		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// mLastIndex starts at -1, so the first check always repaints the dots through
				// setStatus(int).
				int index = 1;
				if(checkedId == getId("tab_bar_lab1")
					){
					index = 1;
					viewPager.setCurrentItem(index-1);
				}else if(checkedId == getId("tab_bar_lab2")              
					){
					index = 2;
					viewPager.setCurrentItem(index-1);
				}else if(checkedId == getId("tab_bar_lab3")     
						){
						index = 3;
						viewPager.setCurrentItem(index-1);
				}else if(checkedId == getId("tab_bar_lab4")     
						){
						index = 4;
						viewPager.setCurrentItem(index-1);
				}
				
				if (index != mLastIndex){
					setStatus(index);
					mLastIndex = index;
				}
			}
		});
		viewPager = (ViewPager)findViewById(ResUtils.getId(this, "yst_viewpager"));
		if (viewPager == null) {error("viewPager is not design!");return;}
		viewPager.setAdapter(new ActPagerAdapter(getPagerViews()));
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int index) {
				
				// en only decides whether a log line is printed.
				boolean en = index !=2 ? true : false;
				if (!en){
					System.out.println("user control it cannot moving!");
				}
				
				if (index == 0){
					radioGroup.check( getId("tab_bar_lab1"));
				}else if (index == 1){
					radioGroup.check( getId("tab_bar_lab2"));
				}else if (index == 2){
					radioGroup.check( getId("tab_bar_lab3"));
				}else if (index == 3){
					radioGroup.check( getId("tab_bar_lab4"));
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Checking the first tab fires the listener above, which selects page 0 and paints the
		// first dot.
		radioGroup.check( ResUtils.getId(this, "tab_bar_lab1"));
	}
	
	/**
	 * Paints the page-indicator dots, unrelated to setStatus(BarStatus): all four are set gray,
	 * then the one for index 1 to 4 gets the selected drawable.
	 */
	protected void setStatus(int index) {
		debug("index="+index);
		RadioButton rb1 = (RadioButton)findViewById(getId("tab_bar_lab1"));
		RadioButton rb2 = (RadioButton)findViewById(getId("tab_bar_lab2"));
		RadioButton rb3 = (RadioButton)findViewById(getId("tab_bar_lab3"));
		RadioButton rb4 = (RadioButton)findViewById(getId("tab_bar_lab4"));
		rb1.setBackgroundResource(ResUtils.getDrawableId(this, "yst_dot_gray2"));
		rb2.setBackgroundResource(ResUtils.getDrawableId(this, "yst_dot_gray2"));
		rb3.setBackgroundResource(ResUtils.getDrawableId(this, "yst_dot_gray2"));
		rb4.setBackgroundResource(ResUtils.getDrawableId(this, "yst_dot_gray2"));
		if (index == 1){
			rb1.setBackgroundResource(ResUtils.getDrawableId(this, "yst_dot_gray1"));
		}else if (index == 2){
			rb2.setBackgroundResource(ResUtils.getDrawableId(this, "yst_dot_gray1"));
		}else if (index == 3){
			rb3.setBackgroundResource(ResUtils.getDrawableId(this, "yst_dot_gray1"));
		}else if (index == 4){
			rb4.setBackgroundResource(ResUtils.getDrawableId(this, "yst_dot_gray1"));
		}
	}
	
	private RadioGroup radioGroup;
	private ViewPager viewPager;
	private int mLastIndex = -1;
	
	/**
	 * Grows with each showChatByService load and each invite; nothing in this class clears it.
	 */
	private List<ServiceUserBean> chatUserList = new ArrayList<ServiceUserBean>();
    /**
     * 随机分配一个在线客服开始聊天
     */
	public void showChatByService(final Context context ,final GoodsUtils.ChatActivityListener listener){
        ServiceUsersDao dao_servers = new ServiceUsersDao(context);
        dao_servers.loadData(new IDaoCallback(){
            @Override
            public void exec(boolean sucess, Object obj) {
                    if (sucess){
                    	chatUserList.addAll( dao_servers.getData(0));
                        if (chatUserList.size() == 0){
                            ToastUtils.show(context, context.getResources().getString(ResUtils.getStringId(context, "yst_noonlineusers")));
                            context.startActivity(new Intent(context, ActivityAddWorks.class));//在线客服人员为空，跳转至填写工单界面
                        }
                        else if(!existsOnlineUsers(chatUserList)) {
                        	context.startActivity(new Intent(context, ActivityAddWorks.class));
                        }
                        else{
                        	showLoading(context, "",1);
                          List<ServiceUserBean> onlineUsers = new ArrayList<ServiceUserBean>();
                          for (int i=0 ; i < chatUserList.size(); i++ ){
	                          if("1".equals(chatUserList.get(i).online)){
	                        	  onlineUsers.add(chatUserList.get(i));
	                          }
                          }//随机分配具体在线的客服来开始聊天
                          
                          new Handler().postDelayed(new Runnable(){

                                @Override
                                public void run() {
                                  hideLoading();
                                  
                                  Random random=new Random();
                                  int index=0;
                                  // nextInt(n) yields 0 to n-1; with one online agent index stays
                                  // 0. Example: three online agents give index 0, 1 or 2.
                                  if( onlineUsers.size()>1){
                                	  index=random.nextInt(onlineUsers.size());
                                  }
                                  mToChatUserNo = onlineUsers.get(index).openfireId;
                                  mToChatUserName=onlineUsers.get(index).name ;
                                  mToChatUserImg = onlineUsers.get(index).userPhoto;
                                  mToChatUserTell = onlineUsers.get(index).tell;
                                  
                                  ChatMsgBean serviceMsg = new ChatMsgBean() ;//系统提示
                                  serviceMsg._id = CHAT_CUSTOMER;
                                  serviceMsg.recUser = mToChatUserName;
                                  mList.add(serviceMsg);
                                  
                                  mRobotModel = false;
                                  initCreate(false);
                                  yst_btn_convert_user.setClickable(true);
                                }
                            },2000);
                        }
                    }else {
                        // 服务器返回失败，跳转到填写工单
                        context.startActivity(new Intent(context, ActivityAddWorks.class));
                    }
                }});
    }
	
	/**
	 * Static and shared, so one loading dialog exists at a time; hideLoading nulls it so the next
	 * showLoading builds a new one for its context.
	 */
	private static RoundProgressDialog mRoundProgressDialog;
	
	//判断当前服务器是否存在在线客服;
	protected static boolean existsOnlineUsers(List<ServiceUserBean> list) {
		boolean res = false;
		for(ServiceUserBean bean:list){
			if("1".equals(bean.online)){
				res = true;
				break;
			}
		}
		
		return res;
	}
	public static void showLoading(final Context context, String details,int showTimeOut) {
        if (mRoundProgressDialog == null) {
        	mRoundProgressDialog      = RoundProgressDialog.getInstance(context,details,false,null, showTimeOut);
        } else {
        	mRoundProgressDialog.  setMessage(details);
        }
        if (!mRoundProgressDialog.isShowing()) {
        	mRoundProgressDialog.show();
        }
	}
	public static void hideLoading() {
		 if (mRoundProgressDialog != null && mRoundProgressDialog.isShowing()) {
			 mRoundProgressDialog.cancel();
			 mRoundProgressDialog = null;
        }
    }
	/**
	 * 排队人数定时刷新
	 */
	private Timer timer=new Timer(true);
	private TimerTask task=new TimerTask(){
		@Override
		public void run() {
			Message msg=new Message();
			msg.what=1;
			handler.sendMessage(msg);
		}
		
	};
	/**
	 * Built while the activity is constructed on the main thread, so messages from the timer
	 * thread are handled on the UI thread; it reloads the queue only while mRobotModel is still
	 * true.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			  if(msg.what==1 && mRobotModel){
				  dao_servers.loadData(new IDaoCallback() {
					
					@Override
					public void exec(boolean sucess, Object obj) {
						if (sucess){
							yst_btn_convert_user.setText("留言");
							yst_comm_title.setTextSize(14);
							setCustTitle("排队中，您在队伍中的第" + ServiceUsersDao.m_queue_count +"位");
						}
					}
				});
			  }
			
		}
	};
	
	/**
	 * 客服会话超时判断
	 */
	private Timer lastTimer=new Timer(true);
	private TimerTask lastTask=new TimerTask(){
		@Override
		public void run() {
			Message msg=new Message();
			msg.what=1;
			lastHandler.sendMessage(msg);
		}
	};
	private Handler lastHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Compares whole idle minutes with app_endtime. Example with app_endtime 5: at 4
			// minutes (4 >= 4 and 4 < 5) the warning row is shown; at 5 minutes the session ends.
			// With 60-second ticks each one-minute window is normally hit once.
			if (msg.what == 1 && !mRobotModel){
				if (getLastTime() >= Chat_GetScheduleModeDao.app_endtime - 1 
						&& getLastTime() < Chat_GetScheduleModeDao.app_endtime){
					Lg.error("4分钟");
					saveMyRecMsg("【系统】很久没有收到您的消息啦，我们将在一分钟后结束会话哦", "", false);
				}else if (getLastTime() >= Chat_GetScheduleModeDao.app_endtime 
						&& getLastTime() < Chat_GetScheduleModeDao.app_endtime + 1){
					try{
						Lg.error("5分钟");
						lastTimer.cancel();
						lastTask.cancel();
						lastTimer = null;
						lastTask = null;
					}catch(Exception e){}
					
					ChatMsgBean endBean = new ChatMsgBean();
					endBean._id = CHAT_SYSTEM_END;
					// Adds the timeout notice only when the last row is not already one.
					if (mList.get(mList.size()-1)._id != CHAT_SYSTEM_END){
						mList.add(endBean);
					}
					mChatAdapter.notifyDataSetChanged();
					
					// end_mode 3 marks an idle timeout; the end button checks it so the end report
					// is not posted again.
					end_mode = 3;
					sendEndSessionMsg(end_mode,"0");
					
					Chat_putStatistics_endsessionDao vChat_putStatistics_endsessionDao=new Chat_putStatistics_endsessionDao(ActivityChat.this);
					vChat_putStatistics_endsessionDao.m_id 			= m_chat_id;
					vChat_putStatistics_endsessionDao.m_end_mode	= ""+end_mode;
					// The statistics carry evaluate "3" while the endSession message omits any
					// rating.
					vChat_putStatistics_endsessionDao.m_evaluate	= "3";
					vChat_putStatistics_endsessionDao.postData(null);
					
					yst_ed_msg.setFocusable(false);
					yst_ed_msg.setClickable(false);
					yst_btn_send.setClickable(false);
					yst_ed_msg.setHint("会话已结束");
					yk_btn_sound.setClickable(false);
					yk_btn_more_audio.setClickable(false);
					yst_chatnew_btn_more.setClickable(false);
					yk_btn_imgbq.setClickable(false);
					
					setStatus(BarStatus.SEND_STATUS);
				}
			}
		}
	};
	/**
	 * Set when a "[已收到]" receipt arrives; while it is 0, getLastTime returns 0.
	 */
	private long lastMsgTime;
	
	/**
	 * 发送结束会话消息
	 */
	private void sendEndSessionMsg(int end_mode,String evaluate) {
		if (!evaluate.equals("0")){
			sendMsgTxt(System.currentTimeMillis()+"", "{\"type\":\"endSession\",\"fromWhere\":\"appa\",\"end_mode\":\""
					+ end_mode + "\",\"evaluate\":\""+evaluate+"\"}", false);
		}else{
			sendMsgTxt(System.currentTimeMillis()+"", "{\"type\":\"endSession\",\"fromWhere\":\"appa\",\"end_mode\":\""
					+ end_mode + "\"}", false);
			Lg.error("endsession:{\"type\":\"endSession\",\"fromWhere\":\"appa\",\"end_mode\":\""
					+ end_mode + "\"}");
		}
	}

	/**
	 * 计算最近一条消息间隔时间
	 * @return 最后一条消息间隔 分钟
	 */
	private long getLastTime() {
		// Integer division gives whole minutes. Example: 299 s idle gives 4.
		if (lastMsgTime != 0){
			return  (System.currentTimeMillis()-lastMsgTime)/1000/60;
		}
		return 0;
	}
	
	private int check_time=60;
	
	/**
	 * 点击事件的处理操作
	 */
	@Override
	public void onClick(View v) {
		
		if ( v.getId() == getId("txt_faq_content_1")
				|| v.getId() == getId("txt_faq_content_2")
				|| v.getId() == getId("txt_faq_content_3"))
		{
			//快捷问题的点击不处理
			return ;
		}
		else if (v.getId() == getId("yst_txt_msg")){
			// The queue footer link opens the work-order screen when it reads "留言", otherwise the
			// rating panel.
			if ("留言".equals(yst_txt_msg.getText().toString())){
				startActivity(new Intent(this, ActivityAddWorks.class));
			}else{
				showPFView();
			}
		}else if (v.getId() == getId("yst_btn_convert_user")){
			if (!NetUtils.getInstance(this).isNetworkConnected()){
				ToastUtils.show(this, "无网络连接");
				return;
			}
			try{
				// Type "q": the first tap relabels the button as leave-message and starts queue
				// polling, the next tap opens the work-order screen. Other types: "留言" opens that
				// screen; otherwise the robot session is closed with flag "1" and ended with "2",
				// the schedule statics are cleared and an agent is requested.
				if ("q".equals(Chat_GetScheduleModeDao.m_o_c_type)){
					if(yst_btn_convert_user.getText().toString().equals("留言")){
						startActivity(new Intent(this, ActivityAddWorks.class));
					}else{
						yst_btn_convert_user.setText("留言");
						yst_comm_title.setTextSize(14);
						dao_servers.loadData(new IDaoCallback(){
							@Override
							public void exec(boolean sucess, Object obj) {
								if (sucess){
									setCustTitle("排队中，您在队伍中的第" + ServiceUsersDao.m_queue_count + "位");
									try{
										timer = new Timer(true);
										timer.schedule(task, 5000, 5000);
									}catch(Exception e){
									}
								}
							}
						});
					}
				}else{
					if(yst_btn_convert_user.getText().toString().equals("留言")){
						yst_btn_convert_user.setClickable(false);
						startActivity(new Intent(this, ActivityAddWorks.class));
					}else{
						mRobotSessionDao.robotSaveMsg("结束会话", Const.sta_userNo, "robot", "1");
						mRobotSessionDao.robotEnd("2");
						// With showFirst cleared, the next initCreate takes its last branch, which
						// gives agent mode because m_o_c_type is not "q" here.
						Chat_GetScheduleModeDao.m_o_r_first = "-1";
						Chat_GetScheduleModeDao.m_o_r_mode = "-1";
						Chat_GetScheduleModeDao.m_is_login = "-1";
						Chat_GetScheduleModeDao.showFirst = "";
						showChatByService(this, null);
						yst_btn_convert_user.setClickable(false);
					}
				}
			}catch(Exception e){}
		}else if (v.getId() == getId("yst_btn_login")){
			doLogin();
		}
		else if (v.getId() == getId("yst_login_close")){
			hideLogin();
		}
		else if (v.getId() == getId("yst_endsession_check")){
			// Agent mode opens the star rating panel, robot mode the robot evaluation panel.
			if (!mRobotModel){   
				showPFView();
			}else{
				showPJView();
			}
		}else if (v.getId() == getId("yst_endsession_end")){
			if (!mRobotModel){  
				if (end_mode != 3){//会话已超时自动结束时，不需要再调用结束会话接口
					updateOnEnd("0");
				}
			}else{
				mRobotSessionDao.robotEnd("2");
			}
			finish();
		}else if (v.getId() == getId("yst_endsession_return")){
			yst_chat_container_endsession.setVisibility(View.GONE);
		}
		else if (v.getId() == getId("yst_btn_pf_submit")){
			submitPF();
		}
		else if (v.getId() == getId("yst_pf_1")){
			submitPF(1);
		}else if (v.getId() == getId("yst_pf_2")){
			submitPF(2);
		}else if (v.getId() == getId("yst_pf_3")){
			submitPF(3);
		}else if (v.getId() == getId("yst_pf_4")){
			submitPF(4);
		}else if (v.getId() == getId("yst_pf_5")){
			submitPF(5);
		}else if (v.getId() == getId("yst_robot_pj_end")){
			mRobotSessionDao.robotEnd("2");
			finish();
		}else if (v.getId() == getId("yst_robot_pj_cancel")){
			yst_chat_container_pjview.setVisibility(View.GONE);
		}else if (v.getId() == getId("yst_robot_pj_yes")){
			mRobotSessionDao.robotEnd("1");
			finish();
		}else if (v.getId() == getId("yst_robot_pj_no")){
			mRobotSessionDao.robotEnd("0");
			finish();
		}
		else if ( v != null && v.getTag() != null){
			
			debug(v.getTag()+"");
			String stxt = "["+getChiEmoji(v.getTag().toString())+"]";
			yst_ed_msg.append(stxt); 
			
			yst_ed_msg.setText(FaceImageUtils.getImageFromSDCARD(this, yst_ed_msg.getText().toString()));
			int ind = yst_ed_msg.getText().toString().length();
			yst_ed_msg.setSelection(ind);
			
		}else if (v.getId() == getId("yst_btn_back")){
			if (isShowKeyBoard()){
				hideKeyBoard();
			}
			// Back is ignored while an upload is running.
			if (mIsUploadFile) return ;
			
			// Robot mode shows the robot end panel when there is more than one row, otherwise
			// closes. Agent mode closes at once, reporting no rating, when nothing was exchanged
			// or showEndSession returns false; when the panel is shown nothing else happens.
			if (mRobotModel || mMsgCnt<=0 || !showEndSession()){
				if (mRobotModel){
					if(mList.size() > 1){
						showRobotSession();
					}else{
						finish();
					}
				}else{
					updateOnEnd("0");
					finish();
				}
			}
		}else if (v.getId() == getId("yst_btn_setting")){
			showUserInfo();
		}else if (v.getId() == getId("yst_btn_tel")){
			click_call();
		}else if (v.getId() == getId("yst_page_error")){
			netchk.connectAgain();
		}else if (v.getId() == getId("yk_btn_sound")){
			setStatus(BarStatus.AUDIO);
		}else if (v.getId() == getId("yst_btn_send") || v.getId() == getId("yst_btn_send2")){
			// Sending needs a connection; without one only a toast is shown.
			if (!NetUtils.getInstance(this).isNetworkConnected()){
				ToastUtils.show(this, "无网络连接");
				return;
			}
			click_send(v);
		}else if (v.getId() == getId("yst_chatnew_btn_more")){
			// Toggles the media panel: a second tap returns to text input and opens the keyboard.
			if (mStatus == BarStatus.IMG_PHO_STATUS){
				setStatus(BarStatus.SEND_STATUS);
				showKeyBoard();
			}else{
				setStatus(BarStatus.IMG_PHO_STATUS);
			}
		}else if (v.getId() == getId("yk_btn_imgbq")){
			// Toggles the emoji panel and swaps the icon between emoji and keyboard; leaving it
			// refocuses the edit box.
			if (mStatus == BarStatus.EMOJI){
				setStatus(BarStatus.SEND_STATUS);
				showKeyBoard();
				yk_iv_imgbq.setImageResource(ResUtils.getDrawableId(this, "yst_chatnew_iv_imgbq"));
				yst_ed_msg.setFocusable(true);
				yst_ed_msg.setFocusableInTouchMode(true);
				yst_ed_msg.requestFocus();
			}else{
				yk_iv_imgbq.setImageResource(ResUtils.getDrawableId(this, "yst_chatnew_iv_boardkey"));
				setStatus(BarStatus.EMOJI);
			}
		}else if (v.getId() == getId("yst_ed_msg")){
			// A tap on the edit box closes any open panel so only the keyboard and text bar
			// remain.
			if (isShowKeyBoard()){
				setStatus(BarStatus.SEND_STATUS);
			}else{
				if (mStatus == BarStatus.IMG_PHO_STATUS 
						|| mStatus == BarStatus.EMOJI
						|| mStatus == BarStatus.AUDIO){
					setStatus(BarStatus.SEND_STATUS);
				}
			}
		}else if (v.getId() == getId("yst_layout_img")){
			click_sel_img(v);
		}else if (v.getId() == getId("yst_layout_pho")){
			click_take_pho(v);
		}else if (v.getId() == getId("yst_layout_pos")){
			click_send_pos(v);
		}else if (v.getId() == getId("yst_layout_sound")){
			click_video();
		}else if (v.getId() == getId("yk_btn_more_audio")){
			setStatus(BarStatus.IMG_PHO_STATUS);
		}else if (v.getId() == getId("yk_btn_key_audio")){
			setStatus(BarStatus.SEND_STATUS);
			showKeyBoard();
		}else if (v.getId() == getId("yst_keyboard_del")
				|| v.getId() == getId("yst_keyboard_del_01")
				|| v.getId() == getId("yst_keyboard_del_02")
				|| v.getId() == getId("yst_keyboard_del_03")
				|| v.getId() == getId("yst_keyboard_del_04")
				)
		{
			doDeleteInput();
		}
	}
	/**
	 * 把表情tag转换为中文名称
	 */
	public String getChiEmoji(String string){
		String res =string;
		if(string.startsWith("emoji_")){
		int index=0;


		try{
		index = Integer.valueOf(string.substring("emoji_".length()));
		}catch(Exception e){
			Lg.error(e);
		}


		switch(index){
		case 1:	
			return "哈哈";
		case 2:
			return "微笑";	
		case 3:
			return "开心";	
		case 4:
			return "嘻嘻";	
		case 5:
			return "眨眼";	
		case 6:
			return "色";	
		case 7:
			return "飞吻";	
		case 8:
			return "亲亲";	
		case 9:
			return "调皮";	
		case 10:
			return "吐舌";	
		case 11:
			return "尴尬";	
		case 12:
			return "嘿嘿";	
		case 13:
			return "思考";	
		case 14:
			return "害羞";	
		case 15:
			return "生气";	
		case 16:
			return "愁";	
		case 17:
			return "纠结";	
		case 18:
			return "伤心";	
		case 19:
			return "笑哭";	
		case 20:
			return "流泪";	
		case 21:
			return "感冒";	
		case 22:
			return "尴尬汗";	
		case 23:
			return "恶寒";	
		case 24:
			return "汗";	
		case 25:
			return "惊";	
		case 26:
			return "惊呆";	
		case 27:
			return "生气了";	
		case 28:
			return "怒";	
		case 29:
			return "抓狂";	
		case 30:
			return "好吃";	
		case 31:
			return "病了";	
		case 32:
			return "XXD";	
		case 33:
			return "恶魔";	
		case 34:
			return "奸笑";	
		case 35:
			return "宝宝";	
		case 36:
			return "女人";	
		case 37:
			return "天使";	
		case 38:
			return "外星人";	
		case 39:
			return "便便";	
		case 40:
			return "星星";	
		case 41:
			return "睡觉";	
		case 42:
			return "嘴唇";	
		case 43:
			return "强";	
		case 44:
			return "弱";	
		case 45:
			return "OK";	
		case 46:
			return "耶";	
		case 47:
			return "拜托";	
		case 48:
			return "鼓掌";	
		case 49:
			return "肌肉";	
		case 50:
			return "跳舞";	
		case 51:
			return "夫妇";	
		case 52:
			return "女士帽";	
		case 53:
			return "高跟鞋";	
		case 54:
			return "长靴";	
		case 55:
			return "衬衫";	
		case 56:
			return "裙子";	
		case 57:
			return "比基尼";	
		case 58:
			return "手提包";	
		case 59:
			return "丝带";	
		case 60:
			return "雨伞";	
		case 61:
			return "口红";	
		case 62:
			return "心";	
		case 63:
			return "心碎";	
		case 64:
			return "戒指";	
		case 65:
			return "钻石";	
		case 66:
			return "脚印";	
		case 67:
			return "猪";	
		case 68:
			return "章鱼";	
		case 69:
			return "鲸鱼";	
		case 70:
			return "樱花";	
		case 71:
			return "郁金香";	
		case 72:
			return "好运";	
		case 73:
			return "玫瑰";	
		case 74:
			return "向日葵";	
		case 75:
			return "叶子";	
		case 76:
			return "棕榈树";	
		case 77:
			return "月亮";	
		case 78:
			return "太阳";	
		case 79:
			return "云";	
		case 80:
			return "闪电";	
		case 81:
			return "下雨";	
		case 82:
			return "龙卷风";	
		case 83:
			return "南瓜";	
		case 84:
			return "幽灵";	
		case 85:
			return "圣诞老人";	
		case 86:
			return "礼物";	
		case 87:
			return "派对";	
		case 88:
			return "气球";	
		case 89:
			return "相机";	
		case 90:
			return "手机";	
		case 91:
			return "铃铛";	
		case 92:
			return "钥匙";	
		case 93:
			return "灯泡";	
		case 94:
			return "洗澡";	
		case 95:
			return "吃药";	
		case 96:
			return "打针";	
		case 97:
			return "钱";	
		case 98:
			return "书本";	
		case 99:
			return "调色板";	
		case 100:
			return "麦克风";	
		case 101:
			return "音乐";	
		case 102:
			return "麻将";	
		case 103:
			return "足球";	
		case 104:
			return "滑雪";	
		case 105:
			return "游泳";	
		case 106:
			return "咖啡";	
		case 107:
			return "奶瓶";	
		case 108:
			return "干杯";	
		case 109:
			return "刀叉";	
		case 110:
			return "汉堡";	
		case 111:
			return "煎蛋";	
		case 112:
			return "生日";	
		case 113:
			return "巧克力";	
		case 114:
			return "棒棒糖";	
		case 115:
			return "苹果";	
		case 116:
			return "西瓜";	
		case 117:
			return "草莓";	
		case 118:
			return "医院";	
		case 119:
			return "爱情旅馆";	
		case 120:
			return "火箭";	
		case 121:
			return "飞机";	
		case 122:
			return "高铁";	
		case 123:
			return "公共汽车";	
		case 124:
			return "汽车";	
		case 125:
			return "警车";	
		case 126:
			return "救护车";	
		case 127:
			return "自行车";	
		case 128:
			return "婴儿";	
		case 129:
			return "十八禁";	
		case 130:
			return "红叉";	
		case 131:
			return "红圈";	
		case 132:
			return "三点钟";
		case 133:
			return "中国国旗";	
		}
		}
		return res;
	}
	
	/**
	 * Views are resolved by resource name at run time through ResUtils, so layouts only need to
	 * keep the same id names.
	 */
	private int getId(String id){
		return ResUtils.getId(getApplicationContext(), id);
	}
	
	/**
	 * No profile screen in robot mode; in agent mode the current target's id, names, photo and
	 * phone are passed.
	 */
	private void showUserInfo() {
		
		if (mRobotModel) return ;
		
		Intent intent = new Intent(this, ActivityUserInfo.class);
		intent.putExtra("no", mToChatUserNo);
		intent.putExtra("mToMD5UID", mToMD5UID);
		intent.putExtra("name", mToChatUserName);
		intent.putExtra("userPhoto", mToChatUserImg);
		intent.putExtra("tell", mToChatUserTell);
		if (mIsServiceUsers){
			intent.putExtra("isServiceUsers","1");
		}else{
			intent.putExtra("isServiceUsers","0");
		}
		startActivity(intent);
	}
	/**
	 * Opens the profile of a message row's sender, passing only the id, the target MD5 uid and the
	 * service-user flag.
	 */
	private void showUserInfo(ChatMsgBean info) {
		
		if (mRobotModel) return ;
		
		Intent intent = new Intent(this, ActivityUserInfo.class);
		intent.putExtra("no", info.sendUser);
		intent.putExtra("mToMD5UID", mToMD5UID);
		if (mIsServiceUsers){
			intent.putExtra("isServiceUsers","1");
		}else{
			intent.putExtra("isServiceUsers","0");
		}
		startActivity(intent);
	}
	//拨打电话
	private void click_call() {
		// Without a phone number only a toast is shown.
		if (TextUtils.isEmpty(mToChatUserTell)){
			ToastUtils.show(this, "号码不能为空");
			return ;
		}

		startActivity(new Intent(this, CallPhoneDialog.class).putExtra("mobile", mToChatUserTell));
	}
	
	private void doDeleteInput() {
		clearLastInput();
	}
	
	/**
	 * 清除最后一个按键
	 */
	protected void clearLastInput() {
		if (yst_ed_msg.getText().toString().length() == 0) return ;
		
		if (yst_ed_msg.getText().toString().length() == 1){
			yst_ed_msg.setText("");
			return ;
		}
		int index = yst_ed_msg.getSelectionStart();
		if(index < 2){
			yst_ed_msg.setText("");//全删除
			return ;
		}
		Editable editable = yst_ed_msg.getText();
		
		String str = yst_ed_msg.getText().toString().substring(index-2);
		String str_pre = yst_ed_msg.getText().toString().substring(0,index);
		if (isEmoji(str)){
			int start=str_pre.lastIndexOf("[");
			if(start==-1)start=0;
			editable.delete(start, index);
		}else{
			editable.delete(index-1, index);//这行代码能删除一个字符
		}
	}
	
	private boolean isEmoji(String str) {
		return str.endsWith("]");
	}

	private void click_video() {
		mImgPho.takeVideo();
	}

	private void click_sel_img(View v) {
		mImgPho.selectImage();
	}

	private void click_take_pho(View v) {
		mImgPho.takePhoto();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed picker results are ignored.
		if (resultCode!=RESULT_OK) return ;
		
		// Only forwarded once mImgPho exists; an exception from the camera or picker handling
		// becomes a toast asking for a restart.
		if (mImgPho != null){
			try{
				mImgPho.onActivityResult(requestCode,resultCode,data);
			}catch(Exception e){
				Lg.error(e);
				showMsg("哎呀,相机出现异常了,需要重新启动你的手机才行!");
			}
		}
		
	}
	
	private void click_send_pos(View v) {
		
		// Needs a location callback registered on the base API by the host app; without one only a
		// toast is shown.
		if (BaseApi.instance.getListenerLocal() == null){
			showMsg("获取位置失败,请定义好api定位方法[setListenerLocal]。");
			return ;
		}
		dailog.showDailogLoading("正在获取您的位置,请稍后...");
		
		BaseApi.instance.getListenerLocal().onExec(new LocalListener(){

			@Override
			public void onExec(LocalListener listener) {
			}

			@Override
			public void onSucess(double lat, double lng, String addr) {
				dailog.hideDailogLoading();
				debug(addr);
				sendPos(lat+"",lng+"");
			}});
		
	}
	
	protected void sendPos(String lat, String lng) {
		sendMsg(System.currentTimeMillis()+"",String.format("{lat:%s,lng:%s}",lat,lng),true);
	}

	/**
	 * Robot mode reads the second edit box. More than 500 characters shows a toast and sends
	 * nothing; example: 501 characters is refused, 500 goes out. After sending both boxes are
	 * cleared.
	 */
	private void click_send(View v) {
		String msg = yst_ed_msg.getText().toString();
		if (mRobotModel) msg = yst_ed_msg2.getText().toString();
		
		if(	isNotEmpty( msg )){
			if(msg.length()>500){
				ToastUtils.show(this, "字数超过500，请删减后再发");
				return ;
			}
			sendMsg(System.currentTimeMillis()+"", msg,true);
			yst_ed_msg.setText("");
			yst_ed_msg2.setText("");
		}else{
			ToastUtils.show(this, "请输入发送内容");
		}
	}
	
	
	/**
	 * Agent mode needs a target and goes through sendMsgTxt with addItem as given; robot mode
	 * always shows the question as a new row.
	 */
	private void sendMsg(String msgId,String msg,boolean addItem) {
		
		if (!mRobotModel){
			if (isEmpty(mToChatUserNo)){
				showMsg("出现异常错误,发送对象丢失!");
				return ;
			}
			sendMsgTxt(msgId, msg, addItem);
			
		}else{
			sendMsgByRobot(msgId,msg,true);//发消息给机器人
		}
	}
	
	/**
	 * Shared singleton, so its ret_data and relationQuestion hold the latest answer when the
	 * callback runs.
	 */
	final Chat_RobotAskDao mChat_RobotAskDao = Chat_RobotAskDao.getIntance(ActivityChat.this);
	
	/**
	 * Adds the question row, logs it to the robot session, then asks the server. The callback
	 * stores it as sent and clears the row's sending flag whether or not the request succeeded;
	 * only on success is the answer shown with its related questions.
	 */
	private void sendMsgByRobot(final String msgId, final String msg, boolean isShow) {
		
		if (!NetUtils.getInstance(this).isNetworkConnected()){
			ToastUtils.show(this, "无网络连接");
			return ;
		}
		
		if (!mRobotModel) return ;
		
		if (isShow){
			addSendMsg(msgId,mToChatUserNo,msg,1,0,0,1);
		}

		//先把消息入库
		mRobotSessionDao.robotSaveMsg(msg, Const.sta_userNo, "robot", "0");
		//发送消息给服务器
		mChat_RobotAskDao.postData(msg,Const.sta_userNo, new IDaoCallback(){

			@Override
			public void exec(boolean sucess, Object obj) {
				dao_chat.insertSendMsg(Const.sta_userNo, mToChatUserNo,msg, msgId,true,mSubject);
				boolean res= updateBackMsg(msgId);
				if (res){
					mChatAdapter.notifyDataSetChanged();
				}else{
					error("消息id不存在呢:"+msgId);
				}
				
				if (sucess && mRobotModel){
					saveMyRecMsg(mChat_RobotAskDao.ret_data, mChat_RobotAskDao.relationQuestion, true);
				}
			}});
	}
	
	/**
	 * Shows a locally produced incoming message such as a hello text or robot answer; offline or
	 * empty text shows nothing. Ids are "robot_" or "autoRec_" plus the current milliseconds, and
	 * robot answers containing "multiple-list" are logged as "查询结果". addItem false still shows the
	 * row but skips storing it.
	 */
	private void saveMyRecMsg(String msg, String relationQuestion, boolean addItem){
		
		if (!NetUtils.getInstance(this).isNetworkConnected()){
			return ;
		}
		
		if (StringUtils.isEmpty(msg)) return ;
		String msgId ="autoRec_"+System.currentTimeMillis();
		if (mRobotModel){
			msgId = "robot_"+System.currentTimeMillis();
		    if (msg.contains("multiple-list")){
		    	mRobotSessionDao.robotSaveMsg("查询结果", "robot", Const.sta_userNo, "0");
		    }else{
		    	mRobotSessionDao.robotSaveMsg(msg, "robot", Const.sta_userNo, "0");
		    }
		}
		//保存到本地数据库中
		if (addItem){
			dao_chat.insertRecMsg(mToChatUserNo, Const.sta_userNo, msg, msgId, "", "");
		}
		//展示在消息列表上
		addRecMsg(mToChatUserNo, msgId, msg, null, relationQuestion);
		initOnlineStatus("1");
		//清空未读消息数
		dao_servers.clearMsgNum(mToChatUserNo);
		//通知消息数变化
		ListenerManager.getInstance().notiChg_MsgChg(mToChatUserNo,getToUID(mSubject),"","0");
	}

	/**
	 * 发送文本消息
	 */
	private void  sendMsgTxt(final String msgId, final String msg,final boolean addItem) {
		if (!YoukeApi.getInstance(this).isConnect() ){
			Lg.error("isconnect:连接失败");
			//不return 有可能重连接成功。
		}
		
		msgSend.sendMsg(msgId, msg, mToChatUserNo, mSubject, new SendMessageListener(){

			@Override
			public void onSucess(String msgId, String toUser, String msgBody) {
				yst_ed_msg.setText("");
				yst_ed_msg2.setText("");
				
				if (addItem){
					mMsgCnt++;
					
					dao_chat.insertSendMsg(Const.sta_userNo, toUser,msg, msgId,true,
							mSubject);
				}
			}

			@Override
			public void onFailed(String msgId, String toUser, String msgBody,String errMsg) {
				error("发送失败/onFailed>>>"+errMsg);
				if (addItem){
					dao_chat.insertSendMsg(Const.sta_userNo, mToChatUserNo, msg, msgId,false,
							mSubject);
					addSendMsg(msgId,toUser,msgBody,0,0,0,0);
				}
			}

			@Override
			public void onBeforeSend(String msgId, String toUser, String msgBody) {
				if (addItem){
					if (ChatProtocol.isAudioFile(msg)){
						String soundTime = ChatProtocol.getAudioTimes(msg);
						if (soundTime != null && soundTime.length()>0 && !"0".equals(soundTime)){
							addSendMsg(msgId,toUser,msgBody,1,0,Integer.valueOf(soundTime),1);
						}else{
							addSendMsg(msgId,toUser,msgBody,1,0,0,1);
						}
					}else{
						addSendMsg(msgId,toUser,msgBody,1,0,0,1);
					}
					
				}
			}}, sessionId);
		sendAndWaitBack();
	}
	
	/**
	 * Both send buttons lead to the same resend.
	 */
	protected void reSendFileMsg(View view, ChatMsgBean info, int index) {
		if (view.getId() == getId("yst_btn_send")){
			reSendFileMsg(info);
		}else if (view.getId() == getId("yst_btn_send2")){
			reSendFileMsg(info);
		}
	}
	
	/**
	 * Failed images and videos are uploaded again from the local copy, failed audio is uploaded
	 * again with its duration, and everything else is sent again as text.
	 */
	private void reSendFileMsg(ChatMsgBean info) {
		
		String msg = info.message;
		if (ChatProtocol.isImgFile(msg) && 0 == info.sendOK){
			String url = ChatProtocol.getImgFile(msg);
			String fileName = FileUtils.getLocalFileName(this, url);//拿到本地文件全名
			File file = new File(fileName);
			reSendFile(file,info);
		}else if (ChatProtocol.isVideoFile(msg) && 0 == info.sendOK){
			String url = ChatProtocol.getVideoFile(msg);
			String fileName = FileUtils.getLocalFileName(this, url);//拿到本地文件全名
			File file = new File(fileName);
			reSendFile(file,info);
		}
		else if (ChatProtocol.isAudioFile(msg) && 0 == info.sendOK){
			String url = ChatProtocol.getAudioFile(msg);
			String fileName = FileUtils.getLocalFileName(this, url);//拿到本地文件全名
			File file = new File(fileName);
			reSendAudioFile(file,info);
		}
		else{
			reSendFailedMsg(info.msgId, msg, info);
		}
		
	}
	
	/**
	 * Marks the row as sending before the upload starts; the callback keeps the row's id so
	 * progress and result land on this row.
	 */
	private void reSendFile(File file,ChatMsgBean info){
		
		info.isDoing=1;
		info.sendOK=1;
		
		ImagePhotoChat imageChat = new ImagePhotoChat(this,reSendMsgForImagePhoto(info.msgId));
		imageChat.uploadFileToServer(file);
		
    	mChatAdapter.notifyDataSetChanged();
	}
	
	private void reSendAudioFile(File file,ChatMsgBean info){
		info.isDoing=1;
		info.sendOK=1;
		String soundTime = ChatProtocol.getAudioTimes(info.message);
		// An empty duration becomes "1"; a value that fails to parse leaves 1 second.
		if (soundTime == null || soundTime.length()==0) soundTime = "1";
		int seconds = 1;
		try{
			seconds = Integer.valueOf(soundTime);
		}catch(Exception e){
			error(e);
		}
		
		AudioSoundChat audioChat = new AudioSoundChat(this,reSendMsgForAudioSoundCallback(info.msgId));
		audioChat.sendFileToServer(file.getAbsolutePath(),seconds);
		
    	mChatAdapter.notifyDataSetChanged();
	}

	
	/**
	 * Sends with addItem false, so no new row is added and the existing one just shows as sending.
	 */
	protected void reSendFailedMsg(String msgId,String msg,ChatMsgBean info) {
		info.sendOK=1;
		info.isDoing=1;
		sendMsg(msgId, msg, false);
		mChatAdapter.notifyDataSetChanged();
	}
	
	private Handler getHandler(){
		if (mHandler==null){
			mHandler = new Handler();
		}
		return mHandler;
	}
	/**
	 * Watchdog state: mNeedRefresh is set by every send and cleared by updateBackMsg when any
	 * receipt matches; mRefreshMsgCount counts checks still pending.
	 */
	protected boolean mNeedRefresh = false;
	int mRefreshMsgCount = 0;
	final int mMinWaitSecond = 8;
	Handler mHandler;
	/**
	 * Each send posts a check 8 s later that reconnects when no receipt has cleared mNeedRefresh.
	 * Example: two sends 1 s apart with no receipt reconnect at 8 s and at 9 s; a receipt at 5 s
	 * makes both checks only decrement the count.
	 */
	protected void sendAndWaitBack() {
		
		mNeedRefresh = true;
		mRefreshMsgCount++;//超时可尝试多次
		getHandler().postDelayed(new Runnable(){
			@Override
			public void run() {
				if (mNeedRefresh && mRefreshMsgCount > 0){
					Lg.error("___________________重新连接服务器>>>>>");
					reConnetServer();
				}
				mRefreshMsgCount--;
				debug("发送标记 mRefreshMsgCount:"+mRefreshMsgCount);
			}}, mMinWaitSecond * 1000);
		
	}
	/**
	 * Offline: rows sending for over 1 s are marked failed. While a login is in progress nothing
	 * happens. When logged in, the connection is dropped and logged in again; success resends
	 * pending text and failure marks stale rows failed. When neither logged in nor logging in,
	 * nothing happens.
	 */
	protected void reConnetServer() {
		
		if (!NetUtils.getInstance(this).isNetworkConnected()){
			Lg.error("reConnetServer:本地网络错误!");
			try {
				if (updateOverToFailed(1))//超过1秒钟就失败
					mChatAdapter.notifyDataSetChanged();
			} catch (ParseException e) {
				error(e);
			}
			return ;
		}
		
		if (XmppLogin.getInstance(this).isLogining()){
			Lg.info("reConnetServer:正在连接中。。。");
		}else if (XmppLogin.getInstance(this).hasLogin()){
			Lg.info("reConnetServer:断开连接");
			XmppLogin.getInstance(this).disconnect();
			Lg.info("reConnetServer:自动登入中。。。。。。");
			XmppLogin.getInstance(this).autoLoginServer(new LoginListener(){

				@Override
				public void onSucess() {
					debug("___________重新发送正在发送的消息_____________");
					reSendFailedMsg();
					mChatAdapter.notifyDataSetChanged();
				}

				@Override
				public void onFailed(int status,String errMsg) {
					try {
						if (updateOverToFailed(1))//超过1秒钟就失败
							mChatAdapter.notifyDataSetChanged();
						
					} catch (ParseException e) {
						error(e);
					}
				}});
			
		}
	
	}
	
	/**
	 * Resends rows still sending or failed through the XMPP sender with their own ids and no
	 * callback, so they change state only when a receipt arrives; images and audio are skipped.
	 */
	protected void reSendFailedMsg() {
		for (ChatMsgBean bean:mList){
			if (bean.isDoing == 1 || bean.sendOK == 0){
				if (!ChatProtocol.isImgFile(bean.message) && !ChatProtocol.isAudioFile(bean.message)){
					debug(">>>>重新发："+bean.message+","+bean.msgId);
                    
					XmppSendMsg.getInstance(this).sendMsg(bean.msgId, bean.recUser, bean.message, mSubject, null,sessionId);
				}else{
					Lg.info("图片/语音不重发："+bean.message);
				}
			}
		}
	}
	
	/**
	 * Marks the first row with this id as delivered in the database, clears its sending flag and
	 * stops the watchdog; sendOK is left as it was. Returns false when no row matches, as for
	 * receipts of pings.
	 */
	protected boolean updateBackMsg(String msgId) {
		if(mList == null) return false;
		
		boolean res = false;
		for(ChatMsgBean bean:mList){
			if (msgId.equals(bean.msgId)){
				updateSucessMsgToDb(bean.msgId);
				bean.isDoing = 0;
				mNeedRefresh = false;//一发送成功，就不要再重新了。
				res = true;
				break;
			}
		}
		
		return res;
	}
	/**
	 * Fails rows still sending whose modifyDate is older than now minus waitSec; a date of 11
	 * characters or fewer is skipped. Example with waitSec 1: a row changed 3 s ago is marked
	 * failed in memory and in the database, one changed half a second ago stays. A parse error
	 * propagates to the caller.
	 */
	protected boolean updateOverToFailed(int waitSec) throws ParseException {
		boolean res=false;
		for(ChatMsgBean bean:mList){
			if (bean.isDoing == 1){
				String sendMsgDate = bean.modifyDate;
				String beforeSec=DateUtils.formatDateTime(DateUtils.addSecond(new Date(), -1*waitSec));
				
				if (sendMsgDate != null && sendMsgDate.length()>11
						&& DateUtils.parseDateTime(sendMsgDate).getTime() <  DateUtils.parseDateTime(beforeSec).getTime()){
					bean.sendOK = 0;
					bean.isDoing = 0;
					bean.doPercent = 0;
					res =true;
					
					error(bean.msgId+","+bean.message+"消息没收到回执，强制标记失败!");
					
					//保存到数据库中
					updateFailedToDb(bean.msgId);
					
				}
			}
		}
		return res;
	}
	
	protected void updateFailedToDb(String msgId) {
		dao_chat.updateErrorMsg(msgId);
	}
	protected void updateSucessMsgToDb(String msgId) {
		dao_chat.updateSucessMsgToDb(msgId);
	}
	private void setEditListener(final EditText edt){
		
		if (edt != null){
			edt.addTextChangedListener(new InputTextWatcher());
		}
	}
	/**
	 * One watcher per edit box; onTextChanged drives the suggestion list, the typing state sent to
	 * the agent and the send/more button swap.
	 */
	class InputTextWatcher implements TextWatcher
	{
		//onTextChanged保存着字符串改变后的新的字符串内容。也就是输入或删除后的字符串内容
		//beforeTextChanged保存着字符串改变前的内容。也就是之前的字符串内容。
		//afterTextChanged 字符串改变完后的操作。
		@Override
	       public void beforeTextChanged(CharSequence s, int start, int count,	int after) 
	       {
	       }
	       @Override
	       public void afterTextChanged(Editable s) 
	       {
	           
	       }
	       /**
	        * setText("") fires this watcher again; the flag makes that nested call skip the block.
	        */
	       boolean isInputBusing = false;
	       @Override
	       public void onTextChanged(CharSequence s, int start,int before, int count)
	       {
	    	   // Empty text shows the more button instead of send and hides the FAQ in
	    	   // service-user mode.
	    	   if (s == null || s.length()==0){
	    		   if (!isInputBusing){
	    			   isInputBusing = true;
	    			   yst_ed_msg.setText("");
	    			   isInputBusing = false;
	    			   yst_btn_send.setVisibility(View.GONE);
					   yst_chatnew_btn_more.setVisibility(View.VISIBLE);
					   if (mIsServiceUsers){
						   hideFaq();
					   }
	    		   }
	    	   }else{
		           if (yst_ed_msg.getText() != null){
		        	   String txt = yst_ed_msg.getText().toString();
		        	   
		        	   if (mRobotModel){
		        		   txt = yst_ed_msg2.getText().toString();
		        	   }
		        	   // Each change posts the current text for related questions; results replace
		        	   // the suggestion adapter, and an empty result hides the list.
		        	   mRobotCorrelationDao.postData(txt,new IDaoCallback(){
						@Override
						public void exec(boolean sucess, Object obj) {
							if(sucess){
								if(mRobotCorrelationDao.mData.size()>0){
									yst_chat_container_correlation.setVisibility(View.VISIBLE);
									Log.e("chatdev","correlation:"+mRobotCorrelationDao.mData.size());
									
									mCorrelationAdapter = new  ChatCorrelationAdapter(mRobotCorrelationDao.mData, ActivityChat.this);
									yst_lv_correlation.setAdapter(mCorrelationAdapter);
									mCorrelationAdapter.notifyDataSetChanged();
									
								}else{
									yst_chat_container_correlation.setVisibility(View.GONE);
								}
							}
						}
		        	   });
		        	   
		        	   if (!mRobotModel){
		        		   try{
		        			   sendTempTxt(txt);
		        		   }catch(Exception e){
		        			   Lg.error(e);
		        		   }
		        	   }
		        	   
		        	   if (isEmpty(txt)){
			    			yst_btn_send.setVisibility(View.GONE);
			    			yst_chatnew_btn_more.setVisibility(View.VISIBLE);
			    			hideFaq();
			    	   }else {
			    			yst_btn_send.setVisibility(View.VISIBLE);
			    			yst_chatnew_btn_more.setVisibility(View.GONE);
					   }
		           }
	    	  }
	       }

	}
	/**
	 * Last text sent as typing state; sendTempTxt skips sending the same text twice in a row.
	 */
	String _lastSendTxt = "";
	/**
	 * Built on first use and bound to the target at that moment.
	 */
	XmppChatListener chat;
	private MessageListener mMessageListener;

	/**
	 * Sends {"type":"inputState","value":..} with the text escaped by JSONObject.quote; skipped in
	 * robot mode, when not logged in, or when the text matches the last one sent. Example: "hi"
	 * sends {"type":"inputState","value":"hi"}.
	 */
	public void sendTempTxt(String msg) throws Exception{
		
		if (mRobotModel)
			return ;
		
		if(!XmppLogin.getInstance(this).hasLogin()){
			return ;
		}
		if (chat == null){
			chat = new XmppChatListener(this,mToChatUserNo,null);
		}
		
		if(msg.equals(_lastSendTxt)){
			return ;
		}

		chat.sendCallbackMsg("{\"type\":\"inputState\",\"value\":"+JSONObject.quote(msg)+"}",
				System.currentTimeMillis()+"",mSubject);
		
		if(!msg.equals(_lastSendTxt)){
			_lastSendTxt  =  msg;
		}
		
		
	}
	/**
	 * A network error only marks the target offline; a successful login does nothing here.
	 */
	private INetCallback getNetCallback(){
		return new NetCheck.INetCallback(){

			@Override
			public void onNetError() {
				initOnlineStatus("0");
			}

			@Override
			public void onLoginSucess() {
			}
			
		};
	}
	/**
	 * Linear search over mList comparing msgId.
	 */
	private boolean isExistMsg(String msgId){
		boolean result = false;
		for(int i=0;i<mList.size();i++){
			if(mList.get(i).msgId.equals(msgId)){
				result = true;
				break;
			}
		}
		return result;
	}

	
	/**
	 * Removes the previous listener before adding, so re-entering initCreate does not deliver each
	 * message twice.
	 */
	private void regListener(){
        netchk.regListener();
    	YoukeApi.getInstance(this).removeMessageListener(mMessageListener);
    	YoukeApi.getInstance(this).addMessageListener(
    			mMessageListener = new MessageListener(){

			@Override
			public void onSingleChatMsg(String sendUser, String sendMD5Id, String msgId, String msgBody, String msgDate, String fullMsg) {
				// When the target MD5 uid is known, messages from other senders are dropped.
				if (!isEmpty(mToMD5UID) && !sendMD5Id.equals( mToMD5UID)){
					return ;//过滤非发送者的消息
				}
				
				if (isHideProtocol(msgBody, sendUser, msgId)) return;
				
				debug(sendUser +" 发来消息:"+msgBody+","+msgId);
				
				// Sends "已收到" back with the incoming message id; any failure is ignored so the
				// message is still shown.
				try{
				   XmppChatListener chat = new XmppChatListener(ActivityChat.this,"server",null);
		    	   String msg="已收到";
				   chat.sendCallbackMsg(msg,msgId,"");
				}catch(Exception e){
		    		   
				}
				
				// Only the current target's messages are shown, counted and reported as the first
				// reply.
				if (sendUser.equals(mToChatUserNo)){
					
					addRecMsg(sendUser,msgId,msgBody,msgDate,"");
					initOnlineStatus("1");
					dao_servers.clearMsgNum(mToChatUserNo);
					ListenerManager.getInstance().notiChg_MsgChg(mToChatUserNo,getToUID(mSubject),"","0");
					
					//实时统计首次接受到消息
					mMsgCnt++;
					updateOnFirstMsg();
				}else{
		    		debug(sendUser+" <> "+mToChatUserNo);
				}
			}

			@Override
			public void onGroupChatMsg(String sendUser, String sendGroupID, String msgId, String msgBody, String msgDate, String fullMsg) {
				// Group messages are logged only and never added to the list.
				if (!sendUser.equals(mToChatUserNo)) return ;
				
				debug(sendGroupID +" 群发来消息:"+msgBody);
				
				// 群发不加进消息列表中
			}

			@Override
			public void onFailed(String msgId, String fullMsg) { 
 				debug("错误消息:"+fullMsg);
			}

			@Override
			public void onOtherMsg(String type, String sendUser, String msgId, String msgBody, String msgDate, String fullMsg) {
				
				// Transfer notices switch agents, end-session notices lock the chat, the first
				// invite moves from the queue to an agent, online and offline notices update the
				// status, and everything else is handled as a possible receipt.
				if (ChatProtocol.isTransfer(msgBody)){//转移到其他客服消息
					yst_chat_container_correlation.setVisibility(View.GONE);
					transfer(msgBody);
				}else if (ChatProtocol.isEndSession(msgBody)){//结束会话消息
					// Robot mode ignores end-session notices.
					if (!mRobotModel){
						// End mode 1 marks a session ended by a server message.
						end_mode = 1;
						updateOnEnd("0");
						yst_chat_container_correlation.setVisibility(View.GONE);
						if (isShowKeyBoard())
							hideKeyBoard();
						setStatus(BarStatus.SEND_STATUS);
						ChatMsgBean endBean = new ChatMsgBean();
						endBean._id = CHAT_CUSTOMER_END;
						// Adds the end notice only when the last row is not already one.
						if (mList.get(mList.size()-1)._id != CHAT_CUSTOMER_END){
							mList.add(endBean);
						}
						mChatAdapter.notifyDataSetChanged();
						yst_btn_send.setClickable(false);
						yst_ed_msg.setFocusable(false);
						yst_ed_msg.setHint("会话已结束");
						yk_btn_sound.setClickable(false);
						yk_btn_more_audio.setClickable(false);
						yst_chatnew_btn_more.setClickable(false);
						yk_btn_imgbq.setClickable(false);
						// The idle timer is gone after a timeout or an earlier end message.
						try{
							lastTask.cancel();
							lastTimer.cancel();
							lastTask = null;
							lastTimer= null;
						}catch(Exception e){}
					}
				} else if (ChatProtocol.isInvite(msgBody)){
					try{
						if(isFirstInvite){
							yst_chat_container_correlation.setVisibility(View.GONE);
							task.cancel();
							timer.cancel();
							task = null;
							timer = null;
							yst_view_queue.setVisibility(View.GONE);
							invite(msgBody);
						}
					}catch(Exception e){}
				}
				else if ("[在线]".equals(msgBody)){
					if (mToChatUserNo.equals(sendUser)){
						initOnlineStatus("1");
					}
				}else if ("[离线]".equals(msgBody)){
					if (mToChatUserNo.equals(sendUser)){
						initOnlineStatus("0");
					}
				}
				else{
					debug(sendUser+" [onOtherMsg]发来其他类型消息:"+"type="+type+","+msgId+","+msgBody);
					
					if ("[已收到]".equals(msgBody)){
						lastMsgTime = System.currentTimeMillis();
						try{
							// The idle timer starts on the first "[已收到]" receipt and fires at
							// once, then every 60 s. It is not re-armed after a timeout has ended
							// the session. A TimerTask can be scheduled only once, so later
							// attempts throw IllegalStateException, which the empty catch
							// absorbs; they use the same timer, the one onDestroy cancels.
							if (end_mode != 3){
								lastTimer.schedule(lastTask, 0, 60000);
							}
						}catch(Exception e){
						}
					}
					
					// Ids starting with "_" are not matched against rows.
					if (isNotEmpty(msgId) && isNotEmpty(msgBody) && !msgId.startsWith("_")){
						boolean res = updateBackMsg(msgId);//回执消息进行更新
						if (res){
							mChatAdapter.notifyDataSetChanged();
						}else{
							error("消息id不存在呢:"+msgId);//比如ping消息不需要post返回的保存消息
						}
					}
				}
			}
		});
	}
	
	/**
	 * 隐藏协议
	 */
	protected boolean isHideProtocol(String msgBody, String sendUser, String msgId) {
		return ChatProtocol.isHideProtocol(msgBody);
	}
	/**
	 * 客服转移消息发送
	 */
	private void sendTransferMsg(String opsName,String opsId) {
		sendMsgTxt(System.currentTimeMillis()+"", "{\"type\":\"transfer\",\"opsID\":\"" + opsId
				+ "\","
				+ "\"opsName\":\""+opsName+"\"}",false);
	}
	
	/**
	 * 客服转移中
	 */
	private void transfer(String msg) {
		try {
			showLoading(ActivityChat.this, "",1);
			final JSONObject transfer = new JSONObject(msg);
			
			mUserInfoDao.openfireId = transfer.optString("opsID");
			mUserInfoDao.loadData(new IDaoCallback(){
				@Override
				public void exec(boolean sucess, Object obj) {
					if (sucess){
						hideLoading();
						//上报原会话结束统计
						Chat_putStatistics_endsessionDao vChat_putStatistics_endsessionDao=new Chat_putStatistics_endsessionDao(ActivityChat.this);
						vChat_putStatistics_endsessionDao.m_id = m_chat_id;
						vChat_putStatistics_endsessionDao.m_end_mode= "1";
						vChat_putStatistics_endsessionDao.m_evaluate="0";
						vChat_putStatistics_endsessionDao.postData(null);
						sendEndSessionMsg(2,"0");
						
						Chat_ServiceDelNumDao del=new Chat_ServiceDelNumDao(ActivityChat.this);
						del.opID=mToChatUserNo;
						del.postData(null);
						
						// The previous name is kept for the transfer notice before the fields are
						// overwritten.
						String lastName=mToChatUserName;
						
						mToChatUserNo = mUserInfoDao.opID;
						mToChatUserName = mUserInfoDao.name;
						mToChatUserImg = mUserInfoDao.userPhoto;
						mToChatUserTell = mUserInfoDao.tell;
						
						//创建新会话统计 
						createNewChat();
						sendTransferMsg(lastName, mToChatUserNo);
						updateOnFirstMsg();
						
						ChatMsgBean transferBean = new ChatMsgBean() ;
						transferBean._id = CHAT_TRANSFER;
						transferBean.recUser=mToChatUserName;
						mList.add(transferBean);
						
						ChatMsgBean serviceMsg = new ChatMsgBean() ;
						serviceMsg._id = CHAT_CUSTOMER;
						serviceMsg.recUser = mToChatUserName;
						serviceMsg.userImg = mUserInfoDao.userPhoto;
						mList.add(serviceMsg);
						
						mChatAdapter.setUserImg(mUserInfoDao.userPhoto);
						saveMyRecMsg(mUserInfoDao.helloText, "", true);
						mChatAdapter.notifyDataSetChanged();
					}
				}
			});
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * 客服邀请
	 */
	private void invite(String msg) {
		try {
			final JSONObject invite = new JSONObject(msg);
			
			mUserInfoDao.openfireId = invite.optString("opsID");
			mUserInfoDao.loadData(new IDaoCallback(){
				@Override
				public void exec(boolean sucess, Object obj) {
					if (sucess){
						mToChatUserNo = invite.optString("opsID");
						mToChatUserName = mUserInfoDao.name;
						mToChatUserImg = mUserInfoDao.userPhoto;
						mToChatUserTell = mUserInfoDao.tell;
						
						//连续会话客服信息保存
						ServiceUserBean bean = new ServiceUserBean();
						bean.opID = invite.optString("opsID");
						bean.openfireId = mUserInfoDao.opID;
						bean.name = mUserInfoDao.name;
						bean.helloText = mUserInfoDao.helloText;
						bean.userPhoto = mUserInfoDao.userPhoto;
						bean.tell = mUserInfoDao.tell;
						bean.online = "1";
						chatUserList.add(bean);
						
						mToChatUserNo = mUserInfoDao.opID;
						
						sendMsgTxt(System.currentTimeMillis()+"","{\"type\":\"invite\",\"guestId\":\""
								+Const.sta_userNo +"\"}" , false);
						Chat_GetScheduleModeDao.m_o_r_first = "-1";
						Chat_GetScheduleModeDao.m_o_r_mode = "-1";
						Chat_GetScheduleModeDao.m_o_c_type = "-1";
						Chat_GetScheduleModeDao.showFirst = "";
						mRobotModel = false;
						isFirstInvite = false;
						showChatByService(ActivityChat.this, null);
					}
				}
			});
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * 图片文件下载后再显示接收的消息
	 */
	protected void downLoadImgAndSendMsg(final String urlFile, String msg, final String sendUser, final String msgId,
			final String msgBody, final String msgDate) {
		final String saveToFile = FileUtils.getLocalFileName(this, urlFile);
		if (new File(saveToFile).exists()){
			addRecMsg(sendUser, msgId, msgBody, msgDate, "");
			return ;
		}
		final Handler downHandler = new Handler(){
			@Override
			public void handleMessage(Message message) {
				if (message.what == 0){
					addRecMsg(sendUser, msgId, msgBody, msgDate, "");
				}
			}
		};
		new Thread(){
			@Override
			public void run() {
				try {
					FileDownloadUtils.doDownlad_noThread(urlFile, saveToFile, new FileDownloadUtils.ICallbackDownload(){

						@Override
						public void sucess(String msg) {
							downHandler.sendMessage(downHandler.obtainMessage(0, msg));
						}

						@Override
						public void failed_noFindFile(String msg) {
							Lg.error(msg);
							downHandler.sendMessage(downHandler.obtainMessage(0, msg));
						}

						@Override
						public void failed(String msg) {
							Lg.error(msg);
							downHandler.sendMessage(downHandler.obtainMessage(0, msg));
						}

						@Override
						public void dowloading(String msg, int step) {
						}

						@Override
						public void connecting(String msg) {
						}
					});
				} catch (Exception e) {
					Lg.error(e);
				}
			}
		}.start();
	}
	
	/**
	 * Upload flow for a new image or video: onBeforeSend adds a sending row (type 1, uploading),
	 * onUploadProcess updates its percent, and onAfterSend sends the server's message JSON, copies
	 * the local file to the server's name, sets the result and counts the message.
	 */
	private ImagePhotoUpload.ICallbackChat sendMsgForImagePhoto() {
		return new ImagePhotoUpload.ICallbackChat(){

			@Override
			public void onAfterSend(String msgId, String msg, String imageFile, File f_imageFile, boolean res) {
				mIsUploadFile = false;
				sendMsg(msgId, msg, false);
				chgFileToNewFile(msgId, msg, f_imageFile);//图片路径会改变，所以本地文件改名
				updateUploadStatus(msgId, res);
				mMsgCnt++;
				mChatAdapter.notifyDataSetChanged();
			}

			@Override
			public void onBeforeSend(String msgId, String msg, String imageFile, File f_imageFile) {
				addSendMsg(msgId, mToChatUserNo, msg, 1, 1, 0, 1);
			}

			@Override
			public void onUploadProcess(String msgId, String imageFile, File f_imageFile, int percent) {
				mIsUploadFile = true;
				debug("上传进度:"+percent);
				updateUploadPercent(msgId, percent);
				mChatAdapter.notifyDataSetChanged();
			}};
	}
	
	/**
	 * Resend flow: progress and result use the id passed in, so they update the existing row, and
	 * its stored content is replaced with the new message JSON; onBeforeSend still adds a row
	 * under the id the uploader gives.
	 */
	private ImagePhotoUpload.ICallbackChat reSendMsgForImagePhoto(final String originalMsgId) {
		return new ImagePhotoUpload.ICallbackChat(){

			@Override
			public void onAfterSend(String msgId, String msg, String imageFile, File f_imageFile, boolean res) {
				msgId = originalMsgId;
				mIsUploadFile = false;
				sendMsg(msgId, msg, false);
				updateLocalMsgContent(msgId, msg);
				chgFileToNewFile(msgId, msg, f_imageFile);
				updateUploadStatus(msgId, res);
				mChatAdapter.notifyDataSetChanged();
			}

			@Override
			public void onBeforeSend(String msgId, String msg, String imageFile, File f_imageFile) {
				addSendMsg(msgId, mToChatUserNo, msg, 1, 1, 0, 1);
			}

			@Override
			public void onUploadProcess(String msgId, String imageFile, File f_imageFile, int percent) {
				msgId = originalMsgId;
				mIsUploadFile = true;
				debug("上传进度:"+percent);
				updateUploadPercent(msgId, percent);
				mChatAdapter.notifyDataSetChanged();
			}};
	}
	
	protected void updateLocalMsgContent(String msgId, String msg) {
		dao_chat.updateSucessMsgToDb(msgId, msg);
	}
	
	/**
	 * Renames only the first row with the old id.
	 */
	protected void updateMsgId(String oldId, String newMsgId) {
		for (ChatMsgBean info : mList){
			if (info.msgId.equals(oldId)){
				info.msgId = newMsgId;
				break;
			}
		}
	}
	
	/**
	 * 上传后文件名会改变，把本地文件复制成新文件名
	 */
	protected void chgFileToNewFile(String msgId, String msg, File file) {
		String fileName = getNewFileName(msg);
		if (fileName == null){
			error("getNewFileName is null!");
			return ;
		}
		debug("修改之前的老文件为新发送的文件：new file name:"+fileName);
		String localPath = file.getParentFile().getPath();
		String newLocalFile = localPath + File.separator + fileName;
		debug("修改之前的老文件为新发送的文件：newLocalFile:"+newLocalFile);
		try {
			FileUtils.copyFile(file.getAbsolutePath(), newLocalFile);
		} catch (Exception e) {
			Lg.error(e);
			file.renameTo(new File(newLocalFile));
		}
		if (newLocalFile.endsWith(".mp4")){
			//视频的缩略图也一起改名
			String videoImgOldFile = file.getAbsolutePath().replace(".mp4", ".jpg");
			if (new File(videoImgOldFile).exists()){
				String videoImgNewFile = newLocalFile.replace(".mp4", ".jpg");
				new File(videoImgOldFile).renameTo(new File(videoImgNewFile));
			}
		}
	}
	
	/**
	 * Reads "image", or else "video", as a nested object and returns the part of its "fileName"
	 * after the last "/". Returns null when either is missing or the first "/" is at position 0 or
	 * absent. Examples: "up/2/p.jpg" gives "p.jpg"; "p.jpg" and "/p.jpg" give null.
	 */
	protected String getNewFileName(String msg) {
		try {
			JSONObject json = new JSONObject(msg);
			Object media = json.opt("image");
			Object video = json.opt("video");
			if (media == null && video != null){
				media = video;
			}
			if (media == null) return null;
			
			Object fileName = new JSONObject(media + "").opt("fileName");
			if (fileName == null) return null;
			
			String url = fileName + "";
			if (url.indexOf("/") <= 0) return null;
			
			return url.substring(url.lastIndexOf("/") + 1);
		} catch (JSONException e) {
			Lg.error(e);
			return null;
		}
	}
	
	/**
	 * Voice upload flow: a zero length is shown as 1 second, rows use type 2, and the completed
	 * message counts toward mMsgCnt.
	 */
	private AudioSoundChat.ICallbackAudio sendMsgForAudioSoundCallback() {
		
		return new AudioSoundChat.ICallbackAudio(){
			
			@Override
			public void onAfterSend(String msgId, String msg,
					File file, int playTimes, boolean res) {
				
				mIsUploadFile = false;
				
				debug("上传后,发送消息 :"+msg+","+res);
				sendMsg(msgId, msg,false);
				mMsgCnt++;
				
				chgFileToNewFile(msgId,msg,file);//路径会改变，所以本地文件改名
				
				updateUploadStatus(msgId,res);
				mChatAdapter.notifyDataSetChanged();
			}

			@Override
			public void onBeforeSend(String msgId, String msg,File file, int playTimes) {
				
				debug("上传前显示消息:"+msg);
				if(playTimes==0){
					playTimes=1;
				}
				addSendMsg(msgId,mToChatUserNo,msg,1,2,playTimes,1);
			}

			@Override
			public void onUploadProcess(String msgId, String imageFile,File file, int percent) {
				mIsUploadFile = true;
				
				debug("上传进度:"+percent);
				updateUploadPercent(msgId,percent);
				mChatAdapter.notifyDataSetChanged();
			}};

	}
	
	/**
	 * Resend of a voice message; progress and result use the id passed in so the existing row is
	 * updated.
	 */
	private AudioSoundChat.ICallbackAudio reSendMsgForAudioSoundCallback(final String originalMsgId) {
	
		return new AudioSoundChat.ICallbackAudio(){
			
			@Override
			public void onAfterSend(String msgId, String msg,
					File file, int playTimes, boolean res) {
				msgId = originalMsgId;
				mIsUploadFile = false;
				
				debug("上传后,发送消息 :"+msg+","+res);
				sendMsg(msgId, msg,false);
				
				chgFileToNewFile(msgId,msg,file);//路径会改变，所以本地文件改名
				
				updateUploadStatus(msgId,res);
				mChatAdapter.notifyDataSetChanged();
			}

			@Override
			public void onBeforeSend(String msgId, String msg,File file, int playTimes) {
				addSendMsg(msgId,mToChatUserNo,msg,1,2,playTimes,1);
			}

			@Override
			public void onUploadProcess(String msgId, String imageFile,File file, int percent) {
				msgId = originalMsgId;
				mIsUploadFile = true;
				
				debug("上传进度:"+percent);
				updateUploadPercent(msgId,percent);
				mChatAdapter.notifyDataSetChanged();
			}};

	}
	
	/**
	 * Only the first row with this id, and only while it is sending: 100 ends the upload and sets
	 * sendOK from current connectivity, any other value is stored as the percent.
	 */
	protected void updateUploadPercent(String msgId, int percent) {
		for (ChatMsgBean info : mList){
			if (msgId.equals(info.msgId)){
				if (info.isDoing == 1){
					if (percent == 100){
						info.isDoing = 0;
						if (NetUtils.getInstance(this).isNetworkConnected()){
							info.sendOK = 1;
						}else{
							info.sendOK = 0;
						}
					}else{
						info.doPercent = percent;
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Ends the sending state of the first matching row with the given result.
	 */
	protected void updateUploadStatus(String msgId, boolean sendOk) {
		for (ChatMsgBean info : mList){
			if (msgId.equals(info.msgId)){
				info.isDoing = 0;
				info.sendOK = sendOk ? 1 : 0;
				break;
			}
		}
		mChatAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 增加接受的消息
	 * @param sendUser 用户Id
	 * @param msgId 消息Id
	 * @param msgBody 消息内容
	 * @param msgDate 消息日期
	 */
	protected void addRecMsg(String sendUser, final String msgId,
			final String msgBody, String msgDate,String relationQuestion) {
    	
		ChatMsgBean bean=null;
        int imgSoundType = 0; //0.文字 1.图片 2.语音 3.地图位置信息 4.视频

        int diffTime = 0;
        int sumTime  = 0;
        int soundTime = 0;

		if (ChatProtocol.isImgFile(msgBody)) imgSoundType = 1;
		else if (ChatProtocol.isAudioFile(msgBody)){
			imgSoundType = 2;
			soundTime = Integer.valueOf(ChatProtocol.getAudioTimes(msgBody));
		}
		else if (ChatProtocol.isMapPos(msgBody)){
			imgSoundType = 3;
		}
		else if (ChatProtocol.isVideoFile(msgBody)) {
			imgSoundType = 4;
			// A video without a duration shows none, as an audio one does.
			String videoTimes = ChatProtocol.getVideoTimes(msgBody);
			if (videoTimes.length() > 0) soundTime = Integer.valueOf(videoTimes);
		}

        if (isEmpty(msgDate)){
        	msgDate=DateUtils.formatDateTime(new Date());
        }
        // diffTime is seconds since the previous message between the two users and sumTime adds it
        // to the stored total; either resets to 0 when the gap exceeds 60 s or the total exceeds
        // 300 s. Example: 250 + 40 keeps 290; a 70 s gap gives 0; 280 + 30 = 310 gives 0.
        diffTime = dao_chat.getDiffTime(sendUser, Const.sta_userNo); //相差几秒
        int last_sumTime = dao_chat.getLastSumTime(sendUser, Const.sta_userNo); //最后纪录累计的总间隔秒数（用于与当前相差的秒数 累加）
        sumTime = last_sumTime + diffTime;
        if (diffTime > 60) sumTime = 0;
        if (sumTime > 300) sumTime = 0;
        
        int sendOk = 1;
        if (ChatProtocol.isImgFile(msgBody)){
        	sendOk = 0;//文件类消息初始化状态为 0
        }else if (ChatProtocol.isAudioFile(msgBody)){
        	sendOk = 0;
        }else if (ChatProtocol.isVideoFile(msgBody)){
        	sendOk = 0;
        }

    	bean = new ChatMsgBean(99999, msgId
    			, sendUser,Const.sta_userNo
    			, msgBody
    			, 2, sendOk//有可能文件太大对方没收到。--比如图片和语音
    			, diffTime 
    			, imgSoundType,soundTime
    			, msgDate,0
    			,sumTime,0
    			,getFromUID(mSubject)//这里服务器上是反着的
    			,getToUID(mSubject)
    			,relationQuestion
    			,mToChatUserImg);
        
    	mList.add(bean);
        mChatAdapter.notifyDataSetChanged();
        gotoBottom();
	}
	
    /**
     * Static counter for sent rows starting at 10000 and shared by every instance.
     */
    static int  mNewRec=10000;//默认当前id
	/**
	 * Skips endSession messages and the literal "欢迎语", removes any row with the same id, then
	 * appends a sent row with the same time-gap rules as addRecMsg. That removal is what lets a
	 * failure callback or resend replace the row.
	 */
	protected void addSendMsg(String id, String toUser,
			String msgBody,int sendOK,int imgSoundType,int soundTime,int isUploading) {
	   
	   if (ChatProtocol.isEndSession(msgBody)){
		   return ;
	   }
		
	   if(msgBody.equals("欢迎语")){//聊天窗口不出现欢迎语
		   return ;
	   }
	   
		int diffTime = 0;
		int sumTime  = 0;
        String msgDate=DateUtils.formatDateTime(new Date());
        diffTime = dao_chat.getDiffTime(Const.sta_userNo, toUser); //相差几秒
        int last_sumTime = dao_chat.getLastSumTime(Const.sta_userNo, toUser); //最后纪录累计的总间隔秒数（用于与当前相差的秒数 累加）
        sumTime = last_sumTime + diffTime;
        if (diffTime > 60) sumTime = 0;
        if (sumTime > 300) sumTime = 0;

    	debug("  add new id:"+mNewRec);
        
        ChatMsgBean bean = null;
        for(int i=0;i<mList.size();i++){
        	if(id.equals(mList.get(i).msgId)){
        		mList.remove(i);//移去同id的旧消息
        	}
        }
    	
    	bean = new ChatMsgBean(mNewRec++, id
    			, Const.sta_userNo,toUser
    			, msgBody
    			, 1, sendOK
    			, diffTime 
    			, imgSoundType,soundTime
    			, msgDate,isUploading
    			,sumTime,0
    			,getFromUID(mSubject)//这里服务器上是反着的
    			,getToUID(mSubject)
    			,"","");
        mList.add(bean);
        
        mChatAdapter.notifyDataSetChanged();
        gotoBottom();
        
	}

	/**
	 * Adds a local card row only when logged in; specType goes in the isGoods slot (1 goods, 2
	 * order) and the body is a fixed filler text.
	 */
	protected void addSendMsg_Goods(int specType) {
		if(!XmppLogin.getInstance(this).hasLogin()){
			return ;
		}
		String goodsInfo = "xxxxxxxxxxx";
		int isGoods = specType;
		String toUser = mToChatUserNo;
		String id = "" +System.currentTimeMillis();
		int sendOK = 1;
		int imgSoundType = 0;
		int soundTime = 0;
		int isUploading = 0;
			     
		int diffTime = 0;
		int sumTime = 0;
        String msgDate=DateUtils.formatDateTime(new Date());
        diffTime = dao_chat.getDiffTime(Const.sta_userNo, toUser); //相差几秒
        int last_sumTime = dao_chat.getLastSumTime(Const.sta_userNo, toUser); //最后纪录累计的总间隔秒数（用于与当前相差的秒数 累加）
        sumTime = last_sumTime + diffTime;
        if (diffTime > 60) sumTime = 0;
        if (sumTime > 300) sumTime = 0;

		ChatMsgBean bean = null;
    	debug("  add new id:"+mNewRec);
    	bean = new ChatMsgBean(mNewRec++, id
    			, Const.sta_userNo,toUser
    			, goodsInfo
    			, 1, sendOK
    			, diffTime 
    			, imgSoundType,soundTime
    			, msgDate,isUploading
    			,sumTime,isGoods
    			,getFromUID(mSubject)//这里服务器上是反着的
    			,getToUID(mSubject)
    			,"","");
        mList.add(bean);
        
        mChatAdapter.notifyDataSetChanged();
        gotoBottom();
	}
	
    
	/**
	 * Splits the subject at its first "_" when that is past position 0. Example: "12_34" gives
	 * "12" here and "34" from getToUID; "_34" and "" give "".
	 */
	private String getFromUID(String subject){
		if (subject.indexOf("_")>0){
			return subject.substring(0, subject.indexOf("_"));
		}
		return "";
	}
	private String getToUID(String subject){
		if (subject.indexOf("_")>0){
			return subject.substring(subject.indexOf("_") + 1);
		}
		return "";
	}
	//=============================
	//消息展现
	//=============================
	public void gotoBottom(){
		if(mListView == null) return ;
	    mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		
		int pos  = mChatAdapter.getCount();
		  
	    mListView.setSelection(pos-1);
	    mChatAdapter.notifyDataSetChanged();
	    
	    new Handler().postDelayed(new Runnable(){

	        @Override
	        public void run() {
	        	 mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
	        }
	    	}, 1000);
		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		mListView.getItemAtPosition( info.position );
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
		mListView.getItemAtPosition( menuInfo.position );
		return true;
	}
	
	/**
	 * NET_ERR hides every bar; SEND_STATUS shows only the text bar; IMG_PHO_STATUS adds the media
	 * panel; EMOJI adds the emoji panel. Any other status toggles: when the voice bar is visible
	 * it returns to the text bar with keyboard, media and emoji panels; otherwise it shows the
	 * voice bar alone. The FAQ is always hidden.
	 */
	private void setStatus(BarStatus status) {
		mStatus = status;
		if (status == BarStatus.NET_ERR){
			hideKeyBoard();
			yst_layout_send.setVisibility(View.GONE);
			yst_layout_imgpho_all.setVisibility(View.GONE);
			yst_layout_audio.setVisibility(View.GONE);
			yst_layout_foot_emoj.setVisibility(View.GONE);
		}else if (status == BarStatus.SEND_STATUS){
			yst_layout_send.setVisibility(View.VISIBLE);
			yst_layout_imgpho_all.setVisibility(View.GONE);
			yst_layout_audio.setVisibility(View.GONE);
			yst_layout_foot_emoj.setVisibility(View.GONE);
			gotoBottom();
		}else if (status == BarStatus.IMG_PHO_STATUS){
			hideKeyBoard();
			yst_layout_send.setVisibility(View.VISIBLE);
			yst_layout_imgpho_all.setVisibility(View.VISIBLE);
			yst_layout_audio.setVisibility(View.GONE);
			yst_layout_foot_emoj.setVisibility(View.GONE);
			gotoBottom();
		}else if (status == BarStatus.EMOJI){
			hideKeyBoard();
			yst_layout_send.setVisibility(View.VISIBLE);
			yst_layout_imgpho_all.setVisibility(View.GONE);
			yst_layout_audio.setVisibility(View.GONE);
			yst_layout_foot_emoj.setVisibility(View.VISIBLE);
			gotoBottom();
		}else if (yst_layout_audio.getVisibility() == View.VISIBLE){
			showKeyBoard();
			yst_layout_send.setVisibility(View.VISIBLE);
			yst_layout_imgpho_all.setVisibility(View.VISIBLE);
			yst_layout_audio.setVisibility(View.GONE);
			yst_layout_foot_emoj.setVisibility(View.VISIBLE);
			gotoBottom();
		}else{
			hideKeyBoard();
			yst_layout_send.setVisibility(View.GONE);
			yst_layout_imgpho_all.setVisibility(View.GONE);
			yst_layout_audio.setVisibility(View.VISIBLE);
			yst_layout_foot_emoj.setVisibility(View.GONE);
			gotoBottom();
		}
		hideFaq();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		debug("  keyCode="+keyCode);
		
		// Back closes the topmost layer first: media panel, emoji panel, the robot end panel when
		// there are rows, then the rating, end-session and robot evaluation panels. Returning
		// false means the system default of finishing is never used; closing happens only through
		// finish() here.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			debug("  form/back!");
			if (yst_layout_imgpho_all.getVisibility() == View.VISIBLE){
				//隐藏图片列表
				yst_layout_imgpho_all.setVisibility(View.GONE);
				return false;
			}else if (yst_layout_foot_emoj.getVisibility() == View.VISIBLE){
				//隐藏表情列表
				yst_layout_foot_emoj.setVisibility(View.GONE);
				return false;
			}if (mRobotModel && mList.size() > 1){
				showRobotSession();
				return false;
			}else if (yst_chat_container_pfview.getVisibility() == View.VISIBLE){
				yst_chat_container_pfview.setVisibility(View.GONE);
				return false;
			}else if (yst_chat_container_endsession.getVisibility() == View.VISIBLE){
				yst_chat_container_endsession.setVisibility(View.GONE);
				return false;
			}else if (yst_chat_container_pjview.getVisibility() == View.VISIBLE){
				yst_chat_container_pjview.setVisibility(View.GONE);
				return false;
			}
			
			if (mIsUploadFile) return false;//正在上传忽略返回
			
			if (!mRobotModel){   
				// As the back button: the chat closes when nothing was exchanged or when the
				// end-session panel could not be shown.
				if (mMsgCnt <= 0 || !showEndSession()){
					updateOnEnd("0");
					finish();
				}
				return false;
			}else if (mRobotModel){
				if (mList.size() > 1){
					showRobotSession();
				}else{
					finish();
				}
			}
    		return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * A touch on either edit box closes open panels and the suggestion list; returning false lets
	 * the box still take focus.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == getId("yst_ed_msg") || v.getId() == getId("yst_ed_msg2")){
			if (isShowKeyBoard()){
				setStatus(BarStatus.SEND_STATUS);
			}else if (mStatus == BarStatus.IMG_PHO_STATUS 
					|| mStatus == BarStatus.EMOJI
					|| mStatus == BarStatus.AUDIO){
				setStatus(BarStatus.SEND_STATUS);
			}
			yst_chat_container_correlation.setVisibility(View.GONE);
		}
		return false;
	}
	
	/**
	 *  显示结束会话界面
	 */
	private boolean showEndSession(){
		
		if (yst_chat_container_endsession.getVisibility() == View.VISIBLE) return false;//已显示时不再弹出结束会话界面
		
		if (isNotEmpty(m_chat_id)
				 && yst_chat_container_pfview.getVisibility() != View.VISIBLE){
			yst_chat_container_endsession.setVisibility(View.VISIBLE);
			yst_chat_container_endsession.setClickable(true);
			yst_chat_container_endsession.setOnClickListener(this);
			
			return true;
		} else{
			if (yst_chat_container_pfview.getVisibility() == View.VISIBLE){
				yst_chat_container_pfview.setVisibility(View.GONE);
			}
			return false;
		}
	}
	/**
	 * 机器人模式下的结束会话界面
	 */
	private boolean showRobotSession(){
		if (yst_chat_container_endsession.getVisibility() == View.VISIBLE) return false;//已显示时不再弹出结束会话界面
		
		if (mList.size() > 1
				 && yst_chat_container_pjview.getVisibility() != View.VISIBLE){
			yst_chat_container_endsession.setVisibility(View.VISIBLE);
			yst_chat_container_endsession.setClickable(true);
			yst_chat_container_endsession.setOnClickListener(this);
			
			return true;
		} else{
			if (yst_chat_container_pjview.getVisibility() == View.VISIBLE){
				yst_chat_container_pjview.setVisibility(View.GONE);
			}
			return false;
		}
	}
	/**
	 *  显示机器人专用评价界面
	 */
	private void showPJView(){
		
		if (isShowKeyBoard()){
			hideKeyBoard();
		}
		yst_chat_container_endsession.setVisibility(View.GONE);
		yst_chat_container_pjview.setVisibility(View.VISIBLE);
		yst_chat_container_pjview.setClickable(true);
		yst_chat_container_pjview.setOnClickListener(this);
	}

	/**
	 * Rating sent by the plain submit button until a star is tapped.
	 */
	private int m_pf_level = 4;
	/**
	 * Ending mode in the endSession message and statistics: 2 user-ended (reset by showPFView), 1
	 * ended by a server message, 3 idle timeout.
	 */
	private int end_mode   = 2;
	/**
	 *  显示评价界面
	 */
	public void showPFView(){
		end_mode = 2;
		if (isShowKeyBoard()){
			hideKeyBoard();
		}
		yst_chat_container_endsession.setVisibility(View.GONE);
		yst_chat_container_pfview.setVisibility(View.VISIBLE);
		yst_chat_container_pfview.setClickable(true);
		yst_chat_container_pfview.setOnClickListener(this);
	}
	private void submitPF(int level){
		m_pf_level = level;
		updateOnEnd(""+m_pf_level);
	}

	private void submitPF(){
		updateOnEnd(""+m_pf_level);
	}
	
	private void hideLogin() {
		yst_chat_container_login.setVisibility(View.GONE);
	}
	
	/**
	 * Two-step login: the first DAO checks the account and password, its returned fields are
	 * copied into the second DAO, and only when that succeeds is the login panel hidden. The
	 * loading dialog is hidden on every outcome.
	 */
	private void doLogin() {
		EditText yst_login_user = (EditText) findViewById(getId("yst_login_user"));
		EditText yst_login_pwd = (EditText) findViewById(getId("yst_login_pwd"));
		
		String user = yst_login_user.getText().toString();
		String pwd = yst_login_pwd.getText().toString();
		
		if (isEmpty(user)){
			showMsg("请输入资金账号");
 		}else if (isEmpty(pwd)){
			showMsg("请输入密码");
 		}else{
 			final Context self=this;
 			showDailog("请稍后");
 			final Chat_KCXPLoginDao vChat_KCXPLoginDao=new Chat_KCXPLoginDao(this);
 			vChat_KCXPLoginDao.postData(user, pwd, new IDaoCallback(){

				@Override
				public void exec(boolean sucess, Object obj) {
					if(!sucess){
						hideDailog();
						showMsg("登陆失败!");
					}else{
						Chat_ZPFLoginDao vChat_ZPFLoginDao=new Chat_ZPFLoginDao(self);
						vChat_ZPFLoginDao.guestid=vChat_KCXPLoginDao.guestid;
						vChat_ZPFLoginDao.custid=vChat_KCXPLoginDao.custid;
						vChat_ZPFLoginDao.custprop=vChat_KCXPLoginDao.custprop;
						vChat_ZPFLoginDao.market=vChat_KCXPLoginDao.market;
						vChat_ZPFLoginDao.secuid=vChat_KCXPLoginDao.secuid;
						vChat_ZPFLoginDao.name=vChat_KCXPLoginDao.name;
						vChat_ZPFLoginDao.fundid=vChat_KCXPLoginDao.fundid;
						vChat_ZPFLoginDao.custname=vChat_KCXPLoginDao.custname;
						vChat_ZPFLoginDao.orgid=vChat_KCXPLoginDao.orgid;
						vChat_ZPFLoginDao.singleflag=vChat_KCXPLoginDao.singleflag;
						vChat_ZPFLoginDao.checkpwdflag=vChat_KCXPLoginDao.checkpwdflag;
						vChat_ZPFLoginDao.lastlogindate=vChat_KCXPLoginDao.lastlogindate;
						vChat_ZPFLoginDao.lastlogintime=vChat_KCXPLoginDao.lastlogintime;
						vChat_ZPFLoginDao.lastloginip=vChat_KCXPLoginDao.lastloginip;
						vChat_ZPFLoginDao.lastloginmac=vChat_KCXPLoginDao.lastloginmac;
						
						doLogin(vChat_ZPFLoginDao);
					}
				}
 			});
 		}
	}
	protected void doLogin(Chat_ZPFLoginDao vChat_ZPFLoginDao) {
		vChat_ZPFLoginDao.postData(new IDaoCallback(){

			@Override
			public void exec(boolean sucess, Object obj) {
				hideDailog();
				if(!sucess){
					showMsg("登陆失败!");
				}else{
					yst_chat_container_login.setVisibility(View.GONE);
				}
			}
			
		});
	}
	/**
	 * 设置聊天服务 切换按钮 隐藏处理
	 */
	private void setConvertStatus(int type) {
		
		View yst_btn_setting = findViewById(getId("yst_btn_setting"));
		View yst_iv_setting = findViewById(getId("yst_iv_setting"));
		yst_btn_convert_user = (TextView) findViewById(getId("yst_btn_convert_user"));
		View yst_layout_send1 = findViewById(getId("yst_layout_send1"));
		View yst_layout_send2 = findViewById(getId("yst_layout_send2"));
		
		if (type != 1 && mRobotModel){
			yst_layout_send1.setVisibility(View.GONE);
			yst_layout_send2.setVisibility(View.VISIBLE);
			if (Chat_GetScheduleModeDao.ONLYROBOT.equals(Chat_GetScheduleModeDao.showFirst)){
				yst_btn_convert_user.setVisibility(View.GONE);
				
			}else{
				yst_btn_convert_user.setVisibility(View.VISIBLE);
			}
			yst_btn_setting.setVisibility(View.GONE);
			yst_iv_setting.setVisibility(View.GONE);
		}else{
			mRobotModel = false;
			yst_layout_send2.setVisibility(View.GONE);
			yst_layout_send1.setVisibility(View.VISIBLE);
			
			yst_btn_convert_user.setVisibility(View.GONE);
			yst_btn_setting.setVisibility(View.VISIBLE);
			yst_iv_setting.setVisibility(View.VISIBLE);
		}
		if (Chat_GetScheduleModeDao.ONLYROBOT.equals(Chat_GetScheduleModeDao.showFirst)
				&& "q".equals(Chat_GetScheduleModeDao.m_o_c_type)){
			yst_btn_send2.setClickable(false);
			yst_btn_convert_user.setVisibility(View.VISIBLE);
			yst_btn_convert_user.setText("留言");
			yst_comm_title.setTextSize(14);
			
			setCustTitle("排队中，您在队伍中的第" + ServiceUsersDao.m_queue_count + "位");
		}
	}
	/**
	 * Looks the title view up again on each call and stores it, so yst_comm_title is set before
	 * any code that changes its text size.
	 */
	private void setCustTitle(String txt) {
		  yst_comm_title = (TextView) findViewById( getId( "yst_comm_title"));
		  if(yst_comm_title!=null) yst_comm_title.setText(txt);
		  else{
			  showMsg("yst_comm_title资源丢失!");
		  }
	}

	
	/**
	 * Registers with the chat server first when no registration exists, then binds every control
	 * to this activity.
	 */
	private void initViews(){
		
		 if (!XmppLogin.getInstance(this).hasReg()){
			 Lg.error("注册并登入>>>>");
			 new RegServer(this).regToServer();
		 }
		 setCustTitle("loading...");
		
	     // The queue footer is inflated here and added to the message list in initListView.
	     yst_view_queue = LayoutInflater.from(ActivityChat.this).inflate(ResUtils.getLayoutId(ActivityChat.this, "yst_include_chatnew_item_text"), null);
	     yst_view_queue.setVisibility(View.GONE);
	     
	     yst_txt_text = (TextView)yst_view_queue.findViewById(getId("yst_txt_text"));
	     yst_txt_msg = (TextView)yst_view_queue.findViewById(getId("yst_txt_msg"));
	     if(yst_txt_msg!=null){
	    	 yst_txt_msg.setOnClickListener(this);
	     }
	     
	     View yst_btn_back =  findViewById(getId("yst_btn_back"));
	     if (yst_btn_back!=null) yst_btn_back.setOnClickListener(this);
	     View yst_btn_setting = findViewById(getId("yst_btn_setting"));
	     View yst_iv_setting = findViewById(getId("yst_iv_setting"));
	     if (yst_btn_setting!=null) yst_btn_setting.setOnClickListener(this);
	     
	     yst_btn_convert_user = (TextView) findViewById(getId("yst_btn_convert_user"));
	     yst_btn_convert_user.setOnClickListener(this);
	     
	     View yst_page_error = findViewById(getId("yst_page_error"));
	     if (yst_page_error!=null) yst_page_error.setOnClickListener(this);
	     
	     netchk.init();
	     
	     yst_layout_send = findViewById(getId("yst_layout_send"));
	     yk_btn_sound = findViewById(getId("yk_btn_sound"));
	     yk_btn_sound.setOnClickListener(this);
	     yst_btn_send = findViewById(getId("yst_btn_send"));
	     yst_btn_send.setOnClickListener(this);
	     yst_btn_send.setVisibility(View.GONE);
	     
	     yst_btn_send2 = findViewById(getId("yst_btn_send2"));
	     yst_btn_send2.setOnClickListener(this); 
	     
	     yst_chatnew_btn_more = findViewById(getId("yst_chatnew_btn_more"));
	     yst_chatnew_btn_more.setOnClickListener(this);
	     yst_chatnew_btn_more.setVisibility(View.VISIBLE);
	     
	     yk_iv_imgbq = (ImageView) findViewById(getId("yk_iv_imgbq"));
	     yk_btn_imgbq = findViewById(getId("yk_btn_imgbq"));
	     yk_btn_imgbq.setOnClickListener(this);
	     
		 yst_ed_msg = (EditText)findViewById(getId("yst_ed_msg"));
		 yst_ed_msg.setOnClickListener(this);
		 yst_ed_msg.setOnTouchListener(this);
		 
		 yst_ed_msg2 = (EditText)findViewById(getId("yst_ed_msg2"));
		 yst_ed_msg2.setOnClickListener(this);
		 yst_ed_msg2.setOnTouchListener(this);
		 
		 yst_layout_imgpho_all = findViewById(getId("yst_layout_imgpho_all"));
		 findViewById(getId("yst_layout_img")).setOnClickListener(this);
		 findViewById(getId("yst_layout_pho")).setOnClickListener(this);
		 findViewById(getId("yst_layout_pos")).setOnClickListener(this);
		 findViewById(getId("yst_layout_sound")).setOnClickListener(this);
		 
		 yst_layout_audio = findViewById(getId("yst_layout_audio"));
		 yk_btn_more_audio = findViewById(getId("yk_btn_more_audio"));
		 yk_btn_more_audio.setOnClickListener(this);
		 findViewById(getId("yk_btn_key_audio")).setOnClickListener(this);
		 soundPlay = new AudioSoundChat(this,sendMsgForAudioSoundCallback());
		 
		 //隐藏faq
		 yst_page_faq = findViewById(getId("yst_page_faq"));
		 txt_faq_content_1 = (TextView)findViewById(getId("txt_faq_content_1"));
		 txt_faq_content_2 = (TextView)findViewById(getId("txt_faq_content_2"));
		 txt_faq_content_3 = (TextView)findViewById(getId("txt_faq_content_3"));
		 
		 line_faq_content_1 = findViewById(getId("line_faq_content_1"));
		 line_faq_content_2 = findViewById(getId("line_faq_content_2"));
		 line_faq_content_3 = findViewById(getId("line_faq_content_3"));

		 txt_faq_content_1.setOnClickListener(this);
		 txt_faq_content_2.setOnClickListener(this);
		 txt_faq_content_3.setOnClickListener(this);
		 hideFaq();
		 initFaqData();
		 
		 yst_layout_foot_emoj = findViewById(getId("yst_layout_foot_emoj"));
		 
		 // Must run after yst_btn_send2 is bound and the title is set above, since it uses both.
		 setConvertStatus(0);
		 
		 yst_chat_container_pjview = findViewById(getId("yst_chat_container_robot_pjview"));
		 View yst_robot_pj_end =  findViewById(getId("yst_robot_pj_end"));
		 View yst_robot_pj_cancel = findViewById(getId("yst_robot_pj_cancel"));
		 View yst_robot_pj_yes = findViewById(getId("yst_robot_pj_yes"));
		 View yst_robot_pj_no = findViewById(getId("yst_robot_pj_no"));
		 yst_robot_pj_end.setOnClickListener(this);
		 yst_robot_pj_cancel.setOnClickListener(this);
		 yst_robot_pj_yes.setOnClickListener(this);
		 yst_robot_pj_no.setOnClickListener(this);
		 
		 yst_chat_container_login = findViewById(getId("yst_chat_container_login"));
		 View yst_btn_login = findViewById(getId("yst_btn_login"));
		 View yst_login_close = findViewById(getId("yst_login_close"));
		 yst_login_close.setOnClickListener(this);
		 yst_btn_login.setOnClickListener(this);
		 // The login panel appears only when m_is_login is "2".
		 if ("2".equals(ServiceUsersDao.m_is_login)){
			 yst_chat_container_login.setVisibility(View.VISIBLE);
			 yst_chat_container_login.setClickable(true);
			 yst_chat_container_login.setOnClickListener(this);
		 }else{
			 yst_chat_container_login.setVisibility(View.GONE);
		 }
		
		 yst_chat_container_endsession = findViewById(getId("yst_chat_container_endsession"));
		 yst_chat_container_endsession.setVisibility(View.GONE);
		 View yst_endsession_end = findViewById(getId("yst_endsession_end"));
		 View yst_endsession_return = findViewById(getId("yst_endsession_return"));
		 yst_endsession_check = findViewById(getId("yst_endsession_check"));
		 yst_endsession_check.setOnClickListener(this);
		 yst_endsession_end.setOnClickListener(this);
		 yst_endsession_return.setOnClickListener(this);
		 
		 yst_chat_container_pfview = findViewById(getId("yst_chat_container_pfview"));
		 yst_chat_container_pfview.setVisibility(View.GONE);
		 View yst_btn_pf_start_1 = findViewById(getId("yst_pf_1"));
		 View yst_btn_pf_start_2 = findViewById(getId("yst_pf_2"));
		 View yst_btn_pf_start_3 = findViewById(getId("yst_pf_3"));
		 View yst_btn_pf_start_4 = findViewById(getId("yst_pf_4"));
		 View yst_btn_pf_start_5 = findViewById(getId("yst_pf_5"));
		 yst_btn_pf_start_1.setOnClickListener(this);
		 yst_btn_pf_start_2.setOnClickListener(this);
		 yst_btn_pf_start_3.setOnClickListener(this);
		 yst_btn_pf_start_4.setOnClickListener(this);
		 yst_btn_pf_start_5.setOnClickListener(this);
		 
		 yst_chat_container_endsession.setOnTouchListener(touchListener);
		 yst_chat_container_pfview.setOnTouchListener(touchListener);
		 yst_chat_container_pjview.setOnTouchListener(touchListener);
		 
		 yst_chat_container_correlation = findViewById(getId("yst_chat_container_correlation"));
		 yst_lv_correlation= (ListView) findViewById(getId("yst_lv_correlation"));
		 
		 yst_ed_msg.setOnKeyListener(onKeyListener);
	}
	
	/**
	 * A touch on a panel's backdrop hides it; the end-session and rating panels consume the touch,
	 * the robot and suggestion panels let it pass on.
	 */
	OnTouchListener touchListener = new OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v.getId() == getId("yst_chat_container_endsession")){
				yst_chat_container_endsession.setVisibility(View.GONE);
				return true;
			}else if (v.getId() == getId("yst_chat_container_pfview")){
				yst_chat_container_pfview.setVisibility(View.GONE);
				return true;
			}
			else if (v.getId() == getId("yst_chat_container_robot_pjview")){
				yst_chat_container_pjview.setVisibility(View.GONE);
			}else if(v.getId() == getId("yst_chat_container_correlation")){
				yst_chat_container_correlation.setVisibility(View.GONE);
			}
			return false;
		}};
	
	/**
	 * Hooks the adapter calls back into: resend, profile, and, only in robot mode, showing the
	 * answer to a tapped related question or asking the robot a new one.
	 */
	ChatAdapter.ICallback_chat callback_ada = new ChatAdapter.ICallback_chat(){
		
		@Override
		public void onSendFileMsg(AdaWrap vAdaWrap, View view,
				ChatMsgBean info, int index) {
			
			reSendFileMsg(view, info, index);
			
		}

		@Override
		public void showSettingInfo(ChatMsgBean info) {
    		showUserInfo(info);
			
		}

		@Override
		public void reSend(String msgId, String msg, ChatMsgBean info) {
			reSendFileMsg(info);
		
		}

		@Override
		public void addNewRecMsg(String msg, String relationQuestion) {
			if (mRobotModel){
				saveMyRecMsg(msg, relationQuestion, true);
			}
		}
		@Override
		public void sendMsg(String msg) {
			if (mRobotModel){
				sendMsgByRobot(System.currentTimeMillis()+"",msg,true);//发消息给机器人
			}
		}
	};
	
	private SwipeRefreshLayout swipeRefreshLayout;
	ListView mListView;
	ChatAdapter mChatAdapter;
	List<ChatMsgBean> mList;
	
	/**
	 * Next history page to load; initListView loads page 1 and each pull-to-refresh loads the
	 * next.
	 */
	int mPageIndex=1;
	/**
	 * Loads the first history page, adds the queue footer, attaches ChatAdapter and makes a tapped
	 * suggestion send its full question text.
	 */
	private void initListView() {
		
		swipeRefreshLayout=(SwipeRefreshLayout) findViewById(getId("swipeLayout"));
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_green_light, android.R.color.holo_red_light,
											          android.R.color.holo_green_light, android.R.color.holo_red_light);
		swipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
		swipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				if(isEndRefresh){
					swipeRefreshLayout.setRefreshing(false);
				}else{
					addNewData();
				}
			}
		});
		
		mListView=(ListView) findViewById(getId("yst_listView"));
		mList = dao_chat.getData(mToChatUserNo,getToUID(mSubject),mPageIndex++);
		
		for(ChatMsgBean chatMsgBean : mList){
			if(chatMsgBean.message.indexOf("{\"type\":\"endSession\"")>0){
				mList.remove(chatMsgBean);
			}
		}
		// The footer is added before setAdapter, which older ListView versions require.
		mListView.addFooterView(yst_view_queue);
		
		mChatAdapter=new ChatAdapter(this, mList, callback_ada,mToChatUserImg,mRobotImg);
		mListView.setAdapter(mChatAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos,
					long arg3) {
				System.out.println(">>>>>setOnItemClickListener/pos="+pos+",arg3="+arg3);
			}});
		
		mListView.setOnItemLongClickListener( new OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos,long arg3) 
			{
				System.out.println(">>>>>setOnItemLongClickListener/pos="+pos+",arg3="+arg3);
				return false;
			}});
		
		yst_lv_correlation.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				yst_chat_container_correlation.setVisibility(View.GONE);
				
				sendMsg(""+System.currentTimeMillis(), mRobotCorrelationDao.mData.get(position).getOrignal() , true);
				
			}
		});
		
    	registerForContextMenu(mListView);//长按菜单
    	
    	gotoBottom();
		
	}
	/**
	 * Set once a page comes back empty; later pulls only stop the spinner.
	 */
	private boolean isEndRefresh=false;
	List<ChatMsgBean> mList_new;
	/**
	 * Loads the next page on a worker thread, waits 1 s, then on the main thread prepends it and
	 * selects the last newly loaded row so the view stays where the reader was.
	 */
	protected void addNewData() {
		final Handler vhandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				try{
					if(mList_new.size()==0){
						isEndRefresh=true;
						swipeRefreshLayout.setRefreshing(false);
					}else{
						mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
						
						mList.addAll(0,mList_new);
						mChatAdapter.notifyDataSetChanged();
						
						int pos = mList_new.size();
						if(pos>1){
							mListView.setSelection(pos-1);
						}
					}
				}finally{
					swipeRefreshLayout.setRefreshing(false);
				}
				
			}
		};
		
		new Thread(){
			@Override
			public void run() {
				mList_new = dao_chat.getData(mToChatUserNo,getToUID(mSubject),mPageIndex++);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				vhandler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	///==============================================================
	///FAQ
	///==============================================================
	private Faq_TitleDao dao_title ;
	private Faq_DtlDao mFaq_DtlDao;
	
	//初始化常用FAQ问题
	private void initFaqData(){
		if (dao_title==null) dao_title=new Faq_TitleDao(this);
		if (mFaq_DtlDao==null) mFaq_DtlDao = new Faq_DtlDao(this);
		
		if ( mIsServiceUsers && dao_title.findList().size()==0){
			new FaqListDao(this).loadData(null);
		}
	}
	
	/**
	 * Shows up to three titles matching the text, each at alpha 180 of 255. Example: five matches
	 * show the first three; none hides the FAQ page.
	 */
	private void loadFaqList(String searchTxt){
		if (yst_page_faq == null) return ;
		txt_faq_content_1.setVisibility(View.GONE);
		line_faq_content_1.setVisibility(View.GONE);
		txt_faq_content_2.setVisibility(View.GONE);
		line_faq_content_2.setVisibility(View.GONE);
		txt_faq_content_3.setVisibility(View.GONE);
		line_faq_content_3.setVisibility(View.GONE);

		if (mFaq_DtlDao== null){
			mFaq_DtlDao = new Faq_DtlDao(this);
		}
		List<FaqDtlBean> list = mFaq_DtlDao.searchTitle(searchTxt);
		if (list.size() > 0){
			showFaq();
		}
		else{
			hideFaq();
		}
		int cnt = 1;
		for (FaqDtlBean bean : list){
			if (cnt == 1){
				txt_faq_content_1.setText(bean.title);
				txt_faq_content_1.setTag(bean.title);
				txt_faq_content_1.getBackground().setAlpha(180);//0~255透明度值
				txt_faq_content_1.setVisibility(View.VISIBLE);
				line_faq_content_1.setVisibility(View.VISIBLE);
			}else if (cnt == 2){
				txt_faq_content_2.setText(bean.title);
				txt_faq_content_2.setTag(bean.title);
				txt_faq_content_2.getBackground().setAlpha(180);//0~255透明度值
				txt_faq_content_2.setVisibility(View.VISIBLE);
				line_faq_content_2.setVisibility(View.VISIBLE);
			}else if (cnt == 3){
				txt_faq_content_3.setText(bean.title);
				txt_faq_content_3.setTag(bean.title);
				txt_faq_content_3.getBackground().setAlpha(180);//0~255透明度值
				txt_faq_content_3.setVisibility(View.VISIBLE);
				line_faq_content_3.setVisibility(View.VISIBLE);
			}
			if (cnt >= 3){
				break;
			}
			cnt++;
		}
	}
	
	private void hideFaq(){
		if(yst_page_faq!=null)
		yst_page_faq.setVisibility(View.GONE);
	}
	
	private void showFaq() {
		if(yst_page_faq!=null)
		yst_page_faq.setVisibility(View.VISIBLE);
	}
	
	///==================================================================
	
	class ActPagerAdapter extends PagerAdapter{
		List<View> list=new ArrayList<View>();
		public ActPagerAdapter(ArrayList<View> list){
			this.list=list;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(list.get(position)); 
		}
		@Override
		public boolean isViewFromObject(View v, Object obj) {
			return v==obj;
		}
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Object instantiateItem(View container, int position) {
			 ViewPager pViewPager = ((ViewPager)container);
		        pViewPager.addView(list.get(position)); 
		        return list.get(position);
		}
	}
	
	/**
	 * One emoji page, whose include_chat_event1 subtree is wired for clicks through getView.
	 */
	private ArrayList<View> getPagerViews() {
		ArrayList<View> list =new ArrayList<View>();
		list.add( getView("yst_include_chat_foot_emoimgs_viewpager_item1"));
		return list;
	}
	private View getView(String layoutID){
		View layout = getLayoutInflater().inflate(ResUtils.getLayoutId(this, layoutID), null);
		if (layout != null){
			initImageClick(layout.findViewById(getId("include_chat_event1")));
		}
		return layout;
	}
	
	protected boolean isShowKeyBoard() {
		return KeyBoaardUtils.isShowKeyBoard(this);
	}
	
	protected void hideKeyBoard() {
		KeyBoaardUtils.hideKeyBoard(this);
	}
	
	/**
	 * Only agent mode moves focus to the first edit box.
	 */
	protected void showKeyBoard() {
		KeyBoaardUtils.showKeyBoard(this);
		try {
			if(!mRobotModel){
				yst_ed_msg.setFocusable(true);
				yst_ed_msg.setFocusableInTouchMode(true);
				yst_ed_msg.requestFocus();
			}
			
		} catch (Exception e) {
		}
	}
	
	
	protected boolean isEmpty(String msg) {
		return StringUtils.isEmpty(msg);
	}
	
	protected boolean isNotEmpty(String msg) {
		return !isEmpty(msg);
	} 
	
	/**
	 * Loading dialog used for the login and location waits.
	 */
	DialogUtils dailog = new DialogUtils(this);
	protected void showDailog(String msg) {
		dailog.showDailogLoading(msg);
	}
	protected void hideDailog() {
		dailog.hideDailogLoading();
	}
	
	protected void showMsg(String string) {
		Toast.makeText(this, string, Toast.LENGTH_LONG).show();
	}

	protected void debug(String msg) {
		Lg.debug(msg);
	}
	
	protected void error(String msg) {
		Lg.error(msg);
	}
	protected void error(Exception e) {
		Lg.error(e);
	}
	
}
