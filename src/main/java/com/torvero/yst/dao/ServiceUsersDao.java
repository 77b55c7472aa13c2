/*
 * Syncs the current user's list of service agents from the mobile API into the local ServiceUsers
 * table, and reads that table back for the UI. exec posts the serviceList request for page 1, lets
 * analyseJson cache each page's raw JSON array in jsonList, and fetches pages 2..pMax. Only after
 * all pages are parsed does insertTempToDb upsert every agent through analyseChild. If the row
 * count changed, the per-agent chat state is first saved to ServiceUsers_bak, the rows are deleted
 * and reinserted, and then that state is restored. The static mode fields are set by the latest
 * parsed page and written into each row.
 */
package com.torvero.yst.dao;

import android.content.Context;
import android.util.Log;

import com.torvero.android.yst.ui.chat.ActivityChat;
import com.torvero.yst.api.Const;
import com.torvero.yst.dao.beans.ServiceUserBean;
import com.torvero.yst.db.Yst_Pager;
import com.torvero.yst.listener.ListenerManager;
import com.torvero.yst.utils.DateUtils;
import com.torvero.yst.utils.HttpJsonUtils;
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

/***
 * 客服列表
 *
 */
public class ServiceUsersDao extends Yst_BaseDao {
    public static final String TABLE_NAME = "ServiceUsers";

    public static final String FIELDS = "myUID,opID,openfireId, name,userPhoto,tell,position,lastMsg,lastMsgDate,msgCnt,online, modifyDate,helloText,o_r_first,o_r_mode";
    /**
     * Static, so they are shared by every instance; analyseJson overwrites them on each parsed
     * page and analyseChild stamps m_o_r_first and m_o_r_mode into every row it writes.
     */
    public static String m_o_r_mode, m_o_r_first, m_is_login, m_o_c_type;
    /**
     * 机器人模块
     * 客服连接队列
     */
    public static int m_queue_count = 1;

    public ServiceUsersDao(Context context) {
        super(context, TABLE_NAME, FIELDS);
    }

    /**
     * Which part of the response analyseJson acted on: the agent list, the chat array, or a queue
     * notice that caches nothing.
     */
    public static enum ResultType {
        LIST, CHAT, TIPS
    }

    /**
     * Last page number reported by the server; exec loops pages 2..pMax, and a CHAT response
     * forces it back to 1 so no further pages are fetched.
     */
    public int pMax = 1;
    public String ret_err_msg = "";
    /**
     * Static and overwritten by every analyseJson call, so it reflects the last page parsed by any
     * instance.
     */
    public static ResultType mResultType;

    //原始数据
    List<String> jsonList = new ArrayList<String>();

    //最新数据,返回成功的记录.

    List<ServiceUserBean> newData = new ArrayList<ServiceUserBean>();

    /**
     * Beans added by analyseChild during the last sync, in response order; the list is only
     * cleared when page 1 is fetched again.
     */
    public List<ServiceUserBean> getNewData() {
        return newData;
    }

    /**
     * 执行方法
     */
    @Override
    public void exec() throws Exception {

        String url = UrlConst.BASE_URL;

        //本方法参数
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("action", "serviceList");

        //固定参数
        maps.put("viIden", Const.vilden);
        maps.put("comId", Const.comId);

        maps.put("guestId", getUserNo());
        //取会话id
        maps.put("sessionid", ActivityChat.sessionId);

        // The page comes from the public pageIndex field, which callers set before exec; only page
        // 1 resets the cached lists.
        maps.put("p", pageIndex + "");

        //时间戳(秒)
        maps.put("actionTime", System.currentTimeMillis() / 1000 + "");

        //执行
        String res = HttpJsonUtils.post(url, maps);
        ret_err_msg = "";
        Lg.error("返回结果: " + res);
        if (isNotEmpty(res)) {

            //清理数据
            if (pageIndex == 1) {
                // Only page 1 clears newData and jsonList, so later pages append to the same lists.
                newData.clear();
                jsonList.clear();
            }
            // analyseJson returns true only when a LIST or CHAT array was cached, so a TIPS or
            // malformed response skips loading the other pages.
            boolean parsed = analyseJson(res);
            if (parsed) {
                //循环加载其它页
                for (int i = 2; i <= pMax; i++) {
                    loadOtherPageData(i);
                }
            }

            //检查是否更新过...
            boolean chg = hasChg();

            // A changed count means agents were added or removed, so the user's rows are rebuilt;
            // the backup keeps lastMsg, msgCnt, online and lastMsgDate so the rebuild does not
            // lose them.
            if (chg) {
                error("本次返回记录总数和上次的不一样,需要重新删除再插入.");
                //备份
                backData();
                //执行
                deleteSqlWhere("myUID='" + getUserNo() + "'");
            }
            //维护数据
            insertTempToDb();

            // Runs after the reinsert so the fresh rows get their earlier chat state back;
            // unchanged syncs update rows in place and keep that state without this step.
            if (chg) {
                //恢复备份数据
                restoreData();
            }

        } else {
            //没有返回数据, 删除该用户的坐席信息
            deleteSqlWhere("myUID='" + getUserNo() + "'");
            error("");
        }

    }

