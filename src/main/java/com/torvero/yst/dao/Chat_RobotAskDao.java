/*
 * Sends a user's question to the robot service and turns the reply into HTML for display. postData
 * stores the question and user ID on the shared instance. exec posts them with the company ID
 * saved under robot_comId. analyseCodeData takes the reply's code, type and data, and by type
 * builds ret_data, the answer body, and relationQuestion, the suggested-question links, which is
 * emptied for every type except the list type. ret_type and code stay set for callers to read.
 */
package com.torvero.yst.dao;

import android.content.Context;

import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.XmlUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <br/>
 * 智能机器人请求方法<br/>
 * 
 * <br/>
 * com_id 企业ID<br/>
 * q 用户提问内容<br/>
 * user_id APP用户唯一ID<br/>
 */
public class Chat_RobotAskDao extends Yst_BaseDao {

    /**
     * Shared lazily through getIntance, so the question, user ID and results are overwritten by
     * each new request.
     */
    public static Chat_RobotAskDao mChat_RobotAskDao;

    public Chat_RobotAskDao(Context context) {
        super(context, null, null);
    }

    public static Chat_RobotAskDao getIntance(Context context) {
        if (mChat_RobotAskDao == null) mChat_RobotAskDao = new Chat_RobotAskDao(context);
        return mChat_RobotAskDao;
    }

    private String question, user_id;

    public void postData(String question, String user_id, IDaoCallback l) {
        this.question = question;
        this.user_id = user_id;
        loadData(l);
    }

    @Override
    public void exec() throws Exception {
        String url = "http://robot.service.example/?m=ask&c=robot";
        Map<String, String> maps = new HashMap<String, String>();
        // Reads the company ID saved when the robot info was loaded; if that load never succeeded,
        // an empty com_id is sent.
        maps.put("com_id", XmlUtils.getFromXml(context, "robot_comId", ""));
        maps.put("q", question);
        maps.put("user_id", user_id);
        postData(maps, url);
    }

    public String relationQuestion = "";
    public String code = "";

    /**
     * data must be non-null, since contains is called on it directly; for types 2 to 5 it must
     * also parse as JSON, otherwise the JSONException propagates to the caller.
     */
    @Override
    protected void analyseCodeData(String code, String type, String data) throws Exception {

        Lg.error("ask:" + data);
        ret_type = type;
        ret_list = new HashMap();
        this.code = code;
        if (data.contains("<a href='")) {
            data.replaceAll("<a href='", "<a href=\"");
        }
        if (data.contains("'")) {
            data.replaceAll("'", "\"");
        }
        // Type 1 is plain text and is used as the answer directly.
        if("1".equals(ret_type)){   //文字类型
            ret_data = data;
            relationQuestion = "";
            // For this code value, tappable links for leaving a message and for transferring to a
            // human agent are appended after the text.
            if(this.code.equals("300000")){
                ret_data = data+"您可以"+setQuestionInHtml("留言", false)+"或 " + setQuestionInHtml("转接人工客服", false) +"。";
            }
        }else if("2".equals(ret_type)){     //段落类型
            relationQuestion = "";
            ret_data = "";
            JSONArray array = new JSONArray(data);
            // Iterates from the last element to the first, so paragraphs appear in reverse of the
            // reply's order, each as a title above grey 13px text.
            for(int i = array.length()-1; i>=0; i--){
                ret_data += "<div style='margin-bottom: 5px;'>"+array.optJSONObject(i).optString("title")+"<br/><div style='font-size:13px;color:#ababab'>"+array.optJSONObject(i).optString("text")+"<br/></div></div>";
            }
        }else if ("3".equals(ret_type)){    //列表类型 
            ret_data ="";
            relationQuestion = "";
            JSONObject object = new JSONObject(data);
            JSONArray array = object.optJSONArray("list");
            // The list title becomes the answer body, and the list entries become links in
            // relationQuestion.
            ret_data = object.optString("title");
            // Same cap as the robot info: more than 5 entries gives last index 4, otherwise the
            // count minus one; e.g. 7 entries show indexes 4 down to 0, and 2 entries show 1 down
            // to 0.
            int len = array.length();

            if(len > 5){    //最多显示5条
                len = 4;
            } else {
                len --;
            }
            for(int i = len; i>=0; i--){
                relationQuestion += "<a href=\"" +array.optString(i)+"\" >"+array.optString(i)+"</a><br/>";
            }
            StringBuffer sb = new StringBuffer();
            // Walks in reverse; the break is left out only for index 0, the last link written, so
            // there is no trailing <br/>.
            for(int i = len; i>=0; i--){
                String question = array.optString(i);
                sb.append(setQuestionInHtml(question, i!=0));
            }
            relationQuestion = sb.toString();
            
        }else if ("4".equals(ret_type)){    //链接类型
            ret_data ="";
            relationQuestion = "";
            JSONObject object = new JSONObject(data);
            // Type 4 is a single link whose label is text and whose target is info_url.
            ret_data += "<a href=\"" +object.optString("info_url")+"\" >"+object.optString("text")+"</a><br/>";
        }else if ("5".equals(ret_type)){    //图文类型
            ret_data ="";
            relationQuestion = "";
            JSONObject object = new JSONObject(data);
            // Type 5 starts with the title and a full-width image, then adds one section per list
            // item: items with a title get a heading and a rule before their text, the rest only
            // their text.
            ret_data = "<div><p style='margin-bottom: 5px;'>"+ object.optString("title") +"</p><img width='100%' src='" +object.optString("image_url")+"' />";
            for(int i=0; i<object.optJSONArray("list").length(); i++){
                JSONObject obj = object.optJSONArray("list").optJSONObject(i);
                if(obj.has("title")){
                    ret_data +="<h2>" + obj.optString("title") +"</h2><hr>";
                    ret_data +="<p>" +obj.optString("text")+ "</p>";
                }else{
                    ret_data +="<p>" +obj.optString("text")+ "</p>";
                }
            }
            ret_data += "</div></div>";
        }
    }

    // ------------------------- 平铺数据

    public String ret_data, info_url, image_url, ret_title, ret_type;

    // 返回类型： 1-通用问答 2-知识库 3-列表问答 4-纯链接 5-图文列表
    public Map<String, String> ret_list;

    /**
     * Same output as in Chat_GetRobotInfoDao: the question is both the href and the label, with an
     * optional trailing <br/>, e.g. "留言" with false gives <a href="留言">留言</a>.
     */
    public static String setQuestionInHtml(String question, boolean hasEnter) {
        try {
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
