/*
 * Sends a log message to a remote HTTP endpoint, normally on a background thread after a
 * three-second delay, and stops sending for a while after a failed request. postMsg checks the
 * shared static flag mLogSystemHasError together with isRecent. postMsgSync sets that flag when
 * the request throws. The thread then records the failure time through JustRunUtils under the key
 * "recentHasErrorForLog". encode URL-encodes each query parameter.
 */
package com.torvero.yst.utils;

import android.content.Context;

import com.torvero.yst.api.Const;

import java.net.URLEncoder;

/**
 * 上报日志工具类
 */

public class LogPost {
	private static boolean mDebug = false;//开发时设置为true;
	public static final String mProjectName = "youke";
	private static boolean mLogSystemHasError;//上报日志出错后，在10小时内不再请求上报日志接口。

	/** projectType为异常类型url为日志内容 */
	public static void postMsg(Context context, String type, String msg) {
		// Returns early only when a failure was flagged and its stored time is still within the
		// window. Otherwise the flag is cleared so that this attempt can run.
		if (mLogSystemHasError && isRecent(context)) {
			return;
		}
		mLogSystemHasError = false;
		try {
			new Thread() {
				@Override
				public void run() {
					try {//稍微延迟一下。
						sleep(3000L);
					} catch (InterruptedException e) {

					}
					postMsgSync(type, msg);
					// A failure starts the ten-hour window that isRecent checks.
					if (mLogSystemHasError && context != null) JustRunUtils.setJustHasRun(context, "recentHasErrorForLog", DateUtils.now());
				}
			}.start();
		} catch (Exception e) {
			if (mDebug) e.printStackTrace();
			// If creating or starting the thread throws, the request runs at once on the caller's
			// thread, with no delay.
			postMsgSync(type, msg);
		}
	}

	private static boolean isRecent(Context context) {
		if (context == null) return false;
		return JustRunUtils.justHasRunMin(context, "recentHasErrorForLog", 600);//10小时内不提交异常
	}

	public static void postMsgSync(String type, String msg) {
		try {
			// The system property yst.log.url, when set, replaces the default endpoint.
			String url = System.getProperty("yst.log.url", "http://203.0.113.1/" + "log_system/" + "log");
			// Debug output is turned off only for this request. Both the success and the failure
			// paths set it back to Const.debug.
			HttpJsonUtils.isDebug = false;
			HttpJsonUtils.getResultStr(
					url + "?projectName=" + encode(mProjectName)
							+ "&projectType=" + encode(type)
									+ "&url=" + encode("5.0.0_" + msg));
			if (mDebug) System.out.println("\u63d0\u4ea4\u9519\u8bef\u65e5\u5fd7\u5230\u540e\u53f0\u4e86\u3002");
			HttpJsonUtils.isDebug = Const.debug;
		} catch (Exception e) {
			if (mDebug) Lg.error("_________post to log system error!" + e);
			if (mDebug) e.printStackTrace();
			mLogSystemHasError = true;//日志系统有bug
			HttpJsonUtils.isDebug = Const.debug;
		}
	}

	public static String encode(String text) {
		// A null value still appears in the query, but with an empty value.
		if (text == null) return "";
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (Exception e) {
			// If encoding fails, the raw text is returned, for example "a b" instead of "a+b".
			return text;
		}
	}
}
