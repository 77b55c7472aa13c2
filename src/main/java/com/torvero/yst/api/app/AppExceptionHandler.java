/*
 * Installs itself once as the default uncaught-exception handler and logs each crash. It then
 * chains to whatever handler was installed before it, so the normal crash behaviour still follows
 * the log entry.
 */
package com.torvero.yst.api.app;

import android.content.Context;

import com.torvero.yst.utils.Lg;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 自定义异常类: logs an uncaught exception, then hands it on to the handler installed before.
 */
public class AppExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static AppExceptionHandler instance;

	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	private AppExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
		mDefaultHandler = defaultHandler;
	}

	public static synchronized void init(Context context) {
		// Repeat calls do nothing, which keeps the handler from capturing itself as the previous
		// handler.
		if (instance != null) {
			return;
		}
		instance = new AppExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
		Thread.setDefaultUncaughtExceptionHandler(instance);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter sw = new StringWriter();
		// The full stack trace, including causes, is rendered into one string for a single log
		// entry.
		ex.printStackTrace(new PrintWriter(sw));
		Lg.error("程序异常[" + thread.getName() + "]:" + sw);
		// With no previous handler, the exception stops here after logging.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