    //检查是否有变更.
    private boolean hasChg() throws Exception {

        // Rows of the current user only; an empty result counts as a change.
        String value = getValue("Select count(1) from ServiceUsers where myUID='" + getUserNo() + "'");
        if (isEmpty(value)) {
            //查询不到数量时视为有变更.
            return true;
        }
        //老数据量.
        int old_max = Integer.valueOf(value);
        int max = 0;
        //格式为空的时候... 也表示没数据.
        if (jsonList.toString().contains("null")) {
            jsonList = new ArrayList<String>(); //格式错误. 忽略.
            return false;
        } else {
            // Each cached string is one page's JSON array. Example: 5 stored rows and pages of 3
            // and 2 items give 5 - 5 = 0, no change; a single page of 3 gives 2, a change.
            for (String data : jsonList) {
                JSONArray list = new JSONArray(data);
                max = max + list.length();
            }
        }
        //新数据量.
        return (old_max - max) != 0;

    }


    /**
     * 把缓存的列表数据写入数据库
     */
    private void insertTempToDb() throws JSONException {
        // Order follows the cached pages, so every agent is written with the static mode values of
        // the last parsed page.
        for (String list : jsonList)
            analyseList(list);
    }


    //恢复数据.
    private void restoreData() throws Exception {
        // Copies the four volatile columns back from ServiceUsers_bak; the final openfireId
        // condition limits the update to rows that have a backup, so new agents keep the values
        // they were inserted with.
        String sql_update = "update ServiceUsers set" +
                "    lastMsg=(select lastMsg  from ServiceUsers_bak where myUID=ServiceUsers.myUID and openfireId=ServiceUsers.openfireId) " +
                ", msgCnt= (select msgCnt   from ServiceUsers_bak where myUID=ServiceUsers.myUID and openfireId=ServiceUsers.openfireId) " +
                " , online= (select online   from ServiceUsers_bak where myUID=ServiceUsers.myUID and openfireId=ServiceUsers.openfireId) " +
                " , lastMsgDate=(select lastMsgDate from ServiceUsers_bak where myUID=ServiceUsers.myUID and openfireId=ServiceUsers.openfireId) " +
                " Where myUID='" + getUserNo() + "'" +
                "  and openfireId=(select openfireId  from ServiceUsers_bak where  myUID=ServiceUsers.myUID and openfireId=ServiceUsers.openfireId )";
        //执行..................
        execSQL(sql_update);
    }

