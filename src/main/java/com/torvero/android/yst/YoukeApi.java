package com.torvero.android.yst;

import android.content.Context;
import android.content.Intent;

import com.torvero.android.yst.ui.chat.ActivityChat;
import com.torvero.android.yst.ui.tips.ActivityTips;
import com.torvero.android.yst.ui.utils.NotificationManagerUtil;
import com.torvero.yst.api.BaseApi;
import com.torvero.yst.api.Const;
import com.torvero.yst.dao.Chat_BindDao;
import com.torvero.yst.dao.Yst_BaseDao;
import com.torvero.yst.listener.NotiListener;
import com.torvero.yst.listener.TipsListener;
import com.torvero.yst.utils.DateUtils;
import com.torvero.yst.utils.JustRunUtils;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.ResUtils;
import com.torvero.yst.utils.XmlUtils;
import com.torvero.yst.xmpp.XmppConnUtils;
import com.torvero.yst.xmpp.XmppLogin;

import java.text.ParseException;

public class YoukeApi extends BaseApi {
    protected YoukeApi(Context context) {
        super(context);
    }

    public static YoukeApi getInstance(Context context) {
        // instance is a field shared with BaseApi. It is replaced when empty or when it holds a
        // different BaseApi subclass. Otherwise the existing object is kept and only rebound to
        // the newest context, outside the lock.
        if (instance == null || !(instance instanceof YoukeApi)) {
            synchronized (YoukeApi.class) {
                if (instance == null || !(instance instanceof YoukeApi)) {
                    instance = new YoukeApi(context);
                }
            }
        } else {
            instance.mContext = context;
        }
        return (YoukeApi) instance;
    }

    public boolean isConnect() {
        return XmppConnUtils.getInstance(mContext).isConnect();
    }

    @Override
    public void onAppStart(String appKey) {
        setHasOpenApp(true);

        initActNoti();

        initSysNoti();

        super.onAppStart(appKey);
    }

    private boolean mHasOpenApp = false;

    private void setHasOpenApp(boolean hasOpenApp) {
        mHasOpenApp = hasOpenApp;
    }

    public boolean isHasOpenApp() {
        return mHasOpenApp;
    }

    public void initSysNoti() {
        NotiListener.setNotiListener(new NotiListener.INotiCallback() {
            @Override
            public void noti(String sendUserId, String fromMD5User, String sendUserName, String msg, NotiListener.Noti_type type) {
                // Empty or null messages never post a notification; they are only printed.
                if (msg != null && msg.length() > 0) {
                    showNotification(mContext, sendUserId, fromMD5User, sendUserName, msg, type);
                } else {
                    System.out.println("错误： 内容为空！");
                }
            }

            @Override
            public void clear() {
                clearNotification(mContext);
            }
        });
    }

    public static int notiId = NotificationManagerUtil.notiId;
    /**
     * Offset by 999 from notiId so tip notifications use an id separate from chat ones.
     */
    public static int tips_notiId = NotificationManagerUtil.notiId + 999;

    /**
     * 接收消息弹出通知栏
     *
     * @param sendUserId   咨询用户id fromJid
     * @param fromMD5User  客户或即时用户id account
     * @param sendUserName 用户名称
     * @param message      消息
     */
    public void showNotification(Context context, String sendUserId, String fromMD5User, String sendUserName, String message, NotiListener.Noti_type type) {
        String title = context.getString(ResUtils.getStringId(context, "yst_app_name"));

        Intent vIntent = new Intent(context, ActivityChat.class);
        vIntent.putExtra("no", sendUserId);
        vIntent.putExtra("name", sendUserName);

        vIntent.putExtra("sendUserId", sendUserId);
        vIntent.putExtra("touid", fromMD5User);
        vIntent.putExtra("online", "1"); // 默认为在线
        vIntent.putExtra("clearNotiId", notiId);
        Lg.debug("  _____Send to notification intent:" + sendUserId + "," + sendUserName + "," + message);
        // Extra "1" is "0" for senders whose id starts with "op" or for CHAT_SERVER messages, and
        // "1" for everyone else.
        if (sendUserId.startsWith("op") || type == NotiListener.Noti_type.CHAT_SERVER) {
            vIntent.putExtra("1", "0");
        } else {
            vIntent.putExtra("1", "1");
        }
        vIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // 处理设置
        String savedSound = XmlUtils.getFromXml(mContext, "sound", "1");
        String savedVibrate = XmlUtils.getFromXml(mContext, "vibrate", "1");
        boolean sound = "1".equals(savedSound);//声音
        boolean vibrate = "1".equals(savedVibrate);//震动
        if (getNotiSoundVibrate() != null) {
            boolean hostSound = getNotiSoundVibrate().getSound();
            boolean hostVibrate = getNotiSoundVibrate().getVibrate();
            if (hostSound != sound || hostVibrate != vibrate) {
                sound = hostSound;
                vibrate = hostVibrate;
                if (sound) {
                    XmlUtils.saveToXml(mContext, "sound", "1");
                } else {
                    XmlUtils.saveToXml(mContext, "sound", "0");
                }
                if (vibrate) {
                    XmlUtils.saveToXml(mContext, "vibrate", "1");
                } else {
                    XmlUtils.saveToXml(mContext, "vibrate", "0");
                }
            }
        }
        // Posted with id 0, not with notiId.
        postPushNotification(vIntent, message, title, sound, vibrate, 0);
    }

