/*
 * Singleton helper that runs SQL through DBManager, opening a database for each call and closing
 * it in a finally block, so no connection outlives a method. Writes go through execSQL inside a
 * transaction and pass failures on to the caller. Reads (getValue, querySqlToList, exists,
 * getCount) catch failures, log them and return an empty result instead. The remaining methods
 * read typed values out of cursors and row maps, giving logged defaults instead of exceptions;
 * each method that opens a database is synchronized on the one instance.
 */
package com.torvero.yst.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvero.yst.utils.Lg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * @description 数据库操作类
 */
public class Yst_DbUtil {
	private static Yst_DbUtil instance = null;

	/**
	 * @description 初始化
	 **/
	private Yst_DbUtil() {

	}

	public static synchronized Yst_DbUtil getInstance() {
		if (instance == null) {
			synchronized (Yst_DbUtil.class) {
				if (instance == null) {
					instance = new Yst_DbUtil();
				}
			}
		}

		return instance;
	}

	/**
	 * @description 获取数据库,记得最后关闭
	 **/
	public synchronized SQLiteDatabase getDB() {
		// Can return null when the helper fails to open; whatever comes back must be handed to
		// close.
		return DBManager.getInstance().openDatabase();
	}

	/**
	 * @description 关闭数据库
	 **/
	public synchronized void close(SQLiteDatabase db) {
		DBManager.getInstance().closeDatabase(db);
	}

	/**
	 * @description 执行一条修改或插入或删除语句
	 **/
	public synchronized void execSQL(String sql) throws Exception {
		SQLiteDatabase db = this.getDB();
		// If execSQL throws, setTransactionSuccessful is skipped and endTransaction rolls the
		// statement back; the exception still reaches the caller, which createNewSql relies on to
		// stop.
		db.beginTransaction();

		try {
			debug("   >>>" + sql);
			db.execSQL(sql);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			this.close(db);
		}
	}

	/**
	 * @description 执行一条修改或插入或删除语句
	 **/
	public synchronized void execSQL(String sql, Object[] params) throws Exception {
		SQLiteDatabase db = this.getDB();
		db.beginTransaction();

		try {
			// Statements starting with update, insert or delete in any letter case are logged at
			// info level, anything else at debug.
			if (sql != null && (sql.toLowerCase().startsWith("update")
					|| sql.toLowerCase().startsWith("insert")
					|| sql.toLowerCase().startsWith("delete"))) {
				info("   >>>" + sql);
			} else {
				debug("   >>>" + sql);
			}

			db.execSQL(sql, params);
			db.setTransactionSuccessful();
			// Parameters are logged only after the statement succeeded, as ", a, b" for {a, b}.
			if (params != null) {
				StringBuilder sb = new StringBuilder();
				for (Object obj : params) {
					sb.append(", " + obj + "");
				}
				debug("      " + sb.toString());
			}
		}

		finally {
			db.endTransaction();
			this.close(db);
		}
	}

