/*
 * Applies the ordered SQL scripts from Yst_InitAllTables and records the highest applied key in
 * sysVersion.versionNo. createAllTable runs every script against a given database. createNewSql
 * reads the stored version and runs, through Yst_DbUtil, only scripts with a larger key, stopping
 * at the first failure so the stored version never passes a script that did not succeed.
 */
package com.torvero.yst.db;

import android.database.sqlite.SQLiteDatabase;

import com.torvero.yst.utils.Lg;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @description 数据库表结构初始化/创建
 */
public class DbTablesCreate {
    Yst_DbUtil dbutil = Yst_DbUtil.getInstance();

    /**
     * @description 创建所有表
     **/
    public void createAllTable(SQLiteDatabase db) {
        // Every script runs even after another fails; the version written at the end is the last
        // non-null key, 49 with the current list, whatever failed.
        debug("____1. begin create all table_________");

        Object key;
        Object value;
        int versionNo = 0;

        LinkedHashMap<Integer, String> tables = Yst_InitAllTables.getTables();
        Iterator iter = tables.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            key = entry.getKey();
            value = entry.getValue();

            if (key == null || value == null) {
                continue;
            }

            versionNo = Integer.parseInt(key.toString());
            String sql = value.toString();

            try {
                debug(sql);
                db.execSQL(sql);
            } catch (Exception ex) {
                error(sql);
                error(ex);
            }
        }

        // 更新版本号
        String sql = "Update sysVersion set versionNo=" + versionNo;
        try {
            debug(sql);
            db.execSQL(sql);
        } catch (Exception ex) {
            error(sql);
            error(ex);
        }
    }

    /**
     * @description 创建新增的表或字段
     **/
    public void createNewSql() {
        debug("_______2. new table or feilds.________");

        Object key;
        Object value;
        int oldVersionNo = 0;
        int versionNo = 0;
        // A missing sysVersion table makes getValue return null, and an empty one returns "",
        // which Integer.parseInt rejects into the catch; either way oldVersionNo stays 0, so
        // scripts from key 1 onward run.
        try {
            Object maxVersionNo = dbutil
                    .getValue("Select Max(versionNo) From sysVersion");
            if (maxVersionNo != null) {
                oldVersionNo = Integer.parseInt(maxVersionNo.toString());
            }
        } catch (Exception ex) {
            error(ex);
        }

        LinkedHashMap<Integer, String> tables = Yst_InitAllTables.getTables();
        Iterator iter = tables.entrySet().iterator();

        while (iter.hasNext()) {

            Map.Entry entry = (Map.Entry) iter.next();
            key = entry.getKey();
            value = entry.getValue();

            if (key == null || value == null) {
                continue;
            }

            // versionNo is assigned before the skip test, so when nothing is new it ends at the
            // last key and the final update rewrites the stored value unchanged.
            versionNo = Integer.parseInt(key.toString());
            if (versionNo <= oldVersionNo) {
                continue;
            }

            String sql = value.toString();

            try {
                debug("____new: " + sql);
                dbutil.execSQL(sql);
            } catch (Exception ex) {
                error(sql);
                error(ex);
                // The version stays below the failed script, so the next start runs it again.
                versionNo--;
                break;
            }
        }

        debug("__oldVersionNo=" + oldVersionNo);

        // 更新版本号
        this.doUpdateVersionNo(versionNo);
    }

    /**
     * @description 更新版本号
     **/
    private void doUpdateVersionNo(int versionNo) {
        String sql = "Update sysVersion set versionNo=" + versionNo;
        try {
            debug(sql);
            dbutil.execSQL(sql);
        } catch (Exception ex) {
            error(sql);
            error(ex);
        }
    }

    private void debug(String msg) {
        Lg.debug(msg);
    }

    private void error(String msg) {
        Lg.error(msg);
        System.out.println("_________error:" + msg);
    }

    private void error(Exception e) {
        Lg.error(e);
        System.out.println("_________error:" + e.toString());
    }

}
