/*
 * Submits a new work order with its title, content, aid and contact details. postData keeps the
 * values in fields of the one shared instance and then calls loadData. exec later reads those
 * fields to build the request, and analyseData only logs the desc value of the reply.
 */
package com.torvero.yst.dao;

import android.content.Context;

import com.torvero.yst.api.Const;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Faq_work_addDao extends Yst_BaseDao {

    private static Faq_work_addDao instance;

    /**
     * Creates the shared instance on the first call; the context given on later calls is ignored,
     * so every caller shares the same fields.
     */
    public static Faq_work_addDao getInstance(Context context) {
        if (instance == null) {
            synchronized (Faq_work_addDao.class) {
                if (instance == null) {
                    instance = new Faq_work_addDao(context);
                }
            }
        }
        return instance;
    }

    private String aid;
    private String title;
    private String content;
    private String phone;
    private String email;

    public Faq_work_addDao(Context context) {
        super(context, null, null);
    }

    /**
     * Each call overwrites the values of the previous one, because exec reads these fields rather
     * than any arguments.
     */
    public void postData(String title, String content, String aid, String phone, String email, IDaoCallback callback) {
        this.title = title;
        this.content = content;
        this.aid = aid;
        this.phone = phone;
        this.email = email;

        loadData(callback);
    }

    @Override
    public void exec() throws Exception {
        String url = "http://t.service.example/yst2/index.php/Works/add_works";
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("promoterID", getUserNo());
        maps.put("comID", Const.comId);
        // actionTime is sent in milliseconds here, while the list and register requests send
        // seconds.
        maps.put("actionTime", System.currentTimeMillis() + "");
        maps.put("title", title);
        maps.put("content", content);
        maps.put("aid", aid);
        maps.put("fromWhere", "app");
        maps.put("phone", phone);
        maps.put("email", email);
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
