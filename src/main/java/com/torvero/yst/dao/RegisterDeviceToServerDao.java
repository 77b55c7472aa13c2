/*
 * Registers this device and app with the server and stores the login credentials the server sends
 * back. The constructor gathers screen size, brand and model into inherited fields and
 * preferences. exec builds the register request from those and from app and user details.
 * analyseData saves openfireId and openfireP only when both come back non-empty, and leaves the
 * outcome in the public ret_username, ret_password and ret_err fields.
 */
package com.torvero.yst.dao;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.torvero.android.yst.YoukeApi;
import com.torvero.yst.api.Const;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.PhoUtils;
import com.torvero.yst.utils.ScreenUtils;
import com.torvero.yst.utils.XmlUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册设备到服务器
 */
public class RegisterDeviceToServerDao extends Yst_BaseDao{

    public static final String CONST_USERNAME = "openfireId";
    public static final String CONST_PASSWORD = "openfireP";


    /**
     * Set by analyseData: on success, the two credentials and an empty ret_err; on failure, only
     * ret_err, holding the raw reply.
     */
    public String ret_username;
    public String ret_password;
    public String ret_err;

    public RegisterDeviceToServerDao(Context context) {
        super(context, null, null);
        // Any failure while collecting device info is logged, so construction still completes.
        try {
            initPhoInfo();
        } catch (Exception e) {
            Lg.error(e);
        }
    }

    private static boolean isReging = false;

    @Override
    public void exec() throws Exception {
        try {
            reg();
        } catch (Throwable e) {
            throw e;
        }
    }

    private void reg() throws Exception {
        Map<String, String> maps = new HashMap<String, String>();

        // initKey is called only when comId is empty, and always before comId is read for the
        // request.
        if(isEmpty(Const.comId))
            YoukeApi.getInstance(context).initKey();

        maps.put("action", "register");
        maps.put("viIden", Const.vilden);
        maps.put("comId", Const.comId);
        maps.put("actionTime", System.currentTimeMillis() / 1000 + "");
        maps.put("appTitle", getAppTitile());
        maps.put("appName", getAppName());
        // These getters run in order inside one try; if one throws, the fields after it are left
        // out and the request is still sent with the rest.
        try {
            maps.put("brand", getBrand());
            maps.put("nickName", getNickName());
            maps.put("inTime", getInTime());
            maps.put("phoneModel", getPhoneModel());
            maps.put("phoneSize", getPhoneSize());
        } catch (Exception e) {
            Lg.error(e);
        }
        postData(maps);
    }

    @Override
    protected void analyseData(String data) throws JSONException {
        Log.e("register", ">>>result received");
        // Unlike the other replies, this one has no empty check, so an empty or non-JSON reply
        // makes this line throw JSONException.
        JSONObject json = new JSONObject(data);

        final String openfireId = json.opt(CONST_USERNAME) + "";
        final String openfireP = json.opt(CONST_PASSWORD) + "";
        final String userPhoto = json.opt("userPhoto") + "";
        final String userName = json.opt("userName") + "";

        debug("登入信息:");
        debug(openfireId);

        // Photo and user name are saved only when both credentials are present.
        if (isNotEmpty(openfireId) && isNotEmpty(openfireP)) {
            saveParamToDB(CONST_USERNAME, openfireId);
            saveParamToDB(CONST_PASSWORD, openfireP);
            XmlUtils.saveToXml(context, "user_image", userPhoto);
            XmlUtils.saveToXml(context, "userName", userName);
            ret_username = openfireId;
            ret_password = openfireP;
            ret_err = "";
        } else {
            error("执行失败,result=" + data);
            ret_err = "返回结果执行失败,result=" + data;
            saveLog("注册失败", data);
        }

    }

    private String getNickName() {
        return XmlUtils.getFromXml(context, "nickName", "");
    }

    /**
     * The first call stores the current time in seconds, so every later registration sends the
     * same first-use time.
     */
    private String getInTime() {
        String inTime = XmlUtils.getFromXml(context, "inTime", "");
        if (isEmpty(inTime)) {
            inTime = System.currentTimeMillis() / 1000 + "";
            XmlUtils.saveToXml(context, "inTime", inTime);
            return inTime;
        }
        return inTime;
    }

    public void initPhoInfo() {
        // Screen size needs an Activity; any other context sends an empty width and height.
        if (!(context instanceof Activity)) {
            mPhoWidth = "";
            mPhoHeight = "";
        } else {
            try {
                mPhoWidth = ScreenUtils.getInstance((Activity) context).getWidth() + "";
                mPhoHeight = ScreenUtils.getInstance((Activity) context).getHeight() + "";
            } catch (Exception e) {
                Lg.error(e);
                // If measuring fails, a size of 720 by 1280 is recorded instead.
                mPhoWidth = "720";
                mPhoHeight = "1280";
            }
        }
        mBrand = PhoUtils.getBrand();
        mModel = PhoUtils.getModel();

        XmlUtils.saveToXml(context, CONST_Brand, mBrand);
        XmlUtils.saveToXml(context, CONST_Model, mModel);
        XmlUtils.saveToXml(context, CONST_PhoWidth, mPhoWidth);
        XmlUtils.saveToXml(context, CONST_PhoHeight, mPhoHeight);
    }
}
