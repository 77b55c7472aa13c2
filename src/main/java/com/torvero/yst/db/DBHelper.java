/*
 * Single SQLiteOpenHelper for the SDK database file, built once on the application context so all
 * callers share it. onCreate builds every table when the file is first made. DB_VERSION stays 1,
 * so SQLiteOpenHelper never calls onUpgrade.
 */
package com.torvero.yst.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * @description 本地数据库, 表结构由 DbTablesCreate 创建, 新增的表或字段由 createNewSql 补上
 **/
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "yst_sdk.db";
    private static final int DB_VERSION = 1;

    private static DBHelper mHelper;

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DBHelper getHelper(Context context) {
        if (mHelper == null) {
            // The application context keeps the helper from holding an Activity for the life of
            // the process.
            mHelper = new DBHelper(context.getApplicationContext());
        }
        return mHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only the given db may be used here: opening it again through DBManager is recursive.
        new DbTablesCreate().createAllTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Schema changes are new keys in Yst_InitAllTables, applied by createNewSql on every start.
    }
}
