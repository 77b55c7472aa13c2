/*
 * Records app sessions in the AppConn table. insertConn opens a row with the start time, and
 * updateConn closes the newest row, so the two must be called in pairs with no other insert
 * between them. It can also read the newest id and the last non-empty location.
 */
package com.torvero.yst.dao.sys;

import android.content.Context;

import com.torvero.yst.dao.Yst_BaseDao;
import com.torvero.yst.utils.DateUtils;

import java.util.Date;

/**
 * APP连接记录(表 AppConn), 一次启动一条, 时间为毫秒
 */
public class AppConnDao extends Yst_BaseDao {
	public static final String TABLE_NAME = "AppConn";
	public static final String FIELDS = "inTime,outTime,diffSecond,location,modifyDate";
	/**
	 * getInstance shares one DAO, though the public constructor still allows separate instances.
	 */
	private static AppConnDao instance;

	public AppConnDao(Context context) {
		super(context, TABLE_NAME, FIELDS);
	}

	public static synchronized AppConnDao getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnDao(context);
		}
		return instance;
	}

	@Override
	public void exec() throws Exception {

	}

	/**
	 * 开始一次连接
	 */
	public void insertConn() {
		// Only inTime and modifyDate are set. outTime, diffSecond and location stay empty until
		// later updates.
		insertFieldValue("inTime,modifyDate", new Object[] { System.currentTimeMillis(), DateUtils.formatDateTime(new Date()) });
	}

	/**
	 * 当前连接的 _id, 没有时为 0
	 */
	public int getMaxId() {
		return strToInt(getValue("Select max(_id) From AppConn"));
	}

	public String getLastLocation() {
		// Rows with a null or empty location are skipped, so the newest known location is returned
		// even if the current session has none.
		return getValue("Select location From AppConn Where location is not null and location<>'' Order by _id desc limit 1");
	}

	/**
	 * 结束当前连接
	 */
	public void updateConn() {
		long outTime = System.currentTimeMillis();
		// Example: an inTime of 1000000 and an outTime of 1065500 give a diffSecond of 65, because
		// integer division drops the remainder.
		String sql = "Update AppConn set outTime=?, diffSecond=(?-inTime)/1000, modifyDate=? Where _id=(Select max(_id) From AppConn)";
		try {
			// outTime is bound twice, once for the column and once for the difference.
			execSQL(sql, new Object[] { outTime, outTime, DateUtils.formatDateTime(new Date()) });
		} catch (Exception e) {
			// A failed update is only logged, and the row keeps no end time.
			error(e);
		}
	}
}
