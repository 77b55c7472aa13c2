/*
 * Submits a star rating for one work order. postData stores wid and star in the shared instance
 * and calls loadData. exec sends only these two values, without the user or company fields the
 * other requests carry, and analyseData logs the desc text of the reply.
 */
package com.torvero.yst.dao;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  提交星级
 请求方式：POST
 字段名称	字段类型	字段说明
 wid	String	工单id
 star	String	星级
 返回结果：desc：返回描述
 */
public class Faq_work_stat_postDao extends Yst_BaseDao {

    public Faq_work_stat_postDao(Context context) {
        super(context, null, null);
    }

    private static Faq_work_stat_postDao instance;

    /**
     * Creates one shared instance on first use; later calls return it whatever context they pass.
     */
    public static Faq_work_stat_postDao getInstance(Context context) {
        if (instance == null) {
            synchronized (Faq_work_stat_postDao.class) {
                if (instance == null) {
                    instance = new Faq_work_stat_postDao(context);
                }
            }
        }
        return instance;
    }

    private String wid;
    private String star;

    /**
     * @param wid      工单id
     * @param star     星级
     * @param callback
     */
    public void postData(String wid, String star, IDaoCallback callback) {
        this.wid = wid;
        this.star = star;
        loadData(callback);
    }

    @Override
    public void exec() throws Exception {
        String url = "http://t.service.example/yst2/index.php/Works/add_star_works";
        Map<String, String> maps = new HashMap<String, String>();
        // Appending an empty string turns a null wid into the text null.
        maps.put("wid", wid + "");
        maps.put("star", star);

        postData(maps, url);
    }

    @Override
    protected void analyseData(String data) throws JSONException {
        if (isEmpty(data))
            return;

        JSONObject json = new JSONObject(data);
        final String desc = json.opt("desc") + "";
        debug("desc=" + desc);
    }
}
