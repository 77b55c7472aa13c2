/*
 * Fetches the details of one service agent, named by the public openfireId field, and stores them
 * in the UserInfo table. exec issues a GET to the mobile API, analyseJson checks that the data
 * part holds a name, and analyse copies the fields into public members and inserts or updates the
 * row for the current user and agent. insertToList then copies that stored row into ServiceUsers
 * as an online agent with one unread message. Callers set openfireId before exec and read the
 * result from the public fields.
 */
package com.torvero.yst.dao;

import android.content.Context;

import com.torvero.yst.api.Const;
import com.torvero.yst.utils.DateUtils;
import com.torvero.yst.utils.HttpJsonUtils;

import java.util.Date;

import org.json.JSONObject;

//坐席信息
public class UserInfoDao extends Yst_BaseDao {
    public static final String TABLE_NAME = "UserInfo";
    public static final String FIELDS = "myUID,openfireId, name,userPhoto,tell,position,qq,email,otherText, modifyDate";

    public UserInfoDao(Context context) {
        super(context, TABLE_NAME, FIELDS);
    }


    /**
     * Must be set before exec; it goes into the request URL and is the key of the stored row.
     */
    public String openfireId;

    /**
     * Reset at the start of exec and set to the response status when the data part has no name.
     */
    public String ret_err_msg = "";


    /**
     * 执行方法
     */
    @Override
    public void exec() throws Exception {
        // Parameters are concatenated straight into the query string.
        String url = "http://api.svc.example/mobileapi.php?action=serviceInfo&viIden=" + Const.vilden + "&comId=" + Const.comId + "&guestId=" + getUserNo() + "&actionTime=" + System.currentTimeMillis() / 1000 + "&openfireId=" + this.openfireId;

        String res = new HttpJsonUtils().getResultStr(url);
        ret_err_msg = "";
        debug("返回结果: " + res);
        if (isNotEmpty(res)) {
            analyseJson(res);

        } else {
            error("返回结果为空");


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

        JSONObject json = new JSONObject(res);
        // "" + opt turns a missing data field into the text "null", which has no "name" in it and
        // so takes the error path.
        String data = json.opt("data") + "";
        if (data == null||data.indexOf("name") == -1) {
            String status = json.opt("status") + "";
            error("执行失败,result=" + status);
            ret_err_msg = status;
            // The server status becomes the exception message, so exec ends without storing
            // anything.
            throw new Exception(status);
        }

        JSONObject json_list = new JSONObject(data);
        analyse(json_list);
        // The stored row and the public fields hold the result, not this return value.
        return false;
    }

    public String myUID, name, userPhoto, tell, position, qq, email, otherText, modifyDate;
    public String opID;
    public String helloText;

    //检查数据表
    private boolean analyse(JSONObject json) {
        // Each field is kept in a public member so callers can read it after exec; missing keys
        // become the text "null".
        myUID = getUserNo();
        name = json.opt("name") + "";
        userPhoto = json.opt("userPhoto") + "";
        tell = json.opt("tell") + "";
        position = json.opt("position") + "";
        qq = json.opt("qq") + "";

        email = json.opt("email") + "";
        otherText = json.opt("otherText") + "";


        modifyDate = DateUtils.formatDateTime(new Date());
        // opID takes the openfireId from the response, while the row below is keyed by the
        // instance's openfireId field.
        opID = json.opt("openfireId") + "";
        helloText = json.opt("helloText") + "";//问候语

        debug("    -->>" + openfireId + "," + name + "," + userPhoto + "," + email + "," + otherText);

        String vFields = "myUID,openfireId, name,userPhoto,tell,position  ,qq,email,otherText, modifyDate";
        Object[] objs = new Object[]{myUID, openfireId, name, userPhoto, tell, position  ,qq,email,otherText, modifyDate };

        // The update branch leaves modifyDate as it was at insert.
        if (!exists(openfireId)) {
            //新增
            insertFieldValue(vFields, objs);
        } else {
            //更新
            String sql = "Update UserInfo set name=?,userPhoto=?,tell=?,position=? ,qq=?,email=?,otherText=?  Where myUID=? and openfireId=?";
            objs = new Object[]{name, userPhoto, tell, position  ,qq,email,otherText, myUID, openfireId};
            try {
                execSQL(sql, objs);
            } catch (Exception e) {
                error(e);
            }
        }

        return true;
    }

    /**
     * 当前坐席(openfireId)的记录是否已存在
     *
     * @param opID 坐席编号
     * @return
     */
    private boolean exists(String opID) {
        // The condition uses the instance's openfireId field with the current user.
        return existsWhere(" myUID='" + getUserNo() + "' and openfireId='" + sqlText(openfireId) + "' ");
    }

    private static String sqlText(String value) {
        // Doubles single quotes for use inside a quoted SQL literal; null becomes "null".
        return String.valueOf(value).replace("'", "''");
    }

    public void insertToList(String ofID) {
        // Copies the UserInfo row into ServiceUsers with opID set to openfireId, msgCnt '1' and
        // online '1'; nothing is inserted when no UserInfo row matches.
        String sql = " Insert Into ServiceUsers(myUID,opID,openfireId, name,userPhoto,tell,position,msgCnt,online) " +
                " Select myUID,openfireId as opID,openfireId, name,userPhoto,tell,position,'1','1' from  UserInfo" +
                " Where myUID=? and openfireId=?";
        Object[] objs = new Object[]{getUserNo(), ofID};
        try {
            execSQL(sql, objs);
        } catch (Exception e) {
            // Insert failures are only logged.
            error(e);
        }
    }
}