    //备份数据.
    public void backData() throws Exception {

        // Adds backup rows only for agents not yet in ServiceUsers_bak, so repeated syncs never
        // duplicate a backup row; the update below then refreshes the ones that already existed.
        String sql_new = "Insert into ServiceUsers_bak(myUID,opID,openfireId, name,userPhoto,tell,position,  lastMsg,lastMsgDate,msgCnt,online) " +
                "Select myUID,opID,openfireId, name,userPhoto,tell,position,  lastMsg,lastMsgDate,msgCnt,online from ServiceUsers a   " +
                " Where myUID='" + getUserNo() + "' " +
                "     and not exists(Select * from ServiceUsers_bak b Where a.myUID=b.myUID and a.openfireId=b.openfireId) ";

        //先插入, 便于update.
        db.execSQL(sql_new);

        // Refreshes lastMsg, msgCnt, online and lastMsgDate in the backup from the live table,
        // limited to backup rows whose agent is still present there.
        String sql_update = "update ServiceUsers_bak set" +
                "    lastMsg=(select lastMsg  from ServiceUsers where myUID=ServiceUsers_bak.myUID and openfireId=ServiceUsers_bak.openfireId) " +
                ", msgCnt= (select msgCnt   from ServiceUsers where myUID=ServiceUsers_bak.myUID and openfireId=ServiceUsers_bak.openfireId) " +
                " , online= (select online   from ServiceUsers where myUID=ServiceUsers_bak.myUID and openfireId=ServiceUsers_bak.openfireId) " +
                " , lastMsgDate=(select lastMsgDate from ServiceUsers where myUID=ServiceUsers_bak.myUID and openfireId=ServiceUsers_bak.openfireId) " +
                " Where myUID='" + getUserNo() + "'" +

                "  and openfireId=(select openfireId  from ServiceUsers where  myUID=ServiceUsers_bak.myUID and openfireId=ServiceUsers_bak.openfireId )";

        //执行..................
        execSQL(sql_update);

    }

    /**
     * 加载其它页数据
     **/
    private void loadOtherPageData(int pageIndex) throws Exception {
        // Builds the same request as exec without the session id; the parameter shadows the
        // pageIndex field, so the field stays as the caller set it.
        String url = UrlConst.BASE_URL;
        //本方法参数
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("action", "serviceList");
        //固定参数
        maps.put("viIden", Const.vilden);
        maps.put("comId", Const.comId);
        maps.put("guestId", getUserNo());
        maps.put("p", pageIndex + "");
        //时间戳(秒)
        maps.put("actionTime", System.currentTimeMillis() / 1000 + "");
        //执行
        String res = HttpJsonUtils.post(url, maps);
        debug(pageIndex + "   返回结果: " + res);
        //处理
        boolean parsed = analyseJson(res);
        if (!parsed) {
            error("_________此页加载失败哦:" + pageIndex);
        }
    }


    //测试用坐席数据
    private void addDemoUser() {
        String vFields = "myUID,opID,openfireId, name,userPhoto,tell,position";
        Object[] objs = new Object[]{getUserNo(), "0", "demo", "demo", "", "12345678", "客服经理"};
        // Inserts the fixed demo agent once, keyed by openfireId "0" for the current user.
        if (!exists("0")) {
            insertFieldValue(vFields, objs);
        }

    }

