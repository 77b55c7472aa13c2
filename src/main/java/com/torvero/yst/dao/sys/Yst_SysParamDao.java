/*
 * Singleton access to key/value parameters in the sysParam table, holding the application context;
 * reads and writes go to the base class only after DBManager has been given the shared DBHelper.
 */
package com.torvero.yst.dao.sys;

import android.content.Context;

import com.torvero.yst.dao.Yst_BaseDao;
import com.torvero.yst.db.DBHelper;
import com.torvero.yst.db.DBManager;

/**
 * 系统参数(表 sysParam)
 */
public class Yst_SysParamDao extends Yst_BaseDao {
	public static final String TABLE_NAME = "sysParam";
	public static final String FIELDS = "key,value,modifyDate";
	private static Yst_SysParamDao instance;

	public Yst_SysParamDao(Context context) {
		super(context, TABLE_NAME, FIELDS);
	}

	public static synchronized Yst_SysParamDao getInstance(Context context) {
		if (instance == null) {
			instance = new Yst_SysParamDao(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void exec() throws Exception {

	}

	@Override
	public String getParamFromDB(String key, String default_value) {
		// Runs before every read, so the base read finds DBManager set up even when this is the
		// first database use in the process; DBHelper.getHelper hands back the same helper each
		// time.
		DBManager.initializeInstance(DBHelper.getHelper(context));
		return super.getParamFromDB(key, default_value);
	}

	@Override
	public void saveParamToDB(String key, String value) {
		DBManager.initializeInstance(DBHelper.getHelper(context));
		super.saveParamToDB(key, value);
	}
}
