/*
 * Posts a reply to a work order and holds the local workReply cache of replies, which
 * Faq_work_listDao fills during its page loads. postData stores content and aid and calls
 * loadData; exec builds the request from those fields and analyseData only logs desc. The cache
 * keeps a hasRead flag for each reply: rows are inserted unread, setRead marks one reply or all
 * replies of an order, and getNoReadCnt counts those still unread.
 */
package com.torvero.yst.dao;

import android.content.Context;

import com.torvero.yst.api.Const;
import com.torvero.yst.dao.beans.WorkReplyBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端回复
 请求地址：http://t.service.example/yst2/index.php/Works/add_reply
 请求方式：POST
 请求参数：
 字段名称	字段类型	字段说明
 promoterID	String	推广员ID
 aid	String	工单id
 content	String	回复内容
 actionTime	String	系统当前时间
 comID	String	siteId（代理商ID）
 viIden	String	系统标识（appKey）
 guestId
 返回结果：desc：返回描述
 */
public class Faq_work_replyDao extends Yst_BaseDao {
    public static final String TABLE_NAME = "workReply";
    /**
     * pid is the parent work order id; hasRead is 0 for unread and 1 once marked.
     */
    public static final String FIELDS = "pid,id,content,ctime,hasRead";

    private static Faq_work_replyDao instance;

    public static Faq_work_replyDao getInstance(Context context) {
        if (instance == null) {
            synchronized (Faq_work_replyDao.class) {
                if (instance == null) {
                    instance = new Faq_work_replyDao(context);
                }
            }
        }
        return instance;
    }

    private String aid;
    private String content;

    public Faq_work_replyDao(Context context) {
        super(context, TABLE_NAME, FIELDS);
    }


    public void postData(String content, String aid, IDaoCallback callback) {
        this.content = content;
        this.aid = aid;

        loadData(callback);
    }

    @Override
    public void exec() throws Exception {
        String url = "http://t.service.example/yst2/index.php/Works/add_reply";
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("promoterID", getUserNo());
        maps.put("comID", Const.comId);
        maps.put("viIden", Const.vilden);
        maps.put("guestId", getUserNo());
        // actionTime is in milliseconds here.
        maps.put("actionTime", System.currentTimeMillis() + "");
        maps.put("content", content);
        maps.put("aid", aid);
        maps.put("fromWhere", "app");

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

    /**
     * Every inserted reply starts as unread, with hasRead 0.
     */
    public void insertData(String pid, String id, String content, String ctime) {
        insertFieldValue(FIELDS, new Object[]{pid, id, content, ctime, 0});
    }

    /**
     * Marks one reply of work order pid as read; SQL errors are logged, not thrown.
     */
    public void setRead(final String pid, String id) {
        try {
            execSQL("update workReply set hasRead=1 Where pid=" + quote(pid) + " and id=" + quote(id));
        } catch (Exception e) {
            error(e);
        }
    }

    /**
     * Marks every reply of work order pid as read.
     */
    public void setRead(final String pid) {
        try {
            execSQL("update workReply set hasRead=1 Where pid=" + quote(pid));
        } catch (Exception e) {
            error(e);
        }
    }

    /**
     * Wraps the value in single quotes and doubles any quote inside, so a'b becomes 'a''b'; a null
     * value becomes the quoted text null.
     */
    private static String quote(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    public int getNoReadCnt() {
        // Counts rows whose hasRead is anything other than 1, so newly inserted rows with 0 are
        // included.
        String sql = "hasRead<>1";
        return findListSqlWhere(sql).size();
    }

    public int getCnt() {
        return findList().size();
    }

    public List<WorkReplyBean> getData(String faqId) {
        List<WorkReplyBean> res = new ArrayList<WorkReplyBean>();

        // Escapes quotes the same way quote() does; faqId is passed on as the parent id of each
        // bean.
        List<HashMap<String, String>> list = findListSqlWhere("pid='" + String.valueOf(faqId).replace("'", "''") + "'");
        for (HashMap<String, String> maps : list) {
            String id = db.getFieldValue(maps, "id");
            String content = db.getFieldValue(maps, "content");
            String ctime = db.getFieldValue(maps, "ctime");
            String hasRead = db.getFieldValue(maps, "hasRead");

            res.add(new WorkReplyBean(faqId, id, content, ctime, hasRead));

        }

        return res;
    }
}
