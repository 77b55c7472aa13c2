/*
 * Lazily created singleton that keeps four independent listener lists: message updates, incoming
 * chat messages, general change notices and network or login status. Each list has add, remove-one
 * and clear methods. Each notify method calls every listener in that list in registration order,
 * on the caller's thread. The lists are plain ArrayLists with no locking. A callback must not add
 * or remove listeners on the list being notified, because the loop's iterator then throws
 * ConcurrentModificationException.
 */
package com.torvero.yst.listener;

import com.torvero.yst.api.BaseApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** 订阅者模式 */
public class ListenerManager {

	private ListenerManager() {
	}

	/**
	 * volatile lets the double-checked locking in getInstance hand other threads a fully built
	 * instance.
	 */
	private static volatile ListenerManager instance = null;

	public static ListenerManager getInstance() {
		if (instance == null) {
			synchronized (ListenerManager.class) {
				// The second check inside the lock keeps two threads that both passed the first
				// check from creating two instances.
				if (instance == null) {
					instance = new ListenerManager();
				}
			}
		}
		return instance;
	}

	/** 通知消息更新 */
	public void notiChg_MsgUpdate(JSONObject json, int chatType) {
		for (ListenerMsgUpdate item : mList_MsgUpdate) {
			// Both values reach listeners as text through string concatenation, so a null json
			// arrives as "null".
			item.notiChg(json + "", chatType + "");
		}
	}

	/**
	 * Listeners here receive exactly two values through notiChg: the JSON text first, then the
	 * chat type.
	 */
	List<ListenerMsgUpdate> mList_MsgUpdate = new ArrayList<ListenerMsgUpdate>();

	public void addListenerMsgUpdate(ListenerMsgUpdate vListener) {
		// Duplicates are not checked, so a listener added twice is notified twice.
		mList_MsgUpdate.add(vListener);
	}

	public void removeListenerMsgUpdate(ListenerMsgUpdate vListener) {
		// ArrayList.remove drops only the first entry equal to the argument, so one copy of a
		// duplicate stays.
		mList_MsgUpdate.remove(vListener);
	}

	/** 移除所有 */
	public void removeListenerMsgUpdate() {
		mList_MsgUpdate.clear();
	}

	// ************************** 收到msg *******************************

	List<BaseApi.MessageListener> msgListener = new ArrayList<BaseApi.MessageListener>();

	public void addMessageListener(BaseApi.MessageListener vListener) {
		msgListener.add(vListener);
	}

	public void removeMessageListener(BaseApi.MessageListener vListener) {
		msgListener.remove(vListener);
	}

	/** 移除所有 */
	public void removeMessageListener() {
		msgListener.clear();
	}

	public void onSingleChatMsg(String from, String sendMD5Id, String msgId,
			String msg, String stamp, String fullMsg) {
		// Every message listener gets the same arguments, in registration order. A listener that
		// throws stops the ones after it.
		for (BaseApi.MessageListener item : msgListener) {
			item.onSingleChatMsg(from, sendMD5Id, msgId, msg, stamp, fullMsg);
		}
	}

	public void onGroupChatMsg(String from, String mucId, String msgId,
			String msg, String stamp, String fullMsg) {
		for (BaseApi.MessageListener item : msgListener) {
			item.onGroupChatMsg(from, mucId, msgId, msg, stamp, fullMsg);
		}
	}

	public void onOtherMsg(String type, String from, String msgId, String msg,
			String stamp, String fullMsg) {
		for (BaseApi.MessageListener item : msgListener) {
			item.onOtherMsg(type, from, msgId, msg, stamp, fullMsg);
		}
	}

	public void onFailed(String msgId, String fullMsg) {
		for (BaseApi.MessageListener item : msgListener) {
			item.onFailed(msgId, fullMsg);
		}
	}

	// ************************** 通用变更通知 *******************************
	List<IListener_Noti> mListenerMsgChg = new ArrayList<IListener_Noti>();

	public void addListenerMsgChg(IListener_Noti vListener) {
		mListenerMsgChg.add(vListener);
	}

	public void removeListenerMsgChg(IListener_Noti vListener) {
		mListenerMsgChg.remove(vListener);
	}

	/** 移除所有 */
	public void removeListenerMsgChg() {
		mListenerMsgChg.clear();
	}

	/** 通知消息变更 */
	public void notiChg_MsgChg(String... values) {
		for (IListener_Noti item : mListenerMsgChg) {
			// The varargs array is passed through as is, so all listeners share the same array
			// instance.
			item.notiChg(values);
		}
	}

	// ************************** 网络状态 *******************************

	public void notiNetworkOpen() {
		// The eight network notifiers differ only in which ListenerNetworkStatus method they call.
		for (ListenerNetworkStatus item : mListenerNetworkStatus) {
			item.onNetworkOpen();
		}
	}

	public void notiNetworkClose() {
		for (ListenerNetworkStatus item : mListenerNetworkStatus) {
			item.onNetworkClose();
		}
	}

	public void notiConnecting() {
		for (ListenerNetworkStatus item : mListenerNetworkStatus) {
			item.onConnecting();
		}
	}

	public void notiConnectSucess() {
		for (ListenerNetworkStatus item : mListenerNetworkStatus) {
			item.onConnectSucess();
		}
	}

	public void notiConnectFailed() {
		for (ListenerNetworkStatus item : mListenerNetworkStatus) {
			item.onConnectFailed();
		}
	}

	public void notiLogining() {
		for (ListenerNetworkStatus item : mListenerNetworkStatus) {
			item.onLogining();
		}
	}

	public void notiLoginSucess() {
		for (ListenerNetworkStatus item : mListenerNetworkStatus) {
			item.onLoginSucess();
		}
	}

	public void notiLoginFailed() {
		for (ListenerNetworkStatus item : mListenerNetworkStatus) {
			item.onLoginFailed();
		}
	}

	/**
	 * The list is declared after the methods that use it, but field initializers still run when
	 * the constructor runs.
	 */
	List<ListenerNetworkStatus> mListenerNetworkStatus = new ArrayList<ListenerNetworkStatus>();

	public void addListenerNetworkStatus(ListenerNetworkStatus vListener) {
		mListenerNetworkStatus.add(vListener);
	}

	public void removeListenerNetworkStatus(ListenerNetworkStatus vListener) {
		mListenerNetworkStatus.remove(vListener);
	}

	/** 移除所有 */
	public void removeListenerNetworkStatus() {
		mListenerNetworkStatus.clear();
	}

	// ************************** 接口回调声明 *******************************

	public interface IListener_Noti {
		public abstract void notiChg(String... values);
	}

	/**
	 * Adds no method of its own; it keeps message-update listeners as a separate type with their
	 * own list, apart from general change listeners.
	 */
	public interface ListenerMsgUpdate extends IListener_Noti {
	}

	public interface ListenerNetworkStatus {
		public abstract void onNetworkOpen();

		public abstract void onNetworkClose();

		public abstract void onConnecting();

		public abstract void onConnectSucess();

		public abstract void onConnectFailed();

		public abstract void onLogining();

		public abstract void onLoginSucess();

		public abstract void onLoginFailed();
	}

}
