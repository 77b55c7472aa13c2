/*
 * Forwards messages to android.util.Log at debug, info or error level under the tag
 * Const.projectName. Each level is switched by its own Const flag, and null input is dropped.
 * error(Exception) writes the full stack trace into a string and logs it at error level.
 */
package com.torvero.yst.utils;

import android.util.Log;

import com.torvero.yst.api.Const;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Lg { 
	public static void debug(String msg) {
		if (msg == null) return;
		if (!Const.debug) return;
		Log.d(Const.projectName,msg);	
	}
	
	public static void info(String msg) {
		if (msg == null) return;
		if (!Const.info) return;		
		Log.i(Const.projectName,msg);	
	}

	public static void error(String msg) {
		if (msg == null) return;
		if (!Const.error) return;

		Log.e(Const.projectName,msg);		
	}
	
	public static void error(Exception e) {
		if (e == null) return;
		if (!Const.error) return;

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		
		error(sw.toString());		
	}	
}
