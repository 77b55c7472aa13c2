/*
 * Keeps each local account's chat history in the ChatMsgList table, with every row scoped by myUID
 * taken from getUserNo(). insertRecMsg and insertSendMsg derive the media kind, audio length and
 * the gap timers diffTime and sumTime from the newest row of the same conversation, then write
 * through insertToDb, which refuses a msgId already stored. After writing, they update the
 * conversation summary in ServiceUsersDao, and a sent message also notifies ListenerManager. The
 * update methods set the delivery and read flags by msgId, and the resend queries pick out
 * outgoing rows that have not been received or read. getData and getLastBean read a conversation
 * back as ChatMsgBean objects, matched by user number or by the MD5 columns.
 */
package com.torvero.yst.dao;

import android.content.Context;

import com.torvero.yst.dao.beans.ChatMsgBean;
import com.torvero.yst.db.Yst_Pager;
import com.torvero.yst.listener.ListenerManager;
import com.torvero.yst.utils.DateUtils;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.xmpp.ChatProtocol;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ChatMsgListDao extends Yst_BaseDao {

    public final static String TABLE_NAME = "ChatMsgList";
    /**
     * Column list handed to the base constructor. insertToDb writes its own list, which leaves out
     * isGoods.
     */
    public static final String FIELDS = "myUID,msgId,sendUser,recUser,message, type, sendOK, hasRec, hasRead,"
            + " diffTime,soundTime,imgSoundType, modifyDate, sumTime, isGoods, fromMD5User, toMD5User ";
    /**
     * Built once in the constructor. It receives the last-message update after each stored
     * incoming or outgoing message.
     */
    private ServiceUsersDao dao_serviceusers;

    public ChatMsgListDao(Context _context) {
        super(_context, TABLE_NAME, FIELDS);

        dao_serviceusers = new ServiceUsersDao(_context);
    }

    @Override
    public void exec() throws Exception {

    }

    /**
     * 接收到消息
     *
     * @param message 接收到的内容
     * @param msgId 消息ID
     * @return
     */
    public boolean insertRecMsg(String sendUser, String recUser,
                                String message, String msgId, String fromMD5User, String toMD5User) {

        // Both values come from the newest row between these two users, so they must be read
        // before the insert; afterwards the new row itself would be the newest.
        int last_sumTime = getLastSumTime(sendUser, recUser);
        int diffTime = getDiffTime(sendUser, recUser);
        int imgSoundType = getSoundTypeValue(message);

        int soundTime = 0;
        if (imgSoundType == 2) {
            soundTime = getAudioPlayTime(message);
        }

        // Running total of gaps within a burst of messages. For example, a last sumTime of 120
        // plus a diffTime of 30 gives 150. A diffTime of 90 resets it to 0, and 280 plus 40 gives
        // 320, which is over 300 and also resets to 0. A first message gets diffTime 9999 and
        // therefore sumTime 0.
        int sumTime = last_sumTime + diffTime;
        if (diffTime > 60) {
            sumTime = 0;
        }
        if (sumTime > 5 * 60) {
            sumTime = 0;
        }

        this.debug("  diff time:" + diffTime + "/" + sumTime);

        String modifyDate = DateUtils.formatDateTime(DateUtils.now(),
                "yyyy-MM-dd HH:mm:ss");
        // Type 2 marks an incoming message. getNoReadMsg filters on type=2, while the resend
        // queries use type=1 for outgoing rows.
        int type = 2;
        // sendOK is stored as 1 unless the message is an image file, in which case it is stored as
        // 0. hasRead starts at 0.
        boolean res = insertToDb(sendUser, recUser, message, type,
                !ChatProtocol.isImgFile(message),
                modifyDate, 0, msgId, diffTime, soundTime, imgSoundType, sumTime, fromMD5User, toMD5User);
        // The summary is updated only when a row was actually written, so a duplicate msgId leaves
        // it unchanged. The flag 1 is passed for incoming messages, and insertSendMsg passes 0.
        if (res) {
            // 更新最后一次会话的表
            dao_serviceusers.updateLastMsg(sendUser, message, 1);
        }
        return res;
    }

    /**
     * 发送消息
     */
    public void insertSendMsg(String sendUser, String recUser, String message,
                              String msgId, boolean sendOK, String subject) {

        int last_sumTime = getLastSumTime(sendUser, recUser);
        int diffTime = getDiffTime(sendUser, recUser);
        int imgSoundType = getSoundTypeValue(message);
        int soundTime = 0;
        if (imgSoundType == 2) {
            soundTime = getAudioPlayTime(message);
        }

        int sumTime = last_sumTime + diffTime;
        if (diffTime > 60) {
            sumTime = 0;
        }
        if (sumTime > 5 * 60) {
            sumTime = 0;
        }

        this.debug("  diff time:" + diffTime + "/" + sumTime);

        /******************* 获取发消息的主题 ************************/
        String myMD5User = getFromUID(subject);
        String toMD5User = getToUID(subject);

        // Type 1 marks an outgoing row, which is the kind chkNeedResendMsg and both
        // getNeedResendMsg variants look for.
        int type = 1;
        String modifyDate = DateUtils.formatDateTime(DateUtils.now(),
                "yyyy-MM-dd HH:mm:ss");
        // The boolean result is not read. The summary update and the listener call below run
        // whatever insertToDb returns.
        insertToDb(sendUser, recUser, message, type, sendOK, modifyDate, 0,
                msgId, diffTime, soundTime, imgSoundType, sumTime, myMD5User, toMD5User);
        // 更新消息列表
        dao_serviceusers.updateLastMsg(recUser, message, 0);

        // Passes the receiver, the MD5 id taken from the subject, the text and the literal "0".
        ListenerManager.getInstance().notiChg_MsgChg(recUser, toMD5User, message, "0");
    }

    /**
     * 从主题获取出发送者
     *
     */
    private String getFromUID(String subject) {
        String res = "";
        // Requires the underscore at index 1 or later. A subject with no underscore, or one that
        // starts with it, yields "" for both parts, and a null subject throws
        // NullPointerException.
        if (subject.indexOf("_") > 0) {
            res = subject.substring(0, subject.indexOf("_"));
        }
        return res;
    }

    /**
     * 从主题获取出收到者
     *
     */
    private String getToUID(String subject) {
        String res = "";
        if (subject.indexOf("_") > 0) {
            // Everything after the first underscore, including any further underscores.
            res = subject.substring(subject.indexOf("_") + 1);
        }
        return res;
    }

    public boolean insertToDb(String sendUser, String recUser, String message,
                              int type, boolean sendOK, String modifyDate, int hasRead,
                              String msgId, int diffTime, int soundTime, int imgSoundType,
                              int sumTime, String fromMD5User, String toMD5User) {
        // Duplicate check within the current account only. A repeated msgId is logged and reported
        // as false without writing anything.
        if (!existsMsgId(msgId)) {
            String fields = "myUID,msgId,sendUser, recUser, message , type, sendOK, hasRec, hasRead"
                    + ", diffTime, soundTime, imgSoundType, modifyDate, sumTime, fromMD5User, toMD5User";
            // hasRec always starts at 0, and sendOK is turned into 1 or 0 by iif. The string
            // concatenation with "" turns a null MD5 value into the text "null".
            Object[] objs = {getUserNo(), msgId, sendUser, recUser, message,
                    type, iif(sendOK, 1, 0), 0, hasRead, diffTime,
                    soundTime, imgSoundType, modifyDate, sumTime,
                    fromMD5User + "", toMD5User + ""};
            return insertFieldValue(fields, objs);
        } else {
            this.error("_______________>>>>>>>>出现相同id的信息:" + message + "," + msgId);
            return false;
        }
    }

    /**
     * 判断用是否接收到该用户的聊天信息
     * <p>
     * 判断发送或者接收中存在此用户的聊天信息
     *
     * @param uid
     * @return
     */
    public boolean existsUsername(String uid) {
        // True when any row for this account has uid as either sender or receiver.
        String sql = "Select * from " + TABLE_NAME + " Where myUID='"
                + getUserNo() + "' " + " and (sendUser='" + uid + "' or recUser='"
                + uid + "') ";
        String value = getValue(sql);
        return !isEmpty(value);
    }

    public boolean existsMsgId(String msgId) {
        String sql = "Select * from " + TABLE_NAME + " Where myUID='"
                + getUserNo() + "' " + " and msgId='" + sqlText(msgId) + "' limit 1";
        String value = getValue(sql);
        return !isEmpty(value);
    }

    private String sqlText(String value) {
        // Doubles each single quote for use inside a quoted SQL literal, and passes null through
        // unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 某个消息认为发送失败
     *
     * @param msgId
     * @return
     */
    public boolean updateErrorMsg(String msgId) {
        // Scoped to the current account and bound as a parameter. Any failure is logged and
        // reported as false.
        String sql = "Update " + TABLE_NAME + " set sendOK=0 "
                + " Where myUID='" + getUserNo() + "' and msgId=? ";
        try {
            execSQL(sql, new String[]{msgId});
            return true;
        } catch (Exception e) {
            this.error(e);
            return false;
        }
    }

    /**
     * 确认对方收到消息
     *
     * @param msgId
     */
    public void updateSucessMsgToDb(String msgId) {
        // Matches on msgId alone, without a myUID filter, and sets both the received and sent
        // flags.
        String sql = "Update " + TABLE_NAME + " set hasRec=1,sendOK=1"
                + " Where msgId=? ";
        try {
            execSQL(sql, new String[]{msgId});
        } catch (Exception e) {
            this.error(e);
        }

    }

    /**
     * 确认对方收到消息
     * <p>
     * 附带修改图片等消息为原图
     *
     * @param msgId
     * @param message 修改成原图等消息
     */
    public void updateSucessMsgToDb(String msgId, String message) {
        // Same as the single-argument form, but it also replaces the stored message text, for
        // example with the original image message.
        String sql = "Update " + TABLE_NAME + " set hasRec=1,sendOK=1,message=?"
                + " Where msgId=? ";
        try {
            execSQL(sql, new String[]{message, msgId});
        } catch (Exception e) {
            this.error(e);
        }

    }

    /**
     * 确认对方收到消息
     *
     * @param msgId
     * @return
     */
    public boolean updateHasRec(String msgId) {
        // Sets only hasRec, leaving sendOK as it was, and also matches on msgId without a myUID
        // filter.
        String sql = "Update " + TABLE_NAME + " set hasRec=1"
                + " Where msgId=? ";
        try {
            execSQL(sql, new String[]{msgId});
            return true;
        } catch (Exception e) {
            this.error(e);
            return false;
        }
    }

    public void updateSendStatus(String msgId) {
        // Marks a message as sent, matching on msgId without a myUID filter. Errors are only
        // logged.
        String sql = "Update " + TABLE_NAME + " set sendOK=1" + " Where msgId=? ";
        try {
            execSQL(sql, new String[]{msgId});
        } catch (Exception e) {
            this.error(e);
        }
    }

    /**
     * 标记消息为已读，msgId为"0"时标记所有未读消息
     *
     * @param msgId
     */
    public void updateReadStatus(String msgId, int hasRead) {
        // The hasRead argument is not used in the statement, which always writes 1.
        String sql = "Update " + TABLE_NAME + " set hasRead=1" + " Where myUID='"
                + getUserNo() + "' and msgId=? ";
        boolean allUnread = false;
        // The msgId "0" switches to a statement with no bound parameter, which marks every unread
        // row of this account as read.
        if ("0".equals(msgId)) {
            sql = "Update " + TABLE_NAME + " set hasRead=1" + " Where myUID='"
                    + getUserNo() + "' and hasRead=0 ";
            allUnread = true;
        }
        try {
            if (allUnread) {
                execSQL(sql);
            } else {
                execSQL(sql, new String[]{msgId});
            }
        } catch (Exception e) {
            this.error(e);
        }
    }

    /**
     * 获取未读信息
     *
     * @param chatToUserNo
     * @return
     */
    public ArrayList<HashMap<String, String>> getNoReadMsg(String chatToUserNo) {
        // Incoming rows from chatToUserNo to this account that are still unread. Only _id and
        // msgId are selected.
        String sql = "Select _id,msgId from " + TABLE_NAME + " Where myUID='"
                + getUserNo() + "' " + "  and type=2 and hasRead=0"
                + " and sendUser='" + chatToUserNo + "' and recUser='" + getUserNo()
                + "' ";
        return this.findList(sql);
    }

    /**
     * 获取需要从指定ID开始的所有未送达或者未读的信息
     *
     * @param chatToUserNo
     * @return
     */
    public String chkNeedResendMsg(String chatToUserNo) {

        // The oldest own outgoing message to this peer that is still unread. An empty result means
        // there is nothing to resend, and null is returned.
        String sql = "Select min(_id) from " + TABLE_NAME + " Where myUID='"
                + getUserNo() + "' and type=1 "
                + "  and hasRead=0"
                + " and sendUser='" + getUserNo() + "'  "
                + "and recUser='" + chatToUserNo + "' limit 20";
        String minId = getValue(sql);
        this.debug(minId);
        if (isEmpty(minId)) {
            return null;
        }

        // 对方在此之后发来过消息
        sql = "Select * from " + TABLE_NAME + " Where myUID='" + getUserNo()
                + "' and _id>" + minId + "  and sendUser='" + chatToUserNo + "' and"
                + " recUser='" + getUserNo() + "' ";
        String res = getValue(sql);
        if (isNotEmpty(res)) {
            return minId;
        }

        // 自己发出去的信息是否已经别看过了，自己没有收到读过的信息
        sql = "Select * from " + TABLE_NAME + " Where myUID='" + getUserNo()
                + "' and _id>" + minId + " and sendUser='" + getUserNo() + "' and"
                + " recUser='" + chatToUserNo + "' and hasRead=1 ";
        res = getValue(sql);
        if (isNotEmpty(res)) {
            return minId;
        }
        return null;

    }

    /**
     * 获取需要重新发送的信息
     *
     * @param chatToUserNo
     * @param minId
     * @return
     */
    public ArrayList<HashMap<String, String>> getNeedResendMsg(
            String chatToUserNo, String minId) {
        // Up to 20 own unread outgoing rows from minId onward, with the _id threshold included.
        // minId is expected to come from chkNeedResendMsg.
        String sql = "Select * from " + TABLE_NAME + " Where myUID='"
                + getUserNo() + "' and _id>=" + minId
                + "   and type=1 and hasRead=0"
                + " and sendUser='" + getUserNo() + "'  " + "and recUser='"
                + chatToUserNo + "' limit 20";
        return this.findList(sql);
    }

    /**
     * 清除所有信息
     *
     */
    public void clearAllMsg() {
        // Removes every row of the current account across all conversations.
        String sql = "Delete from " + TABLE_NAME + "  Where myUID='"
                + getUserNo() + "' ";

        try {
            execSQL(sql);
        } catch (Exception e) {
            this.error(e);
        }

    }

    /**
     * 清除消息
     *
     */
    public void clearLastMsg(String toChatUserNo) {
        // Removes both directions of the conversation with toChatUserNo for this account.
        String sql = "Delete from " + TABLE_NAME + " where myUID='"
                + getUserNo() + "' and "
                + "  ( ( sendUser='" + toChatUserNo + "' and recUser='"
                + getUserNo() + "' ) or" + "    ( recUser='" + toChatUserNo
                + "'  and sendUser='" + getUserNo() + "') ) ";
        try {
            execSQL(sql);
        } catch (Exception e) {
            this.error(e);
        }

    }

    /**
     * 获取需要重新发送的信息
     *
     * @param chatToUserNo
     * @return
     */
    public ArrayList<HashMap<String, String>> getNeedResendMsg(
            String chatToUserNo) {
        // 最后一条对方确认已经收到的信息，及后面所有的该当前用户发给对方的所有
        // 应该都未收到，改为都要重发
        String sql = "Select min(_id) from "
                + TABLE_NAME
                + " Where myUID='"
                + getUserNo()
                + "' "
                + " and sendUser='"
                + getUserNo()
                + "'  "
                + " and recUser='"
                + chatToUserNo
                + "' "
                + " and ifnull(hasRec,0)=0 ";

        // The oldest own outgoing row to this peer whose hasRec is 0 or NULL. ifnull treats rows
        // written before the flag existed as not received.
        String minId = getValue(sql);
        this.debug(minId);
        if (isEmpty(minId)) {
            return null;
        }

        // Returns up to 20 not-received outgoing rows starting at that id, or null when none
        // exist.
        sql = "Select * from " + TABLE_NAME + " " + " Where myUID='"
                + getUserNo() + "' " + " and _id>=" + minId + " and sendUser='"
                + getUserNo() + "'  " + " and recUser='" + chatToUserNo + "' "
                + " and ifnull(hasRec,0)=0 " + " limit 20";

        return this.findList(sql);
    }

    // ////////////////////////// 通用方法 ////////////////////////////////////

    private int getSoundTypeValue(String message) {
        // Checks run in order, so the first match wins: 1 for an image, 2 for audio, 3 for a map
        // position, 4 for video, and 0 for anything else.
        int imgSoundType = 0;
        if (ChatProtocol.isImgFile(message)) {
            imgSoundType = 1;
        } else if (ChatProtocol.isAudioFile(message)) {
            imgSoundType = 2;
        } else if (ChatProtocol.isMapPos(message)) {
            imgSoundType = 3;
        } else if (ChatProtocol.isVideoFile(message)) {
            imgSoundType = 4;
        }
        return imgSoundType;
    }

    /**
     * 获取上次会话到本次间隔秒
     *
     * @param fromUser
     * @param toUser
     * @return
     */
    public int getDiffTime(String fromUser, String toUser) {
        // 9999 stands for "no usable previous message". Because it is above 60, the caller resets
        // sumTime.
        String sLastDate = getLastDate(fromUser, toUser);
        if (isEmpty(sLastDate)) {
            return 9999;
        }
        Date _lastDate = null;
        try {
            _lastDate = DateUtils.parseDateTime(sLastDate);
        } catch (ParseException e) {
            this.error(e);
            return 9999;
        }
        // The long difference in seconds is narrowed to int.
        long diff = DateUtils.getDiffSecond(DateUtils.now(), _lastDate);
        return (int) diff;
    }

    /**
     * 获取上次信息的时间
     *
     * @param fromUser
     * @param toUser
     * @return
     */
    private String getLastDate(String fromUser, String toUser) {
        // The newest row in either direction between the two users, ordered by _id rather than by
        // date.
        String sql = "Select modifyDate from " + TABLE_NAME + " Where myUID='"
                + getUserNo() + "' "
                + " and ( (sendUser='" + sqlText(fromUser) + "' and recUser='"
                + sqlText(toUser) + "') "
                + "    or (recUser='" + sqlText(fromUser) + "' and sendUser='"
                + sqlText(toUser) + "')  )  "
                + " order by _id desc limit 1";
        return getValue(sql);
    }

    /**
     * 获取上次信息的累计时间
     *
     * @param fromUser
     * @param toUser
     */
    public int getLastSumTime(String fromUser, String toUser) {
        String sql = "Select sumTime from " + TABLE_NAME + " Where myUID='"
                + getUserNo() + "' "
                + " and ( (sendUser='" + sqlText(fromUser) + "' and recUser='"
                + sqlText(toUser) + "') "
                + "    or (recUser='" + sqlText(fromUser) + "' and sendUser='"
                + sqlText(toUser) + "')  )  "
                + " order by _id desc limit 1";
        String value = getValue(sql);
        // No previous row gives 0. A non-numeric stored value would make Integer.valueOf throw.
        if (value == null || value.length() == 0) {
            return 0;
        }
        return Integer.valueOf(value);
    }

    /**
     * 获取语音信息中的时间
     *
     * @param msg
     * @return
     */
    private int getAudioPlayTime(String msg) {
        // A missing or unparsable duration gives 0 seconds instead of failing the insert.
        String res = ChatProtocol.getAudioTimes(msg);
        if (isEmpty(res)) {
            return 0;
        } else {
            try {
                return Integer.valueOf(res);
            } catch (Exception e) {
                Lg.error(e);
                return 0;
            }
        }
    }

    private int iif(boolean condition, int whenTrue, int whenFalse) {
        if (condition) {
            return whenTrue;
        } else {
            return whenFalse;
        }
    }

    /**
     * Rows per page for getData. It is read only when the pager is first built.
     */
    public int mPageSize = 20;
    Yst_Pager pager;

    /**
     * The pager is created on the first call and then reused. Its where clause and page size
     * therefore stay those of the first call for every later call on this instance, even if
     * another conversation is passed.
     */
    public List<ChatMsgBean> getData(String toChatUserNo, String toMD5ID,
                                     int pageIndex) {
        List<ChatMsgBean> res = new ArrayList<ChatMsgBean>();

        String sqlWhere = "";
        // With no MD5 id, the conversation is matched by user numbers. Otherwise it is matched by
        // the MD5 columns against getMyMD5UID().
        if (isEmpty(toMD5ID)) {
            sqlWhere = "myUID='" + getUserNo() + "' and "
                    + "  ( ( sendUser='" + toChatUserNo + "' and recUser='"
                    + getUserNo() + "' ) or"
                    + "    ( recUser='" + toChatUserNo + "'  and sendUser='"
                    + getUserNo() + "') ) ";
        } else {
            sqlWhere = "myUID='" + getUserNo() + "' and "
                    + "  ( ( fromMD5User='" + toMD5ID + "' and toMD5User='"
                    + getMyMD5UID() + "' ) or"
                    + "    ( toMD5User='" + toMD5ID + "'  and fromMD5User='"
                    + getMyMD5UID() + "') ) ";
        }

        if (pager == null) {
            pager = new Yst_Pager(TABLE_NAME, "_id", sqlWhere, "_id desc",
                    mPageSize);
        }

        // The page query orders rows by _id descending, so each page holds newer rows first before
        // the sort below.
        String sql = pager.getSql(pageIndex);

        ChatMsgBean bean;
        List<HashMap<String, String>> list = findList(sql);
        for (HashMap<String, String> maps : list) {

            String _id = db.getFieldValue(maps, "_id");
            String msgId = db.getFieldValue(maps, "msgId");
            String sendUser = db.getFieldValue(maps, "sendUser");
            String recUser = db.getFieldValue(maps, "recUser");
            String message = db.getFieldValue(maps, "message");
            String type = db.getFieldValue(maps, "type");
            String sendOK = db.getFieldValue(maps, "sendOK");
            String diffTime = db.getFieldValue(maps, "diffTime");
            String sumTime = db.getFieldValue(maps, "sumTime");
            String imgSoundType = db.getFieldValue(maps, "imgSoundType");
            String soundTime = db.getFieldValue(maps, "soundTime");
            String modifyDate = db.getFieldValue(maps, "modifyDate");
            String isGoods = db.getFieldValue(maps, "isGoods");
            String fromMD5User = db.getFieldValue(maps, "fromMD5User");
            String toMD5User = db.getFieldValue(maps, "toMD5User");

            int iSumTime = 0;
            // An empty sumTime becomes 0, and any other value is parsed strictly.
            if (isNotEmpty(sumTime)) {
                iSumTime = Integer.valueOf(sumTime);
            }

            // Rows whose text equals this literal are dropped, so a page can hold fewer than
            // mPageSize beans.
            if (message.equals("欢迎语")) {
                continue;
            }

            // The isRead slot is always 0, and the last two strings are passed as empty.
            bean = new ChatMsgBean(strToInt(_id), msgId, sendUser, recUser,
                    message, strToInt(type), strToInt(sendOK),
                    strToInt(diffTime), strToInt(imgSoundType),
                    strToInt(soundTime), modifyDate, 0, iSumTime,
                    strToInt(isGoods), fromMD5User, toMD5User, "", "");

            res.add(bean);
        }

        // 按 _id 升序排列
        Collections.sort(res, new Comparator<ChatMsgBean>() {
            @Override
            public int compare(ChatMsgBean c1, ChatMsgBean c2) {
                return c1._id - c2._id;
            }
        });

        return res;
    }

    /**
     * 查询最后一条信息
     *
     * @param toChatUserNo
     * @param toMD5ID
     * @return
     */
    public ChatMsgBean getLastBean(String toChatUserNo, String toMD5ID) {
        ChatMsgBean res = null;

        String sqlWhere = "";
        // Uses the same conversation filter as getData, but builds it directly instead of through
        // the pager.
        if (isEmpty(toMD5ID)) {
            sqlWhere = "myUID='" + getUserNo() + "' and "
                    + "  ( ( sendUser='" + toChatUserNo + "' and recUser='"
                    + getUserNo() + "' ) or"
                    + "    ( recUser='" + toChatUserNo + "'  and sendUser='"
                    + getUserNo() + "') ) ";
        } else {
            sqlWhere = "myUID='" + getUserNo() + "' and "
                    + "  ( ( fromMD5User='" + toMD5ID + "' and toMD5User='"
                    + getMyMD5UID() + "' ) or"
                    + "    ( toMD5User='" + toMD5ID + "'  and fromMD5User='"
                    + getMyMD5UID() + "') ) ";
        }

        // Only the single newest row is fetched, so no earlier message is considered.
        String sql = "Select * from " + TABLE_NAME + " Where " + sqlWhere
                + " order by _id desc limit 1";

        List<HashMap<String, String>> list = findList(sql);
        for (HashMap<String, String> maps : list) {

            String _id = db.getFieldValue(maps, "_id");
            String msgId = db.getFieldValue(maps, "msgId");
            String sendUser = db.getFieldValue(maps, "sendUser");
            String recUser = db.getFieldValue(maps, "recUser");
            String message = db.getFieldValue(maps, "message");
            String type = db.getFieldValue(maps, "type");
            String sendOK = db.getFieldValue(maps, "sendOK");
            String diffTime = db.getFieldValue(maps, "diffTime");
            String sumTime = db.getFieldValue(maps, "sumTime");
            String imgSoundType = db.getFieldValue(maps, "imgSoundType");
            String soundTime = db.getFieldValue(maps, "soundTime");
            String modifyDate = db.getFieldValue(maps, "modifyDate");
            String isGoods = db.getFieldValue(maps, "isGoods");
            String fromMD5User = db.getFieldValue(maps, "fromMD5User");
            String toMD5User = db.getFieldValue(maps, "toMD5User");

            int iSumTime = 0;
            if (isNotEmpty(sumTime)) {
                iSumTime = Integer.valueOf(sumTime);
            }

            // If the newest row carries this literal, it is skipped and the method returns null,
            // rather than falling back to an older message.
            if (message.equals("欢迎语")) {
                continue;
            }

            res = new ChatMsgBean(strToInt(_id), msgId, sendUser, recUser,
                    message, strToInt(type), strToInt(sendOK),
                    strToInt(diffTime), strToInt(imgSoundType),
                    strToInt(soundTime), modifyDate, 0, iSumTime,
                    strToInt(isGoods), fromMD5User, toMD5User, "", "");
        }

        // Null when the conversation has no rows, or when its newest row was skipped.
        return res;
    }

}