    /**
     * 解析json数据
     *
     * @param res
     * @return
     * @throws Exception
     */
    private boolean analyseJson(String res) throws Exception {
        // A plain substring test: with no "data" anywhere the mode flags fall back to "1" and
        // nothing is cached.
        if (res.indexOf("data") == -1) {
            m_o_r_mode = "1";
            m_o_r_first = "1";
            return false;
        }


        JSONObject json = new JSONObject(res);
        // Each field is read with "" + opt, so a missing key yields the text "null" rather than
        // null.
        String data = "" + json.opt("data");
        JSONObject json_list = new JSONObject(data);
        String list = "" + json_list.opt("list");
        String chat = "" + json_list.opt("chat");
        String v_pMax = "" + json_list.opt("pMax");

        String type = "" + json_list.opt("type");
        m_o_r_first = "" + json_list.opt("o_r_first");
        m_o_r_mode = "" + json_list.opt("o_r_mode");
        Log.e("ServiceUsersDao", "mode:" + m_o_r_mode);
        m_is_login = "" + json_list.opt("is_login");
        String custid = "" + json_list.opt("custid");
        String robot_comId = "" + json_list.opt("comId");
        if (data.indexOf("q_count") != -1 && !"null".equals(json_list.optString("q_count")) && !json_list.optString("qcount").equals(null)) {

            //如果有直接连接多个客服
            if (Integer.parseInt("" + json_list.opt("q_count")) != 0) {
                m_queue_count = Integer.parseInt("" + json_list.opt("q_count")) + 1;
            } else {
                m_queue_count = 1;
            }
        }

        m_o_c_type = "" + json_list.opt("o_c_type");
        // A non-empty custid marks the user as logged in whatever is_login said.
        if (isNotEmpty(custid)) m_is_login = "1";
        Lg.debug("______comId=" + robot_comId + ",o_r_first=" + m_o_r_first
                + ",o_r_mode=" + m_o_r_mode + ",m_is_login=" + m_is_login);

        if (isNotEmpty(robot_comId)) {//机器人comId
            XmlUtils.saveToXml(context, "robot_comId", robot_comId);
        }

        // pMax is only replaced when the field is present; parsing throws if it is not numeric.
        if (isNotEmpty(v_pMax)) {
            pMax = Integer.valueOf(v_pMax);
            info("  最多页码:" + pMax);
        }
        // The chat array wins over the list whenever it holds at least one object, detected by the
        // "[{" text.
        if (isNotEmpty(chat) && chat.indexOf("[{") != -1) {//情况改变的 列表
            mResultType = ResultType.CHAT;
        } else {
            if ("q".equals(m_o_c_type)) {//排队插队
                mResultType = ResultType.TIPS;
            } else {
                mResultType = ResultType.LIST;
            }
        }

        if (mResultType == ResultType.LIST) {
            // LIST caches the list field, CHAT the chat field. ArrayList.add always returns true.
            return jsonList.add(list);

        } else if (mResultType == ResultType.CHAT) {

            error("Chat类型调度方案,需要重新删除再插入.");
            //先删除...
            deleteSqlWhere("myUID='" + getUserNo() + "'");
            // The chat array replaces the whole agent list, so the user's rows are deleted here
            // and only this page is used.
            pMax = 1;//不需要再抓取其它页数据了.
            return jsonList.add(chat);

        }
        /*
        排队插队逻辑
        */
        else if (mResultType == ResultType.TIPS) {

        } else {

            error("执行失败,list is null");
            ret_err_msg = "执行失败,list is null";
        }

        return false;
    }

