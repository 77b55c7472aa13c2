/*
 * Records the app's foreground spans in the AppStartInfo table. onInitStart logs a connection
 * through AppConnDao and then opens a span. onResume opens a span only when none is open, and
 * onPause closes the newest row with its end time and its length in seconds. mIsOpen is the shared
 * state that pairs each open with one close, so repeated onResume or onPause calls do nothing.
 * getListData reads every row back as JSON in insertion order.
 */
package com.torvero.yst.dao.sys;

import android.content.Context;

import com.torvero.yst.dao.Yst_BaseDao;
import com.torvero.yst.utils.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计APP活跃时间(表 AppStartInfo), 时间为毫秒
 */
public class AppStartInfoDao extends Yst_BaseDao {
	public static final String TABLE_NAME = "AppStartInfo";
	public static final String FIELDS = "inTime,outTime,diffSecond,modifyDate";
	private static AppStartInfoDao instance;
	// 本进程已开始、未结束的一条
	private boolean mIsOpen;

	public AppStartInfoDao(Context context) {
		super(context, TABLE_NAME, FIELDS);
	}

	public static synchronized AppStartInfoDao getInstance(Context context) {
		if (instance == null) {
			instance = new AppStartInfoDao(context);
		}
		return instance;
	}

	@Override
	public void exec() throws Exception {

	}

	/**
	 * APP启动: 开始一条活跃时间和一条连接记录
	 */
	public synchronized void onInitStart() {
		AppConnDao.getInstance(context).insertConn();
		onResume();
	}

	public synchronized void onResume() {
		if (!mIsOpen) {
			start();
		}
	}

	public synchronized void onPause() {
		if (!mIsOpen) return;
		long outTime = System.currentTimeMillis();
		// Closes the row with the highest _id, taken to be the one start inserted; both time
		// values are integers, so SQLite divides to whole seconds, e.g. inTime 1000 and outTime
		// 62500 give 61.
		String sql = "Update AppStartInfo set outTime=?, diffSecond=(?-inTime)/1000, modifyDate=? Where _id=(Select max(_id) From AppStartInfo)";
		try {
			execSQL(sql, new Object[] { outTime, outTime, DateUtils.formatDateTime(new Date()) });
		} catch (Exception e) {
			error(e);
		}
		// Cleared even when the update throws, so that close is not retried and the next onResume
		// inserts a new row.
		mIsOpen = false;
	}

	private void start() {
		// mIsOpen follows the boolean from insertFieldValue; when it is false, onPause does
		// nothing and the next onResume inserts again.
		mIsOpen = insertFieldValue("inTime,modifyDate", new Object[] { System.currentTimeMillis(), DateUtils.formatDateTime(new Date()) });
	}

	/**
	 * 所有记录: [{inTime,outTime,diffSecond,modifyDate}]
	 */
	public JSONArray getListData() throws JSONException {
		JSONArray arr = new JSONArray();
		List<HashMap<String, String>> list = findList("Select * From AppStartInfo Order by _id");
		for (HashMap<String, String> map : list) {
			JSONObject json = new JSONObject();
			json.put("inTime", db.getFieldValue(map, "inTime"));
			json.put("outTime", db.getFieldValue(map, "outTime"));
			json.put("diffSecond", db.getFieldValue(map, "diffSecond"));
			json.put("modifyDate", db.getFieldValue(map, "modifyDate"));
			arr.put(json);
		}
		return arr;
	}
}
