/*
 * Keeps one process-wide DBManager bound to a SQLiteOpenHelper and hands out databases from it.
 * initializeInstance must run first: it stores the helper, opens and closes a database once, then
 * applies pending schema scripts through DbTablesCreate, and getInstance throws until then.
 * openDatabase and closeDatabase run under the instance monitor and the shared lock's "db" key.
 */
package com.torvero.yst.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torvero.yst.utils.KeyedLock;
import com.torvero.yst.utils.Lg;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * @description 数据库管理工具
 **/
public class DBManager {

    private static DBManager instance;
    private static SQLiteOpenHelper mDatabaseHelper;

    private AtomicInteger mOpenCounter = new AtomicInteger();

    // 以某个字符串为键的锁对象
    private static final KeyedLock<String> mLock = new KeyedLock<>();

    /**
     * Runs its body only while instance is null, so a later call with another helper is ignored.
     * instance and mDatabaseHelper are set first because the open/close pair and DbTablesCreate
     * both reach back through getInstance(); a failure is logged and leaves instance set.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {

            mLock.lock("db_init");
            try {
                instance = new DBManager();
                mDatabaseHelper = helper;

                // Opening once lets SQLiteOpenHelper create or upgrade the file before the scripts
                // run.
                SQLiteDatabase database = getInstance().openDatabase();
                getInstance().closeDatabase(database);

                DbTablesCreate tablesCreate = new DbTablesCreate();
                tablesCreate.createNewSql();
            } catch (Exception ex) {
                Lg.error("initializeInstance(SQLiteOpenHelper..." + ex);
            } finally {
                mLock.unlock("db_init");
            }
        }
    }

    public static synchronized DBManager getInstance() {

        if (instance == null) {
            throw new IllegalStateException(DBManager.class.getSimpleName() + " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    /**
     * @description 打开数据库
     **/
    public synchronized SQLiteDatabase openDatabase() {
        SQLiteDatabase database = null;

        mLock.lock("db");
        try {
            database = mDatabaseHelper.getReadableDatabase();
        } catch (Exception ex) {
            Lg.error("openDatabase error:" + ex);
        } finally {
            mLock.unlock("db");
        }

        return database;
    }

    /**
     * @description 关闭数据库
     **/
    public synchronized void closeDatabase(SQLiteDatabase database) {
        if (database == null) {
            return;
        }

        mLock.lock("db");
        try {
            database.close();
            database = null;

        } catch (Exception ex) {
            Lg.error("openDatabase error:" + ex);
        } finally {
            mLock.unlock("db");
        }
    }

}
