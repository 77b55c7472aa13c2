/*
 * Binds the app user's own user ID to the chat service's guest record and remembers that binding
 * in local preferences. postData stores the profile fields on the shared instance. It then hands
 * the callback to loadData right away, or, while getUserNo is still empty, re-checks every three
 * seconds through waitAndLoadData until the number appears or the attempts run out. exec sends a
 * ptopBind request whose bindIden is the MD5 of comId followed by the user ID. After that it saves
 * both the raw and the hashed ID, so the static helpers can report or clear the binding.
 * analyseData walks the chat array of the reply and only logs each entry.
 */
package com.torvero.yst.dao;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.torvero.yst.api.Const;
import com.torvero.yst.utils.Md5Util;
import com.torvero.yst.utils.XmlUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br/>
 * 生成绑定用户信息<br/>
 * <br/>
 * comId 企业ID,<br/>
 * guestId app用户唯一ID<br/>
 * bindIden 绑定用户ID md5(comId, userId)<br/>
 * userPhoto 头像<br/>
 * name 用户名<br/>
 * tell 电话<br/>
 * qq QQ账号<br/>
 * email 邮箱<br/>
 */
public class Chat_BindDao extends Yst_BaseDao {

    /**
     * Created lazily by getIntance and shared, so the profile fields set by one postData call stay
     * on this one object until the next call replaces them.
     */
    public static Chat_BindDao mChat_BindDao;

    public static final String BIND_MY_UID = "bind_myuid";
    public static final String BIND_MD5_UID = "bind_md5uid";

    /**
     * 获取用户ID
     * @return
     */
    public static String getMyUID(Context context) {
        // Falls back to an empty string when no binding has been saved, which isBindUid treats as
        // unbound.
        return XmlUtils.getFromXml(context, BIND_MY_UID, "");
    }

    /**
     * 获取md5 userId
     * @param context
     * @return
     */
    public static String getMyMD5UID(Context context) {
        return XmlUtils.getFromXml(context, BIND_MD5_UID, "");
    }

    /**
     * 清除 登录记录
     * @param context
     */
    public static void unBindUid(Context context) {
        // Writes empty strings instead of removing the keys, so both getters return an empty
        // string afterwards.
        XmlUtils.saveToXml(context, BIND_MY_UID, "");
        XmlUtils.saveToXml(context, BIND_MD5_UID, "");
    }

    public static boolean isBindUid(Context context) {
        String uid = getMyUID(context);
        // Counts as bound only for a non-empty value that is not the text "null" in any letter
        // case.
        if (uid != null && uid.length() > 0 && !"null".equalsIgnoreCase(uid)) {
            return true;
        }
        return false;
    }

    public Chat_BindDao(Context context) {
        super(context, null, null);
    }

    public static Chat_BindDao getIntance(Context context) {
        if (mChat_BindDao == null) mChat_BindDao = new Chat_BindDao(context);
        return mChat_BindDao;
    }

    /**
     * Captured by postData and read later by exec; they live on the shared instance, so
     * overlapping binds overwrite each other.
     */
    private String uid, userPhoto, userName, tell, qq, email, otherText;

    public void postData(String uid, String userName, String userPhoto, String tell, String qq, String email,
            String otherText, IDaoCallback l) {
        debug("bind uid:" + uid);
        this.uid = uid;
        this.userPhoto = userPhoto;
        this.userName = userName;
        this.tell = tell;
        this.qq = qq;
        this.email = email;
        this.otherText = otherText;
        // Without a guest number the request would carry an empty guestId, so binding waits for
        // registration first.
        if (isEmpty(getUserNo())) {
            waitAndLoadData(l);
        } else {
            loadData(l);
        }
    }

    /**
     * Starts at 1 and is only incremented; nothing in this class resets it, so the retry budget is
     * shared by every postData call on the instance.
     */
    private int tryCnt = 1;

    // 用户未注册时每3秒重试，最多重试2次
    private void waitAndLoadData(final IDaoCallback l) {
        tryCnt++;
        // Trace: the first call makes it 2 and schedules a check, the second makes it 3 and
        // schedules another, and the third makes it 4 and gives up. At most two three-second waits
        // happen.
        if (tryCnt > 3) {
            if (isEmpty(getUserNo())) {
                System.out.println("绑定用户ID失败，没注册成功哦，请检查zpf_yst_app_key!");
                Log.e("youke", "绑定用户ID失败，没注册成功哦，请检查zpf_yst_app_key!");
            } else {
                System.out.println("绑定用户ID失败，请重新进入试试!");
                Log.e("youke", "绑定用户ID失败，请重新进入试试!");
            }
            return;
        }
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, and the Runnable later runs on that same thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Re-checks after the delay: if registration finished meanwhile, the bind goes
                // ahead at once.
                if (isEmpty(getUserNo())) {
                    waitAndLoadData(l);
                } else {
                    loadData(l);
                }

            }
        }, 3000);
    }

    @Override
    public void exec() throws Exception {
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("action", "ptopBind");
        maps.put("viIden", Const.vilden);
        maps.put("comId", Const.comId);
        maps.put("guestId", getUserNo());
        // Seconds since the epoch, not milliseconds.
        maps.put("actionTime", System.currentTimeMillis() / 1000 + "");
        // The hash input is comId and uid joined with no separator, e.g. comId "12" and uid "345"
        // hash the string "12345"; getMyMD5UID later returns this same value.
        String uid_md5 = Md5Util.getMD5Str((Const.comId + uid));
        maps.put("bindIden", uid_md5);
        maps.put("userPhoto", userPhoto);
        maps.put("name", userName);
        maps.put("tell", tell);
        maps.put("qq", qq);
        maps.put("email", email);
        maps.put("otherText", otherText);
        // The IDs are saved only after postData returns; if it throws, the earlier binding is left
        // in place.
        postData(maps);
        XmlUtils.saveToXml(context, BIND_MY_UID, uid);
        XmlUtils.saveToXml(context, BIND_MD5_UID, uid_md5);
    }

    @Override
    protected void analyseData(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        String chat = json.optString("chat");
        String type = json.optString("type");
        String status = json.optString("status");
        debug("status:" + status);
        // optString yields an empty string when "chat" is missing, so such a reply is skipped.
        if (chat != null && chat.length() > 0) {
            JSONArray list = new JSONArray(chat);
            for (int i = 0; i < list.length(); i++) {
                // Each element must be a JSON object; any other type makes this cast throw.
                JSONObject jobj = (JSONObject) list.get(i);
                if (jobj != null) {
                    analyseJObj(jobj);
                }
            }
        }
    }

    /**
     * Only logs the entry's fields; nothing is stored, so callers get no data back from the bind
     * reply.
     */
    private void analyseJObj(JSONObject json) {
        String ptopid = json.optString("ptopid");
        String openfireId = json.optString("openfireId") + "";
        String userPhoto = json.optString("userPhoto") + "";
        String name = json.optString("name") + "";
        String tell = json.optString("tell") + "";
        String email = json.optString("email") + "";
        String qq = json.optString("qq") + "";
        String otherText = json.optString("otherText") + "";
        String status = json.optString("status") + "";
        debug(ptopid + "," + openfireId + ",user info:" + name + "," + userPhoto + "," + tell + "," + email + ","
                + otherText);

    }
}
