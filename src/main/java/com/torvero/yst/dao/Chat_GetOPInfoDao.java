/*
 * Fetches basic profile data for an agent, addressed by an already hashed user ID. postData stores
 * that target on the shared instance and hands the callback to loadData. exec builds the getOpinfo
 * request with the guest number, a timestamp in seconds and the target in the to field.
 * analyseData reads the chat array of the reply and copies openfireId, name and userPhoto into
 * public fields for callers to read.
 */
package com.torvero.yst.dao;

import android.content.Context;

import com.torvero.yst.api.Const;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br/>
 * 获取座席基本信息<br/>
 * <br/>
 * 
 * comId 企业ID,<br/>
 * guestId app用户唯一ID<br/>
 * actionTime 当前时间戳<br/>
 * to 绑定用户ID MD5值<br/>
 */
public class Chat_GetOPInfoDao extends Yst_BaseDao {

    /**
     * Shared lazily through getIntance, so toMD5User and the mRet_ results are overwritten by each
     * new request.
     */
    public static Chat_GetOPInfoDao mGetOPInfoDao;

    public Chat_GetOPInfoDao(Context context) {
        super(context, null, null);
    }

    private String toMD5User;

    public static Chat_GetOPInfoDao getIntance(Context context) {
        if (mGetOPInfoDao == null) mGetOPInfoDao = new Chat_GetOPInfoDao(context);
        return mGetOPInfoDao;
    }

    /**
     * @param toMD5User
     *            已经经过MD5加密的用户ID
     * @param l
     */
    public void postData(String toMD5User, IDaoCallback l) {
        this.toMD5User = toMD5User;
        loadData(l);
    }

    @Override
    public void exec() throws Exception {
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("action", "getOpinfo");
        maps.put("viIden", Const.vilden);
        maps.put("comId", Const.comId);
        maps.put("guestId", getUserNo());
        maps.put("actionTime", System.currentTimeMillis() / 1000 + "");
        // An empty target is reported through error before the request map is completed.
        if (isEmpty(toMD5User)) error("to/toMD5User is null!");
        maps.put("to", toMD5User);
        postData(maps);
    }

    @Override
    protected void analyseData(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        String chat = json.optString("chat");
        String type = json.optString("type");
        String status = json.optString("status");
        debug("status:" + status);
        // A missing "chat" key gives an empty string here, so the mRet_ fields are not touched.
        if (chat != null && chat.length() > 0) {
            JSONArray list = new JSONArray(chat);
            for (int i = 0; i < list.length(); i++) {
                JSONObject jobj = (JSONObject) list.get(i);
                if (jobj != null) {
                    analyseJObj(jobj);
                }
            }
        }
    }

    /**
     * Hold the last processed entry: with several entries in chat, each overwrites the previous
     * one and the final one wins. With no entries they keep the values from an earlier call, or
     * stay null.
     */
    public String mRet_OpenfireId, mRet_UserPhoto, mRet_UserName;

    private void analyseJObj(JSONObject json) {
        String id = json.optString("id")+"";
        String openfireId = json.optString("openfireId") + "";
        String userPhoto = json.optString("userPhoto") + "";
        String name = json.optString("name") + "";
        String tell = json.optString("tell") + "";
        String email = json.optString("email") + "";
        String qq = json.optString("qq") + "";
        String otherText = json.optString("otherText") + "";
        String status = json.optString("status") + "";
        debug(id + "," + openfireId + ",user info:" + name + "," + userPhoto + "," + tell + "," + email + ","
                + otherText);
        mRet_OpenfireId = openfireId;
        mRet_UserName = name;
        mRet_UserPhoto = userPhoto;

    }

}