	/**
	 * @description 取一个字段值 如: Select max(age) From users
	 **/
	public synchronized Object getValue(String sql, String[] whereParams) {
		Object res = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;

		try {
			db = this.getDB();

			cursor = db.rawQuery(sql, whereParams);
			if (cursor == null)
				return null;

			// Returns null for no rows, but "" further down when the first column of the first row
			// is SQL NULL, as Max over an empty table gives.
			if (cursor.getCount() <= 0)
				return null;

			cursor.moveToFirst();
			// The loop body runs at most once: only column 0 of the first row is read.
			while (!cursor.isAfterLast()) {

				res = getString(cursor, 0);
				break;
			}

		} catch (Exception e) {
			error("_" + sql + "," + e.getMessage());
			error(e);

			return null;
		} finally {
			try {
				if (cursor != null)
					cursor.close();

				this.close(db);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (res == null)
			res = "";

		debug("getValue()=" + res);
		return res;
	}

	/**
	 * @description 取一个字段值 如: Select max(age) From users
	 **/
	public synchronized Object getValue(String sql) {
		return this.getValue(sql, null);
	}

	/**
	 * @description 查询数据
	 **/
	public synchronized ArrayList<HashMap<String, String>> findBySql(String sql) {
		return this.querySqlToList(sql, null);
	}

	/**
	 * @description 获取查询数据(ArrayList<HashMap<String, String>>)
	 **/
	public synchronized ArrayList<HashMap<String, String>> querySqlToList(
			String sql, String[] params) {
		debug("  querySqlToList>>>" + sql);

		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		Cursor result = null;
		SQLiteDatabase db = null;

		try {
			db = this.getDB();

			result = db.rawQuery(sql, params);
			if (result == null)
				return list;

			result.moveToFirst();
			// On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped
			// and an empty list comes back.
			while (!result.isAfterLast()) {
				HashMap<String, String> maps = new HashMap<String, String>();
				// Each row becomes a map of column name to text; a repeated column name keeps the
				// value of the later column.
				for (int i = 0; i < result.getColumnCount(); i++)
					maps.put(result.getColumnName(i), result.getString(i));
				list.add(maps);

				result.moveToNext();
			}

		} catch (Exception e) {
			error("_" + sql + "," + e.getMessage());
			error(e);

			// Returns whatever rows were added before the failure.
			return list;
		} finally {
			try {
				if (result != null)
					result.close();

				this.close(db);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * @description 判断记录是否存在
	 **/
	public synchronized boolean exists(String sql) {
		return this.exists(sql, null);
	}

	/**
	 * @description 判断记录是否存在
	 **/
	public synchronized boolean exists(String sql, String[] whereParams) {
		boolean res = false;
		Cursor result = null;
		SQLiteDatabase db = null;

		try {
			db = this.getDB();

			result = db.rawQuery(sql, whereParams);
			if (result == null) {
				debug("not exists()=" + res);
				return false;
			}

			// Any row at all counts, so a Count(*) query always yields true; use getCount for
			// counts.
			res = result.getCount() > 0 ? true : false;
			debug("__count=" + result.getCount());

		} catch (Exception e) {
			error("_" + sql + "," + e.getMessage());
			error(e);

			return false;
		} finally {
			try {
				if (result != null)
					result.close();

				this.close(db);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		debug("exists()=" + res);

		return res;
	}

	/**
	 * @description 取 HashMap 元素值
	 **/
	public String getFieldValue(HashMap<String, String> maps, String fieldName) {
		if (maps == null) {
			return null;
		}

		if (fieldName == null) {
			return null;
		}

		Object entryValue = null;
		String value = "";

		// Keys are matched ignoring case and the first match in HashMap iteration order wins;
		// returns "" when no key matches or the value is null, and null only when maps or
		// fieldName is null.
		for (Map.Entry<String, String> entry : maps.entrySet()) {
			if (entry.getKey() == null) {
				continue;
			}

			String key = entry.getKey().toString();
			if (key.equalsIgnoreCase(fieldName)) {
				entryValue = entry.getValue();
				if (entryValue != null) {
					value = entryValue.toString();
				}

				break;
			}
		}

		return value;
	}

	/**
	 * @description 取记录数
	 **/
	public synchronized int getCount(String sql) {
		Object res = this.getValue(sql);

		// A non-numeric first value makes Integer.parseInt throw NumberFormatException to the
		// caller; an empty or failed query gives 0.
		if (res == null
				|| "".equals(res.toString())) {
			return 0;
		} else {
			return Integer.parseInt(res.toString());
		}
	}

	/**
	 * @description 取记录数
	 **/
	public synchronized int getCount(String sql, String[] whereParams) {
		Object res = this.getValue(sql, whereParams);

		if (res == null
				|| "".equals(res.toString())) {
			return 0;
		} else {
			return Integer.parseInt(res.toString());
		}
	}

	/**
	 * @description 取字符串值 如 ：result.getString(result.getColumnIndex("addr"))
	 **/
	public String getString(Cursor cursor, int columnIndex) {
		if (cursor == null)
			return "";

		// Out-of-range indexes are logged and give "" instead of the cursor's exception.
		if (columnIndex < 0) {
			error("columnIndex < 0 error!");
			return "";
		}

		if (columnIndex >= cursor.getColumnCount()) {
			error("columnIndex cannot more than result.getColumnCount()!");
			return "";
		}

		return cursor.getString(columnIndex);
	}

	public String getString(Cursor cursor, String columnName) {
		if (cursor == null)
			return "";

		// getColumnIndex returns -1 for an unknown name, which is logged and mapped to "".
		int columnIndex = cursor.getColumnIndex(columnName);

		if (columnIndex < 0) {
			error(columnName + " not exists!");
			return "";
		}

		return cursor.getString(columnIndex);
	}

	/**
	 * @description 取整型值 如 ：result.getInt(result.getColumnIndex("id"))
	 **/
	public int getInt(Cursor cursor, int columnIndex) {
		if (cursor == null)
			return 0;

		// Same range checks as getString, with 0 as the fallback.
		if (columnIndex < 0) {
			error("columnIndex < 0 error!");
			return 0;
		}

		if (columnIndex >= cursor.getColumnCount()) {
			error("columnIndex cannot more than result.getColumnCount()!");
			return 0;
		}

		return cursor.getInt(columnIndex);
	}

	public int getInt(Cursor cursor, String columnName) {
		if (cursor == null)
			return 0;

		int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex < 0) {
			error(columnName + ": columnIndex < 0 error!");
			return 0;
		}

		return cursor.getInt(columnIndex);
	}

	/**
	 * @description 取浮点值 如 ：result.getDouble(result.getColumnIndex("Race"))
	 **/
	public double getDouble(Cursor cursor, int columnIndex) {
		if (cursor == null)
			return 0.0;

		// Same range checks, with 0.0 as the fallback.
		if (columnIndex < 0) {
			error("columnIndex < 0 error!");
			return 0.0;
		}

		if (columnIndex >= cursor.getColumnCount()) {
			error("columnIndex cannot more than result.getColumnCount()!");
			return 0.0;
		}

		return cursor.getDouble(columnIndex);
	}

	public double getDouble(Cursor cursor, String columnName) {
		if (cursor == null)
			return 0.0;

		int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex < 0) {
			error(columnName + ": columnIndex < 0 error!");
			return 0.0;
		}

		return cursor.getDouble(columnIndex);
	}

	/**
	 * @description 将字符数组转换为逗号间隔的字符串，为前配合 in sql 语句
	 **/
	public String getStr(String[] strs) {
		if (strs == null || strs.length == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();

		// Elements are joined as they are, without quoting; {"a","b"} becomes "a,b" once the
		// substring cuts the trailing comma.
		for (int i = 0; i < strs.length; i++) {
			sb.append(strs[i]);
			sb.append(",");
		}

		return sb.substring(0, sb.length() - 1);
	}

	public boolean isEmpty(String string) {
		// Whitespace-only strings count as empty.
		return (string == null || "".equals(string.trim()));
	}

	private void debug(String msg) {
		Lg.debug(msg);
	}

	private void info(String msg) {
		Lg.info(msg);
	}

	private void error(String msg) {
		Lg.error(msg);
	}

	private void error(Exception e) {
		Lg.error(e);
	}

}
