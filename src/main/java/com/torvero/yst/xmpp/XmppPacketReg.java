package com.torvero.yst.xmpp;

import android.content.Context;
import android.os.Handler;

import com.torvero.yst.api.BaseApi;
import com.torvero.yst.api.Const;
import com.torvero.yst.dao.ChatMsgListDao;
import com.torvero.yst.dao.PutTmtDao;
import com.torvero.yst.dao.ServiceUsersDao;
import com.torvero.yst.dao.UserInfoDao;
import com.torvero.yst.dao.Yst_BaseDao;
import com.torvero.yst.dao.beans.SendHideChatTools;
import com.torvero.yst.dao.beans.ServiceUserBean;
import com.torvero.yst.dao.goods.GoodsInfoDao;
import com.torvero.yst.listener.ListenerManager;
import com.torvero.yst.listener.NotiListener;
import com.torvero.yst.utils.Lg;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 接收消息: the one packet listener of the current connection. Smack calls it on its own thread:
 * the database work runs there, the listeners and notifications are posted to the main looper.
 */
public class XmppPacketReg {

	private static XmppPacketReg instance;

	private Context context;
	private Handler mHandler;
	private XMPPConnection mRegConnection;
	private PacketListener mPacketListener;
	private UserInfoDao dao_userInfo;

	private XmppPacketReg(Context context) {
		this.context = context.getApplicationContext();
		mHandler = new Handler(this.context.getMainLooper());
	}

	public static synchronized XmppPacketReg getInstance(Context context) {
		if (instance == null) {
			instance = new XmppPacketReg(context);
		}
		return instance;
	}

