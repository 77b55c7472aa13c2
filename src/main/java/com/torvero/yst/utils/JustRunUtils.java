/*
 * Keeps a block of code from running again within a given interval. The time of the last run is
 * stored per key through XmlUtils under "runTime_" plus the key. justHasRunSec returns true while
 * that time is less than the given number of seconds old. Otherwise it records the current time
 * and returns false. The other overloads convert minutes to seconds or use the Context's simple
 * class name as the key.
 */
package com.torvero.yst.utils;

import android.content.Context;

import java.util.Date;

/**
 * 防止快速、重复的执行某一段代码的控制类
 *
 */
public class JustRunUtils {
	
	/**
	 * Static, so one value is shared by all keys and overwritten on each check.
	 */
	protected static Date preRunTime = null;
	protected static String RUN_TIME = "runTime_";
	
	/**
	 * 以当前对象的类名为Key，判断min分钟内是否已执行过
	 * @param min 时间间隔（分钟）
	 * @return 间隔内已执行过返回true，否则记录本次执行并返回false
	 */
	public static boolean justHasRunMin(Context context,int min){
		return justHasRunSec(context,context.getClass().getSimpleName(),min*60);
	}
	
	public static boolean justHasRunMin(Context context,String timeKey,int min){
		return justHasRunSec(context,timeKey,min*60);
	}
	
	public static boolean justHasRunSec(Context context,int sec){
		return justHasRunSec(context,context.getClass().getSimpleName(),sec);
	}
	
	/**
	 * @param timeKey 用户设定时间的Key
	 * @param sec 时间间隔（秒）
	 * @return 间隔内已执行过返回true，否则记录本次执行并返回false
	 */
	public static boolean justHasRunSec(Context context,String timeKey,int sec){
		boolean hasRun = false;
		// An absent key yields the 1900 default, which parses to a time far enough back that the
		// check returns false; a value that fails to parse also gives false.
		String savedTime = XmlUtils.getFromXml(context, RUN_TIME+timeKey, "1900-01-01");
		if (savedTime != null && savedTime.length()>0) {
			try {
				preRunTime = DateUtils.parseDateTime(savedTime);
			} catch (Exception e) {
				preRunTime = null;
			}
		}
		if (preRunTime == null){
			hasRun = false;
		}else { 
			// For example, sec 300 and a last run 120 seconds ago give 120 < 300, so the call
			// returns true and stores nothing.
			long diff = DateUtils.getDiffSecond(DateUtils.now(), preRunTime);
			if (diff < sec){
				hasRun = true;
			}
		}
		if (hasRun){
			return true;
		}else{
			// The time is saved only when false is returned, so the interval counts from the last
			// run that was allowed, not from the last call.
			preRunTime = DateUtils.now();
			setJustHasRun(context,timeKey,DateUtils.now());
			return false;
		}
	}
	
	public static void setJustHasRun(Context context,String timeKey,Date dt){
		XmlUtils.saveToXml(context, RUN_TIME+timeKey,DateUtils.formatDateTime(dt));
	}
}
