/*
 * Queries the robot search service for a keyword and parses the reply's "list" array into
 * RobotSearchList models kept in ret_list. Every request asks for page 1 and sends the stored
 * company id, default "10003", as "index". Callers get the shared instance, then call postData
 * with the keyword and a callback; the keyword is kept in a field because exec reads it.
 * analyseTypeData ignores the type and delegates to analyseData, which rebuilds ret_list from
 * scratch. Entries of type "4" carry a JSON array of question/answer pairs in inforeturn, and this
 * array is also unpacked into a map.
 */
package com.torvero.yst.dao;

import android.content.Context;

import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Chat_RobotSearchDao extends Yst_BaseDao {
	/**
	 * Created lazily and shared, so only the first caller's Context is used.
	 */
	public static Chat_RobotSearchDao mChat_RobotSearchDao;
	
	public static Chat_RobotSearchDao getIntance(Context context){
		if(mChat_RobotSearchDao == null){
			mChat_RobotSearchDao = new Chat_RobotSearchDao(context);
		}
		return mChat_RobotSearchDao;
	}
	
	private String keyword;
	
	/**
	 * Stays null until the first response is parsed; after that, every parse replaces it with a
	 * new list.
	 */
	public List<RobotSearchList> ret_list;
	
	
	public Chat_RobotSearchDao(Context context){
		super(context,null,null);
	}
	
	public void postData(String q,IDaoCallback callback){
		this.keyword = q;
		loadData(callback);
	}

	@Override
	public void exec() throws Exception {
		String url = UrlConst.ROBOT_SEARCH;
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("index", XmlUtils.getFromXml(context, "robot_comId", "10003"));
		maps.put("keyword", keyword);
		maps.put("page", "1");
		
		postData(maps, url);
	}
	
	/**
	 * Delegates whatever the type is, so typed and untyped responses are parsed the same way.
	 */
	@Override
	protected void analyseTypeData(String type, String data)
			throws Exception {
		analyseData(data);
	}
	
	@Override
	protected void analyseData(String data) throws Exception {
		ret_list = new ArrayList<RobotSearchList>();
		JSONObject jdata = new JSONObject(data);
		
		// Concatenating with "" turns a missing key into the text "null" and an array into its
		// JSON text. The startsWith check below therefore accepts only a real array, and anything
		// else leaves ret_list empty.
		String list = jdata.opt("list")+"";
		Lg.debug("list="+list);
		if(list!=null && list.startsWith("[")){
			JSONArray array = new JSONArray(list);
			Lg.debug("list size="+array.length());
			for(int i=0; i<array.length(); i++){
				// The cast throws ClassCastException if an element is not a JSON object, which
				// ends the parse with ret_list holding only the models added so far.
				JSONObject json = (JSONObject) array.get(i);
				String infocategoryid = json.optString("infocategoryid");
				String infoorignal = json.optString("infoorignal");
				String inforeturn = json.optString("inforeturn");
				String ID = json.optString("ID");
				String type = json.optString("type");
				Lg.debug("___search:"+ID+","+infocategoryid+","+infoorignal+","+inforeturn+",type="+type);
				RobotSearchList model = new RobotSearchList();
				model.setID(ID);
				model.setInfocategoryid(infocategoryid);
				model.setInfoorignal(infoorignal);
				model.setInforeturn(inforeturn);
				model.setType(type);
				// For type "4", inforeturn must itself be JSON array text. For example,
				// [{"question":"q1","answer":"a1"},{"question":"q2","answer":""}] gives a map
				// holding only q1 -> a1, because pairs with an empty answer are skipped. A
				// repeated question keeps its last answer.
				if("4".equals(type)){
					JSONArray sub_array = new JSONArray(inforeturn);
					debug("array:"+array);
					HashMap<String, String> maps = new HashMap<String, String>();
					for(int j=0; j<sub_array.length(); j++){
						JSONObject pair = (JSONObject) sub_array.get(j);
						String question  = pair.optString("question");
						String answer  = pair.optString("answer");
						if(isNotEmpty(answer)){
							maps.put(question, answer);
						}
					}
					model.setInforeturn_list(maps);
				}
				ret_list.add(model);
			}
		}
	}
	
	/**
	 * Static nested model; inforeturn_list stays null for every type other than "4".
	 */
	public static class RobotSearchList{
		private String ID;
		private String infocategoryid;
		private String infoorignal;
		private String type;
		private Map<String, String> inforeturn_list;
		
		public Map<String, String> getInforeturn_list() {
			return inforeturn_list;
		}
		public void setInforeturn_list(Map<String, String> inforeturn_list) {
			this.inforeturn_list = inforeturn_list;
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public String getID() {
			return ID;
		}
		public void setID(String iD) {
			ID = iD;
		}
		public String getInfocategoryid() {
			return infocategoryid;
		}
		public void setInfocategoryid(String infocategoryid) {
			this.infocategoryid = infocategoryid;
		}
		public String getInfoorignal() {
			return infoorignal;
		}
		public void setInfoorignal(String infoorignal) {
			this.infoorignal = infoorignal;
		}
		private String inforeturn;
		public String getInforeturn() {
			return inforeturn;
		}
		public void setInforeturn(String inforeturn) {
			this.inforeturn = inforeturn;
		}
	}
}
