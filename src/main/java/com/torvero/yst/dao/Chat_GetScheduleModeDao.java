/*
 * Retrieves the company's reception-mode settings and publishes them in static fields. Unlike the
 * other requests here, exec posts getMCloudService directly through HttpJsonUtils and passes a
 * non-empty reply to analyseData itself, swallowing any error. analyseData reads the mode fields
 * and sets app_endtime to 9999 when the reply gives zero or nothing.
 */
package com.torvero.yst.dao;

import android.content.Context;
import android.util.Log;

import com.torvero.yst.api.Const;
import com.torvero.yst.utils.HttpJsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Chat_GetScheduleModeDao extends Yst_BaseDao {
    /**
     * Passed with FIELDS to the base constructor; the other classes here pass null for both.
     */
    public static final String TABLE_NAME = "ServiceUsers";
    public static final String FIELDS = "myUID,opID,openfireId, name,userPhoto,tell,position,lastMsg,lastMsgDate,msgCnt,online, modifyDate,helloText,o_r_first,o_r_mode";

    /**
     * Static, so the latest reply is shared across the whole process.
     */
    public static String m_o_r_first;
    public static String m_o_r_mode;
    public static String m_is_login;
    public static String m_o_c_type;
    public static int m_queue_count;
    public static String showFirst;
    public static int app_endtime;

    // 接待模式
    public static String ROBOT = "robot";     //机器人
    public static String CUSTOMER = "customer"; //人工
    public static String ONLYROBOT = "onlyRobot"; //仅机器人
    public static String ONLYCUSTOMER = "onlyCustomer"; //仅人工

    public Chat_GetScheduleModeDao(Context context) {
        super(context, TABLE_NAME, FIELDS);
    }

    @Override
    public void exec() throws Exception {
        String url = "http://api.service.example/mobileapi.php";
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("action", "getMCloudService");
        maps.put("comId", Const.comId);

        String res = HttpJsonUtils.post(url, maps);
        ret_err_msg = "";
        try {
            // An empty reply skips parsing and leaves the static fields as they were.
            if (isNotEmpty(res)) {
                analyseData(res);
            }
        } catch (Exception e) {
        }
    }

    public String ret_err_msg = "";

    @Override
    protected void analyseData(String data) throws Exception {
        // The base parse runs outside the try below, so its exceptions reach exec, whose catch
        // hides them.
        super.analyseData(data);
        Log.e("ichat", "Chat_GetScheduleModeDao返回结果: " + data);

        try {
            if (isNotEmpty(data)) {
                JSONObject object = new JSONObject(data);
                m_o_c_type = object.optString("o_c_type");
                m_o_r_first = object.optString("o_r_first");
                m_o_r_mode = object.optString("o_r_mode");
                showFirst = object.optString("showFirst");
                // optInt gives 0 when the key is missing or not a number, so both cases become
                // 9999, as does a real 0 sent by the server.
                app_endtime = object.optInt("app_endtime");
                if (app_endtime == 0)
                    app_endtime = 9999;
            }
        } catch (Exception e) {
        }
    }

}
