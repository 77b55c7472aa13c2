/*
 * A singleton that returns the app-activity records from AppStartInfoDao as JSON array text,
 * turning any error into an empty string.
 */
package com.torvero.yst.dao.beans;

import android.content.Context;

import com.torvero.yst.dao.sys.AppStartInfoDao;
import com.torvero.yst.utils.Lg;

/**
 * 提交给服务端的统计数据
 */
public class SendHideChatTools {
	private static SendHideChatTools instance;
	private Context context;

	private SendHideChatTools(Context context) {
		// Keeps the first caller's context as given, without switching to the application context.
		this.context = context;
	}

	public static synchronized SendHideChatTools getIntance(Context context) {
		if (instance == null) {
			instance = new SendHideChatTools(context);
		}
		return instance;
	}

	/**
	 * APP活跃时间记录(AppStartInfo), JSON数组文本
	 */
	public String getAppStartInfo() {
		try {
			return AppStartInfoDao.getInstance(context).getListData().toString();
		} catch (Exception e) {
			Lg.error(e);
			return "";
		}
	}
}
