/*
 * Loads the robot's basic settings for the company and keeps them where chat screens can read
 * them. exec sends getRobotBasicInfo with only comId. analyseData stores the name, greeting and
 * face in static fields and the unknown-word reply on the instance. It also saves the returned
 * comId under robot_comId, which Chat_RobotAskDao reads for its questions. Suggested questions are
 * rendered into one HTML string of links, at most five, in relationQuestion.
 */
package com.torvero.yst.dao;

import android.content.Context;

import com.torvero.yst.api.Const;
import com.torvero.yst.utils.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br/>
 * 获取机器人基本信息<br/>
 */
public class Chat_GetRobotInfoDao extends Yst_BaseDao {

    public static Chat_GetRobotInfoDao mChat_RobotInfoDao;

    /**
     * Static, so the values from the last successful load can be read without holding the instance
     * and stay until another load overwrites them.
     */
    public static String robotName;
    public static String helloText;
    public static String robotFace;
    public static String relationQuestion;
    public String unknownWords;
    /**
     * Kept for writing preferences in analyseData.
     */
    private Context mContext;
    public List<String> relateQuestions = new ArrayList();

    public Chat_GetRobotInfoDao(Context context) {
        super(context, null, null);
        mContext = context;
    }

    public static Chat_GetRobotInfoDao getIntance(Context context) {
        if (mChat_RobotInfoDao == null) mChat_RobotInfoDao = new Chat_GetRobotInfoDao(context);
        return mChat_RobotInfoDao;
    }

    public void postData(IDaoCallback l) {
        loadData(l);
    }

    @Override
    public void exec() throws Exception {
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("action", "getRobotBasicInfo");
        maps.put("comId", Const.comId);
        postData(maps);
    }

    @Override
    protected void analyseData(String data) throws JSONException {
        // Any parse failure is swallowed; fields assigned before the failing step keep their new
        // values and the later ones keep their old ones.
        try {
            JSONObject json = new JSONObject(data);
            robotFace = json.optString("robotFace");
            robotName = json.optString("robotName");
            helloText = json.optString("helloText");
            XmlUtils.saveToXml(mContext, "robot_comId", json.optString("comId"));
            unknownWords = json.optString("unknownWords");
            if (json.has("relateQuestion")) {
                StringBuffer sb = new StringBuffer();
                // len becomes the last index to render. More than 5 entries gives 4 (five links,
                // indexes 0 to 4); otherwise it is the count minus one, e.g. 3 entries give 2, and
                // 0 entries give -1, so relationQuestion becomes empty.
                int len = json.optJSONArray("relateQuestion").length();
                
                if(len > 5){    //最多显示5条
                    len = 4;
                } else {
                    len --;
                }
                
                // Inclusive bound; every link except the last is followed by a line break, so the
                // HTML ends without a trailing <br/>.
                for (int i = 0; i <= len; i++) {
                    // Each entry must be an object; for anything else optJSONObject returns null
                    // and this call throws into the catch above, leaving relationQuestion
                    // unchanged.
                    String question = json.optJSONArray("relateQuestion").optJSONObject(i).optString("questionOrignal");
                     sb.append(setQuestionInHtml(question, i!=len));
                }
                relationQuestion = sb.toString();
            }
        } catch (Exception e) {

        }

    }
    /**
     * 组装成Html
     * 
     * @param question
     * @param hasEnter
     * @return
     */
    public static String setQuestionInHtml(String question, boolean hasEnter) {
        try {
            // The same text becomes both the href and the visible label, so a tapped link hands
            // back the question itself, e.g. "A" gives <a href="A">A</a>.
            StringBuffer sb = new StringBuffer();
            sb.append("<a href=\"");
            sb.append(question);
            sb.append("\">");
            sb.append(question);
            sb.append("</a>");
            if(hasEnter) sb.append("<br/>");
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return question;
        }
    }

}