    public void postPushNotification(Intent vIntent, String message, String title, boolean sound, boolean vibrate, int notiId) {
        NotificationManagerUtil.getInstance(mContext).postPushNotification(vIntent, message, title, sound, vibrate, notiId);
    }

    /**
     * Same as the six-argument form with notiId fixed at 0.
     */
    public void postPushNotification(Intent vIntent, String message, String title, boolean sound, boolean vibrate) {
        NotificationManagerUtil.getInstance(mContext).postPushNotification(vIntent, message, title, sound, vibrate, 0);
    }

    /**
     * 清除到notification
     */
    public void clearNotification(Context context) {
        // The context argument is not used; cancelAll goes through the util bound to mContext.
        NotificationManagerUtil.getInstance(mContext).cancelAll();
    }

    /**
     * 通知是否响铃与震动
     */
    public interface INotiSoundVibrate {
        boolean getSound();

        boolean getVibrate();
    }

    private INotiSoundVibrate mNotiSoundVibrate;

    public void setNotiSoundVibrate(INotiSoundVibrate notiSoundVibrate) {
        mNotiSoundVibrate = notiSoundVibrate;
    }

    public INotiSoundVibrate getNotiSoundVibrate() {
        return mNotiSoundVibrate;
    }

    public void initActNoti() {
        if (TipsListener.mActivityNotiCallbackList.size() > 0) {
            return;
        }
        TipsListener.addActivityNotiCallback(new TipsListener.IActivityNotiCallback() {
            @Override
            public void onShowTips(String title, String description, String url) {
                showTips("2", title, url, description);
            }

            @Override
            public void onShowRegAct(String title, String description, String url) {
                showTips("1", title, url, description);
            }
        });
    }

    private void showTips(String kind, String msg, String img, String pos) {
        mContext.startActivity(new Intent(mContext, ActivityTips.class).putExtra("kind", kind).putExtra("msg", msg)
                .putExtra("img", img).putExtra("pos", pos).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    protected boolean isEmpty(String val) {
        // Null, blank, or the text "null" in any case counts as empty, so " NULL " is empty.
        return val == null || val.trim().length() == 0 || "null".equalsIgnoreCase(val.trim());
    }

    protected boolean mHasRegUserInfo;

    /**
     * 给设置了关联用户的地方调用此方法
     */
    public void setHasRegUserInfo() {
        mHasRegUserInfo = true;
    }

    public void setUnRegUserInfo() {
        mHasRegUserInfo = false;
    }

    /**
     * 点对点咨询--绑定用户
     *
     * @param uid        咨询用户id
     * @param userName   用户名称
     * @param userPhoto  用户头像
     * @param tell       电话
     * @param qq         qq
     * @param email      email
     * @param otherText  其他文本
     * @param postResult 上传结果回调函数
     */
    public void bindUid(String uid, String userName, String userPhoto, String tell, String qq, String email, String otherText, Yst_BaseDao.IDaoCallback postResult) {
        Lg.debug("点对点--绑定..." + uid);
        // Every rejection returns without calling postResult. uid and userName are checked only
        // for null or zero length, so whitespace passes.
        if (mContext == null) return;
        if (uid == null || uid.length() == 0) {
            String msg = "绑定失败：用户id不能为空！";
            Lg.error(msg);
            System.out.println(msg);
            return;
        }
        if (userName == null || userName.length() == 0) {
            String msg = "绑定失败：用户名称不能为空！";
            Lg.error(msg);
            System.out.println(msg);
            return;
        }
        // The previous user's goods data and notifications are cleared before the new binding is
        // posted.
        clearGoodsCache();
        clearNotification(mContext);
        Chat_BindDao.getIntance(mContext).postData(uid, userName, userPhoto, tell, qq, email, otherText, postResult);
        // Sent right after postData is called, without waiting for postResult.
        sendHideMsg("onoffline_server", "{\"type\":\"unbind\",\"data\":{\"sendToUser\":\"\",\"kind\":\"android\"}}");
    }

    // 清除商品缓存
    public void clearGoodsCache() {
        XmlUtils.saveToXml(mContext, "GOODS_TITLE", "");
        XmlUtils.saveToXml(mContext, "ORDER_TITLE", "");
        try {
            //用户更换,要清除上次的时间戳
            JustRunUtils.setJustHasRun(mContext, "refresh_msg_userlist", DateUtils.parseDateTime("1900-01-01"));
        } catch (ParseException e) {
        }
    }

    /**
     * 用户是否注册成功
     */
    public boolean hasRegSucess() {
        // Fills Const.sta_userNo from the XMPP login id on first use. The result is true only when
        // a non-empty id is found.
        if (isEmpty(Const.sta_userNo)) {
            Const.sta_userNo = XmppLogin.getInstance(mContext).getLoginId();
            if (isEmpty(Const.sta_userNo)) {
                Lg.error("登录帐号还没始化好，检查是否注册失败了! ");
            }
        }
        return !isEmpty(Const.sta_userNo);
    }
}
