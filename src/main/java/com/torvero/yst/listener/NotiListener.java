/*
 * Decides whether an incoming chat message raises a notification, then passes it to one static
 * callback. showNotification drops hidden protocol messages and messages from the peer held in
 * mChatNotiID. It also drops everything unless mChatNotiID equals "isNeedNotify". It then allows
 * at most one notification per 2 seconds, looks up the sender's display name, and builds the text
 * according to the message kind.
 */
package com.torvero.yst.listener;

import android.content.Context;

import com.torvero.yst.dao.ServiceUsersDao;
import com.torvero.yst.dao.beans.ServiceUserBean;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.xmpp.ChatProtocol;

public class NotiListener {
	/**
	 * Holds either the id of the open chat or the marker "isNeedNotify". Notifications go out only
	 * while it holds the marker.
	 */
	public static String mChatNotiID = null;

	public enum Noti_type {
		CHAT_SERVER, CHAT_DOT2DOT, CHAT_GROUP,;
	}

	public interface INotiCallback {
		void noti(String from, String fromMD5Uid, String name, String tips, Noti_type type);

		void clear();
	}

	static INotiCallback mNotiCallback;

	public static void setNotiListener(INotiCallback callback) {
		NotiListener.mNotiCallback = callback;
	}

	private static long lastClickTime;// 最后一次点击的时间

	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		// The window counts from the last allowed call, because lastClickTime is not updated when
		// the call is suppressed. If a call is allowed at t=0, a call at 1500 ms is suppressed and
		// one at 2000 ms is allowed. A difference of 0 ms counts as allowed.
		if (0 < timeD && timeD < 2000) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/** 设置通知 */
	public static void showNotification(Context context, String from, String fromMD5Uid, String msgStr,
			boolean isViewNoti, Noti_type type) {
		if (mNotiCallback == null)
			return;
		// 隐藏信息类
		if (ChatProtocol.isHideProtocol(msgStr)) {
			return;
		}
		if (mChatNotiID != null && mChatNotiID.equals(from)) {
			System.out.println("当前在聊天界面，不做任何事情");
			return;
		}
		if ("isNeedNotify".equals(mChatNotiID)) {

			// 限制2秒钟只能通知一次
			if (isFastDoubleClick()) {
				return;
			}

			/** 通知状态栏 */
			String sendName = getSendUserName(context, from, fromMD5Uid);
			mNotiCallback.noti(from, fromMD5Uid, sendName, getFormatMsg(context, sendName, msgStr), type);
		}
	}

	/** 获取发送者的姓名 */
	private static String getSendUserName(Context context, String from, String fromMD5Uid) {
		// The DAO is created on first use with the first context given, and is reused afterwards.
		if (dao_servers == null)
			dao_servers = new ServiceUsersDao(context);
		ServiceUserBean user = dao_servers.getUserBean(from);
		if (user != null) {
			String res = user.name;
			Lg.debug(from + "的通知栏姓名:" + res);
			if (res == null || res.length() == 0) {
				// "客服" is the fallback when there is no user record or the name is empty.
				return "客服";
			}
			return res;
		} else {
			return "客服";
		}
	}

	private static ServiceUsersDao dao_servers;

	// 清空通知栏
	public static void clearNotification(Context context) {
		if (mNotiCallback != null) {
			mNotiCallback.clear();
		}
	}

	/** 格式化消息(类型多样化) */
	private static String getFormatMsg(Context context, String sendName, String msgStr) {
		String res = "";
		if (ChatProtocol.isImgFile(msgStr)) {
			res = sendName + " 发来图片";
		} else if (ChatProtocol.isAudioFile(msgStr)) {
			res = sendName + " 发来语音";
		} else if (ChatProtocol.isVideoFile(msgStr)) {
			res = sendName + " 发来视频";
		} else if (ChatProtocol.isMapPos(msgStr)) {
			res = sendName + " 发来位置";
		} else if (msgStr != null && msgStr.indexOf("[") != -1 && msgStr.indexOf("]") != -1) {
			res = sendName + " 发来表情";
		} else if (ChatProtocol.isChatPro(msgStr)) {
			// Protocol messages get empty text, but the callback is still invoked with it.
			res = "";
		} else {
			res = sendName + " 发来消息:" + msgStr;
		}
		return res;
	}

}
