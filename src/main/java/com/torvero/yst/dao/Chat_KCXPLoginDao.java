/*
 * Logs a user in to a remote service with an account and password and collects the customer's
 * account details from the reply. postData keeps the credentials and hands the callback to
 * loadData. exec builds a single comma-separated key:value string holding the password and
 * account, and posts it to UrlConst.LOGIN_KCXP. A reply that is a JSON array is checked entry by
 * entry: a non-zero CODE aborts with an exception, while an empty CODE fills the public account
 * fields. An empty reply is logged and throws.
 */
package com.torvero.yst.dao;

import android.content.Context;

import com.torvero.yst.utils.HttpJsonUtils;
import com.torvero.yst.utils.Lg;

import org.json.JSONArray;
import org.json.JSONObject;

public class Chat_KCXPLoginDao extends Yst_BaseDao {
    /**
     * Held between postData and exec and not cleared afterwards.
     */
    private String user, pwd;

    public Chat_KCXPLoginDao(Context context) {
        super(context, null, null);
    }

    public void postData(String user, String pwd, IDaoCallback cb) {
        this.user = user;
        this.pwd = pwd;
        loadData(cb);
    }

    @Override
    public void exec() throws Exception {
        String url = UrlConst.LOGIN_KCXP;
        String params = "funcid:410301,custid:,custorgid:,trdpwd:" + pwd
                + ",orgid:,netaddr:192.168.20.20,operway:5,ext:0,custcert:,inputtype:Z,inputid:" + user;
        postData(params, url);
    }

    protected void postData(String params, String url) throws Exception {
        // Falls back to the shared mobile API address when no URL is given.
        if (url == null || url.length() == 0) {
            url = "http://api.service.example/mobileapi.php";
        }
        String res = HttpJsonUtils.post(url, params);
        debug("返回结果:" + res);
        saveLog("KCXP", "KCXP login结果:" + res );
        if (isNotEmpty(res)) {
            // Only a reply wrapped in [ ] is parsed; any other non-empty text passes without error
            // and leaves the fields untouched.
            if (res.startsWith("[") && res.endsWith("]")) {
                JSONArray array = new JSONArray(res);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    Lg.debug("data child: " + json);
                    // getString throws JSONException when CODE is absent, so every entry must
                    // carry it; the account fields are read only from entries whose CODE is
                    // present but empty.
                    String code = json.getString("CODE");
                    if (isNotEmpty(code)) {
                        // Any value other than "0" fails the whole login, even when an earlier
                        // entry already filled the fields.
                        if (!"0".equals(code)) {
                            throw new Exception("登陆失败!");
                        }
                    } else {
                        // getString throws for any missing key, so a data entry lacking one of
                        // these fields fails the login partway, with the fields before it already
                        // assigned.
                        custid = json.getString("custid");// 客户号
                        custprop = json.getString("custprop");// 客户属性
                        market = json.getString("market");// 深A等
                        secuid = json.getString("secuid");// 股东账号
                        name = json.getString("name"); // 服务机构名称
                        fundid = json.getString("fundid");// 上交所股东账号
                        custname = json.getString("custname"); // 客户姓名
                        orgid = json.getString("orgid");// 营业部ID
                        singleflag = json.getString("singleflag");// 一码通标识
                        checkpwdflag = json.getString("checkpwdflag");// 密码校验标识
                        lastlogindate = json.getString("lastlogindate");// 上次登陆日期
                        lastlogintime = json.getString("lastlogintime");// 上次登陆时间
                        lastloginip = json.getString("lastloginip");// 上次登录IP地址
                        lastloginmac = json.getString("lastloginmac");// 上次登录MAC地址
                    }
                }
            }
        } else {
            // Reports through error and logs the URL, then throws so the caller sees a failure.
            error("");
            saveLog("返回exception结果: ",""+ res + ",  " + url);
            throw new Exception("返回结果为空!");
        }
    }

    public String guestid;
    public String custid;
    public String custprop;// 客户属性
    public String market;// 深A等
    public String secuid;// 股东账号
    public String name; // 服务机构名称
    public String fundid;// 上交所股东账号
    public String custname; // 客户姓名
    public String orgid;// 营业部ID
    public String singleflag;// 一码通标识
    public String checkpwdflag;// 密码校验标识
    public String lastlogindate;// 上次登陆日期
    public String lastlogintime;// 上次登陆时间
    public String lastloginip;// 上次登录IP地址
    public String lastloginmac;// 上次登录MAC地址

}