	/**
	 * Adds the listener to the current connection, removing the one added before.
	 */
	public synchronized void regMsgListener() {
		unRegListener();
		mRegConnection = XmppConnUtils.getInstance(context).getConnectObj();
		mPacketListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				try {
					onMessage((Message) packet);
				} catch (Exception e) {
					error(e);
				}
			}
		};
		mRegConnection.addPacketListener(mPacketListener, new PacketTypeFilter(Message.class));
		debug("消息监听已注册");
	}

	public synchronized void unRegListener() {
		if (mRegConnection != null && mPacketListener != null) {
			mRegConnection.removePacketListener(mPacketListener);
		}
		mRegConnection = null;
		mPacketListener = null;
	}

	private void onMessage(final Message msg) {
		final String from = msg.getFrom() == null ? "" : msg.getFrom();
		String name = StringUtils.parseName(from);
		final String sendUser = name.length() > 0 ? name : from;
		final String msgId = msg.getPacketID() == null ? "_" + System.currentTimeMillis() : msg.getPacketID();
		final String body = msg.getBody();
		final String fromMD5 = getFromUID(msg.getSubject());
		final String toMD5 = getToUID(msg.getSubject());
		final String stamp = "";
		final String fullMsg = msg.toXML();
		debug("rec:" + msg.getType() + "," + from + "," + msgId + "," + body);

		if (msg.getType() == Message.Type.error) {
			post(new Runnable() {
				public void run() {
					// On the main thread: after the sender has stored the message (XmppSendMsg stores it once sent).
					new ChatMsgListDao(context).updateErrorMsg(msgId);
					ListenerManager.getInstance().onFailed(msgId, fullMsg);
				}
			});
			return;
		}
		if (body == null) {
			return;
		}

		if (msg.getType() == Message.Type.groupchat) {
			post(new Runnable() {
				public void run() {
					ListenerManager.getInstance().onGroupChatMsg(StringUtils.parseResource(from), sendUser, msgId, body, stamp, fullMsg);
					NotiListener.showNotification(context, sendUser, fromMD5, body, true, NotiListener.Noti_type.CHAT_GROUP);
				}
			});
			return;
		}

		// 系统消息: 回执、邀请、转接、结束会话、上下线
		String type = null;
		if ("[已收到]".equals(body)) {
			type = "receipt";
		} else if (ChatProtocol.isInvite(body)) {
			type = "invite";
		} else if (ChatProtocol.isTransfer(body)) {
			type = "transfer";
		} else if (ChatProtocol.isEndSession(body)) {
			type = "endSession";
		} else if (ChatProtocol.CHAT_PRO_ONLINE.equals(body) || ChatProtocol.CHAT_PRO_OFFLINE.equals(body)) {
			type = "online";
			new ServiceUsersDao(context).updateOnline(sendUser, ChatProtocol.CHAT_PRO_ONLINE.equals(body));
		} else if (ChatProtocol.isGetTrack(body) || ChatProtocol.isGetPositionTrack(body)
				|| ChatProtocol.isGetLocal(body) || ChatProtocol.isGetAppTotal(body)) {
			post(new Runnable() {
				public void run() {
					answerAgent(sendUser, body);
				}
			});
			return;
		} else if (ChatProtocol.isHideProtocol(body)) {
			debug("隐藏协议:" + body);
			return;
		} else if (msg.getType() == Message.Type.headline) {
			type = msg.getType().toString();
		}
		if (type != null) {
			final String otherType = type;
			post(new Runnable() {
				public void run() {
					if ("receipt".equals(otherType)) {
						// As for errors: after the sender has stored the message.
						new ChatMsgListDao(context).updateSucessMsgToDb(msgId);
					}
					ListenerManager.getInstance().onOtherMsg(otherType, sendUser, msgId, body, stamp, fullMsg);
				}
			});
			return;
		}

		// 单聊消息
		ChatMsgListDao dao_chat = new ChatMsgListDao(context);
		if (dao_chat.existsMsgId(msgId)) {
			debug("重复的消息:" + msgId);
			return;
		}
		dao_chat.insertRecMsg(sendUser, Const.sta_userNo, body, msgId, fromMD5, toMD5);
		final ServiceUsersDao dao_servers = new ServiceUsersDao(context);
		final boolean hasUser = dao_servers.exists(sendUser);
		post(new Runnable() {
			public void run() {
				if (hasUser) {
					notiMsgChg(dao_servers, sendUser, fromMD5, body);
				} else {
					addServiceUser(dao_servers, sendUser, fromMD5, body);
				}
				ListenerManager.getInstance().onSingleChatMsg(sendUser, fromMD5, msgId, body, stamp, fullMsg);
				NotiListener.showNotification(context, sendUser, fromMD5, body, true,
						fromMD5.length() == 0 ? NotiListener.Noti_type.CHAT_SERVER : NotiListener.Noti_type.CHAT_DOT2DOT);
			}
		});
	}

	/**
	 * 坐席的查询: 商品浏览轨迹(track)、APP统计(total)上传; 位置由主程序的 LocalListener 取得,
	 * getLocation 以隐藏消息回给坐席, getPositionTrack 上传(map)。
	 */
	private void answerAgent(final String sendUser, final String body) {
		try {
			if (ChatProtocol.isGetTrack(body)) {
				PutTmtDao.getIntance(context).postData(PutTmtDao.TmtType.track, GoodsInfoDao.getInstance(context).getListData(1, 20).toString(), null);
			} else if (ChatProtocol.isGetAppTotal(body)) {
				PutTmtDao.getIntance(context).postData(PutTmtDao.TmtType.total, SendHideChatTools.getIntance(context).getAppStartInfo(), null);
			} else if (BaseApi.instance.getListenerLocal() != null) {
				BaseApi.instance.getListenerLocal().onExec(new BaseApi.LocalListener() {
					public void onExec(BaseApi.LocalListener listener) {
					}

					public void onSucess(double lat, double lng, String addr) {
						String local = String.format(ChatProtocol.CHAT_PRO_LOCAL, lat, lng);
						if (ChatProtocol.isGetLocal(body)) {
							BaseApi.instance.sendHideMsg(sendUser, local);
						} else {
							PutTmtDao.getIntance(context).postData(PutTmtDao.TmtType.map, local, null);
						}
					}
				});
			}
		} catch (Exception e) {
			error(e);
		}
	}

	/**
	 * 未读数变化
	 */
	private void notiMsgChg(ServiceUsersDao dao_servers, String sendUser, String fromMD5, String body) {
		ServiceUserBean user = dao_servers.getUserBean(sendUser);
		String cnt = user == null ? "0" : user.msgCnt;
		ListenerManager.getInstance().notiChg_MsgChg(sendUser, fromMD5, body, cnt);
	}

	/**
	 * 坐席不在列表中: 取坐席信息, 加入列表(未读数1)
	 */
	private void addServiceUser(final ServiceUsersDao dao_servers, final String sendUser, final String fromMD5, final String body) {
		if (dao_userInfo == null) {
			dao_userInfo = new UserInfoDao(context);
		}
		dao_userInfo.openfireId = sendUser;
		dao_userInfo.loadData(new Yst_BaseDao.IDaoCallback() {
			@Override
			public void exec(boolean success, Object obj) {
				if (success) {
					dao_userInfo.insertToList(sendUser);
					notiMsgChg(dao_servers, sendUser, fromMD5, body);
				} else {
					error("坐席信息获取失败:" + sendUser + "," + obj);
				}
			}
		});
	}

	private void post(Runnable r) {
		mHandler.post(r);
	}

	/**
	 * "12_34" gives "12"; without "_" after index 0 it gives "".
	 */
	private String getFromUID(String subject) {
		if (subject != null && subject.indexOf("_") > 0) {
			return subject.substring(0, subject.indexOf("_"));
		}
		return "";
	}

	private String getToUID(String subject) {
		if (subject != null && subject.indexOf("_") > 0) {
			return subject.substring(subject.indexOf("_") + 1);
		}
		return "";
	}

	protected void debug(String string) {
		if (Const.getDebugXmpp())
			Lg.debug(this.getClass().getSimpleName() + ">>    " + string);
	}

	protected void error(String string) {
		if (Const.getDebugXmpp())
			Lg.error(this.getClass().getSimpleName() + ">>    " + string);
	}

	protected void error(Exception e) {
		if (Const.getDebugXmpp())
			Lg.error(e);
	}
}