    /*
    * 解析结果
    * */
    private boolean analyseList(String data) throws JSONException {
        // Throws JSONException when the string is not an array, which aborts exec; an empty array
        // is logged and its text kept in ret_err_msg.
        JSONArray list = new JSONArray(data);
        debug("  new data size:" + list.length());
        if (list != null && list.length() > 0) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject json = list.getJSONObject(i);
                analyseChild(json);
            }
            return true;
        } else {
            error("执行失败,data结构错误:" + data);
            ret_err_msg = data;
        }
        return false;
    }

    //解析单个坐席, 写入数据库
    private boolean analyseChild(JSONObject json) {

        String myUID = getUserNo();
        // opID is filled from openfireId, so both columns hold the same value for synced agents.
        String opID = json.opt("openfireId") + "";

        String openfireId = json.opt("openfireId") + "";
        String name = json.opt("name") + "";
        String userPhoto = json.opt("userPhoto") + "";
        String tell = json.opt("tell") + "";
        String position = json.opt("position") + "";

        // The server's status field is stored as the online column.
        String online = json.opt("status") + "";

        String modifyDate = DateUtils.formatDateTime(new Date());
        String helloText = json.opt("helloText") + "";//问候语

        debug("    -->>" + opID + "," + openfireId + "," + name + "," + userPhoto);

        String vFields = "myUID,opID,openfireId, name,userPhoto,tell,position, online, modifyDate,helloText,o_r_first,o_r_mode";
        Object[] objs = new Object[]{myUID, opID, openfireId, name, userPhoto, tell, position, online, modifyDate, helloText, m_o_r_first, m_o_r_mode};

        // Existence is checked by openfireId, while the update below matches on opID; both hold
        // the same value here.
        if (!exists(openfireId)) {
            //新增
            insertFieldValue(vFields, objs);
        } else {
            //更新
            String sql = "Update ServiceUsers set openfireId=?,name=?,userPhoto=?,tell=?,position=?,online=?,helloText=?,o_r_first=?,o_r_mode=? Where myUID=? and opID=?";
            objs = new Object[]{openfireId, name, userPhoto, tell, position, online, helloText, m_o_r_first, m_o_r_mode, myUID, opID};
            try {
                execSQL(sql, objs);
            } catch (Exception e) {
                // Update failures are only logged, and the agent is still added to newData.
                error(e);
            }
        }
        //添加一条更新的, 供列表使用...
        newData.add(new ServiceUserBean(opID, openfireId, name, userPhoto, tell, position, "", "", "0", "0",
                helloText, m_o_r_first, m_o_r_mode));
        return true;
    }

    public boolean exists(String openfireId) {

        return existsWhere(" myUID='" + getUserNo() + "' and openfireId='" + sqlText(openfireId) + "' ");
    }

    private static String sqlText(String value) {
        // Doubles single quotes so the value can sit inside a quoted SQL literal; a null becomes
        // the text "null".
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * One-based page used by both exec and getData; exec clears its caches only when it is 1.
     */
    public int pageIndex = 1;

    public List<ServiceUserBean> getData(int index) {

        //获取分页的sql语句 
        List<ServiceUserBean> res = new ArrayList<ServiceUserBean>();

        // Ten rows per page for the current user, online agents first, then most recent message,
        // with _id as the final tie-break.
        Yst_Pager pager = new Yst_Pager(TABLE_NAME, "_id", "myUID='" + getUserNo() + "'", "online desc,lastMsgDate desc,_id", 10);
        // The page is taken from the pageIndex field.
        String sql = pager.getSql(pageIndex);
        List<HashMap<String, String>> list = findList(sql);

        for (HashMap<String, String> maps : list) {
            String opID = db.getFieldValue(maps, "opID"); //
            String openfireId = db.getFieldValue(maps, "openfireId");
            String name = db.getFieldValue(maps, "name");
            String userPhoto = db.getFieldValue(maps, "userPhoto");
            String tell = db.getFieldValue(maps, "tell");
            String position = db.getFieldValue(maps, "position");

            String lastMsg = db.getFieldValue(maps, "lastMsg");  //最后一条消息
            String lastMsgDate = db.getFieldValue(maps, "lastMsgDate");//最后一条消息时间.
            String msgCnt = db.getFieldValue(maps, "msgCnt");  //未读消息数量
            String online = db.getFieldValue(maps, "online");  //在线状态: 1在线,0离线..

            String helloText = db.getFieldValue(maps, "helloText");//问候语

            //o_r_first,o_r_mode
            String o_r_first = db.getFieldValue(maps, "o_r_first");
            String o_r_mode = db.getFieldValue(maps, "o_r_mode");

            res.add(new ServiceUserBean(opID, openfireId, name, userPhoto, tell, position, lastMsg, lastMsgDate, msgCnt, online, helloText,
                    o_r_first, o_r_mode));
        }


        return res;
    }

    /**
     * 直接更新, 并且不添加msgCnt
     *
     * @param ofID
     * @param msgBody
     */

    public ServiceUserBean getNewUser(String ofID, String msgBody) {
        // Sets lastMsg to the new message and copies msgCnt, online and lastMsgDate from the
        // backup, so the unread count is not increased; agents without a backup row are not
        // updated.
        String sql_update = "update ServiceUsers set" +
                "    lastMsg=? " +
                ", msgCnt= (select msgCnt   from ServiceUsers_bak where myUID=ServiceUsers.myUID and openfireId=ServiceUsers.openfireId) " +
                " , online= (select online   from ServiceUsers_bak where myUID=ServiceUsers.myUID and openfireId=ServiceUsers.openfireId) " +
                " , lastMsgDate=(select lastMsgDate from ServiceUsers_bak where myUID=ServiceUsers.myUID and openfireId=ServiceUsers.openfireId) " +
                " Where myUID='" + getUserNo() + "' " +

                "  and openfireId=? " +
                "  and openfireId=(select openfireId  from ServiceUsers_bak where  myUID=ServiceUsers.myUID and openfireId=ServiceUsers.openfireId )";
        try {
            execSQL(sql_update, new Object[]{msgBody, ofID});
        } catch (Exception e) {
            Lg.error(e);
        }
        // Returns the row as stored after the update, or null when the agent has no row.
        return getUserBean(ofID);
    }


    /**
     * 按openfireId取坐席, 无记录时返回null
     */
    public ServiceUserBean getUserBean(String ofID) {
        // online desc puts an online row first if several rows match.
        String sql = "Select * from ServiceUsers Where myUID='" + getUserNo() + "' and openfireId='" + sqlText(ofID) + "' order by online desc ";
        //执行
        List<HashMap<String, String>> list = findList(sql);
        for (HashMap<String, String> map : list) {

            String opID = db.getFieldValue(map, "opID"); //
            String openfireId = db.getFieldValue(map, "openfireId");
            String name = db.getFieldValue(map, "name");
            String userPhoto = db.getFieldValue(map, "userPhoto");
            String tell = db.getFieldValue(map, "tell");
            String position = db.getFieldValue(map, "position");

            String lastMsg = db.getFieldValue(map, "lastMsg");  //最后一条消息
            String lastMsgDate = db.getFieldValue(map, "lastMsgDate");//最后一条消息时间.
            String msgCnt = db.getFieldValue(map, "msgCnt");  //未读消息数量
            String online = db.getFieldValue(map, "online");  //在线状态: 1在线,0离线..

            String helloText = db.getFieldValue(map, "helloText");//问候语

            //o_r_first,o_r_mode
            String o_r_first = db.getFieldValue(map, "o_r_first");
            String o_r_mode = db.getFieldValue(map, "o_r_mode");

            //只返回第一条结果..
            return new ServiceUserBean(opID, openfireId, name, userPhoto, tell, position, lastMsg, lastMsgDate, msgCnt, online, helloText,
                    o_r_first, o_r_mode);
        }
        return null;
    }

    public void updateLastMsg(String recUser, String msg, int num) {
        //执行..
        String sql = "Update ServiceUsers set lastMsg=?,msgCnt=ifnull(msgCnt,0)+" + num + ",lastMsgDate=?" +
                "  Where myUID=? and openfireId=?";
        Object[] objs = new Object[]{msg, DateUtils.formatDateTime(new Date()), getUserNo(), recUser};
        try {
            execSQL(sql, objs);
        } catch (Exception e) {
            error(e);
        }
    }

    public void updateOnline(String openfireId, boolean online) {
        //执行..
        String sql = "Update ServiceUsers set online=?  Where myUID=? and openfireId=?";
        // Booleans are stored as 1 and 0.
        Object[] objs = new Object[]{iif(online), getUserNo(), openfireId};
        try {
            execSQL(sql, objs);
        } catch (Exception e) {
            error(e);
        }
    }

    private int iif(boolean condition) {
        return condition ? 1 : 0;
    }

    /**
     * 清除消息数量
     *
     * @param recUser
     */

    public void clearMsgNum(String recUser) {
        //执行..
        String cnt = getValue("Select msgCnt from ServiceUsers Where myUID='" + getUserNo() + "' and openfireId='" + sqlText(recUser) + "' ");
        // Only a non-zero count is reset, so the listener is notified only when the unread count
        // actually changes.
        if (isNotEmpty(cnt) && !"0".equals(cnt)) {
            String sql = "Update ServiceUsers set msgCnt=0,lastMsgDate=? Where myUID=? and openfireId=?";
            Object[] objs = new Object[]{DateUtils.formatDateTime(new Date()), getUserNo(), recUser};
            try {
                execSQL(sql, objs);
            } catch (Exception e) {
                error(e);
            }
            // Tells listeners that this agent's unread count is now "0".
            ListenerManager.getInstance().notiChg_MsgChg(recUser, recUser, "", "0");
        }
    }

    public int getCnt() {
        //查询表行数
        String sql = "Select count(1) from " + TABLE_NAME;
        String cnt = getValue(sql);

        if (isEmpty(cnt)) return 0;//出错了.

        //否则返回
        return Integer.valueOf(cnt);
    }

}
