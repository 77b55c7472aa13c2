/*
 * Fetches one page of work orders and caches them in the local workList table, with each order's
 * replies stored in workReply through Faq_work_replyDao. postData records the page, the page size
 * and a timestamp, then calls loadData. exec posts the request with the last read time kept in
 * preferences, then stores the new timestamp. analyseData clears both tables on the first page,
 * then inserts every order and its comment array, turning ten-digit second timestamps into date
 * strings. getData and getCnt read the cached rows back.
 */
package com.torvero.yst.dao;

import android.content.Context;

import com.torvero.yst.api.Const;
import com.torvero.yst.dao.beans.WorkListBean;
import com.torvero.yst.utils.DateUtils;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.XmlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端获取服务工单，按页拉取并缓存到本地表（工单及其留言）
 * 请求方式：POST
 * 请求参数：
 * promoterID String	推广员ID
 * guestId String	客户ID
 * comID String	siteId（代理商ID）
 * viIden String	系统标识（appKey）
 * actionTime String	系统当前时间（时间戳）
 * PageStar int	当前页
 * PageCount int	每页显示条数
 * time String	上次读取时间
 * 返回结果（JSON数组）：
 * id	工单ID
 * title	标题
 * content	内容
 * state	状态
 * ctime	时间
 * new	是否有新内容
 * comment List	留言（id, content, ctime）
 */
public class Faq_work_listDao extends Yst_BaseDao {

    public static final String TABLE_NAME = "workList";
    /**
     * The column order must match the order of the values passed in insertData.
     */
    public static final String FIELDS = "id,title,content,state,modifyDate,new";

    public static final String CONST_LAST_READ_TIME = "work_last_read_time";

    private static Faq_work_listDao instance;

    public static Faq_work_listDao getInstance(Context context) {
        if (instance == null) {
            synchronized (Faq_work_listDao.class) {
                if (instance == null) {
                    instance = new Faq_work_listDao(context);
                }
            }
        }
        return instance;
    }

    private int PageStar;
    private int PageCount;
    /**
     * Captured when postData is called, before the request, and saved as the next last read time
     * after exec's post.
     */
    private long time;

    public Faq_work_listDao(Context context) {
        super(context, TABLE_NAME, FIELDS);
    }


    public void postData(int PageStar, int PageCount, long lastReadTime, IDaoCallback callback) {
        this.PageStar = PageStar;
        this.PageCount = PageCount;

        // The moment of the call, not of the reply, becomes the next read mark.
        time = System.currentTimeMillis();

        loadData(callback);
    }


    @Override
    public void exec() throws Exception {
        String url = "http://t.service.example/yst2/index.php/Works/get_works_list";
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("promoterID", getUserNo());
        maps.put("comID", Const.comId);
        maps.put("viIden", Const.vilden);
        maps.put("guestId", getUserNo());
        maps.put("actionTime", (System.currentTimeMillis() / 1000) + "");
        maps.put("PageStar", PageStar + "");
        maps.put("PageCount", PageCount + "");

        // An empty string is sent when no read time has been stored yet, as on the very first
        // fetch.
        maps.put("time", XmlUtils.getFromXml(context, CONST_LAST_READ_TIME, ""));


        postData(maps, url);

        // Runs only after postData(maps, url) returns; an exception from it skips this line and
        // keeps the previous mark.
        XmlUtils.saveToXml(context, CONST_LAST_READ_TIME, time + "");
    }

    @Override
    protected void analyseData(String list) throws JSONException {
        if (isEmpty(list))
            return;

        JSONArray array = new JSONArray(list);
        // Page 1 or lower replaces the cache: orders and replies are both deleted before
        // inserting, while later pages add to the rows already there.
        if (PageStar <= 1) {
            delete();
            Faq_work_replyDao.getInstance(context).delete();
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject json = (JSONObject) array.get(i);

            // opt returns null for a missing key, so the concatenation stores the text null in its
            // place.
            final String id = json.opt("id") + "";
            debug("id=" + id);
            final String title = json.opt("title") + "";
            debug("title=" + title);
            String content = json.opt("content") + "";
            debug("content=" + content);
            final String state = json.opt("state") + "";
            debug("state=" + state);
            final String comment = json.opt("comment") + "";
            debug("comment=" + comment);
            String ctime = json.opt("ctime") + "";
            debug("ctime=" + ctime);
            String vnew = json.opt("new") + "";
            debug("new=" + vnew);

            // 10位为秒级时间戳，需转换为日期字符串
            if (ctime.length() == 10) {
                // For example, 1500000000 becomes a date string; any other length, or text that
                // fails to parse, is kept as received.
                ctime = convertDate(ctime);
            }

            insertData(id, title, content, state, ctime, vnew);

            // comment holds the raw text of the reply array, which insertChildData parses.
            if (!isEmpty(comment)) {
                insertChildData(id, comment);
            }

        }


    }

    /**
     * Parses the text as seconds; on a failure the error is logged and the original text is
     * returned unchanged.
     */
    private String convertDate(String ctime) {
        try {
            long vtime = Long.parseLong(ctime);
            final Date vdate = Faq_work_listDao.convertLongToDate(vtime);
            ctime = DateUtils.formatDate(vdate);
        } catch (Exception e) {
            Lg.error(e);
        }
        return ctime;
    }

    private void insertData(String id, final String title, String content, final String state, String modifyDate, String vnew) {
        insertFieldValue(FIELDS, new Object[]{id, title, content, state, modifyDate, vnew});
    }


    /**
     * Each array element must be an object or the cast throws; every reply is stored under pid,
     * the work order id, and starts unread.
     */
    private void insertChildData(String pid, String comment) throws JSONException {
        JSONArray array = new JSONArray(comment);

        for (int i = 0; i < array.length(); i++) {
            JSONObject json = (JSONObject) array.get(i);

            final String id = json.opt("id") + "";
            String content = json.opt("content") + "";
            String ctime = json.opt("ctime") + "";
            if (ctime.length() == 10) {
                ctime = convertDate(ctime);
            }

            Faq_work_replyDao.getInstance(context).insertData(pid, id, content, ctime);
        }

    }


    /**
     * Loads every cached row and returns the size of that list.
     */
    public int getCnt() {
        return findList().size();
    }

    public List<WorkListBean> getData(int page, int pagesize) {
        List<WorkListBean> res = new ArrayList<WorkListBean>();
        // page is one-based and becomes a row offset: page 3 with pagesize 10 gives offset 20, so
        // limit 20,10 returns rows 21 to 30 in descending id order.
        page = (page - 1) * pagesize;
        final String sql = "Select * from workList order by id desc limit " + page + "," + pagesize;

        final List<HashMap<String, String>> list = findList(sql);
        for (HashMap<String, String> maps : list) {
            String id = db.getFieldValue(maps, "id");
            String title = db.getFieldValue(maps, "title");
            String content = db.getFieldValue(maps, "content");
            String ctime = db.getFieldValue(maps, "modifyDate");
            String vnew = db.getFieldValue(maps, "new");

            res.add(new WorkListBean(id, title, content, ctime, vnew));
        }

        return res;
    }


    public static Date convertLongToDate(long time) {
        try {
            // Multiplies seconds by 1000 to get milliseconds and adds a fixed 129000 ms, so
            // 1500000000 gives 1500000129000 ms.
            return new Date(time * 1000 + 129000);

        } catch (Exception e) {
            Lg.error(e);
            return new Date();
        }
    }
}
