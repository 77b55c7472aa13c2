/*
 * Sends a question and the company id stored in XML settings to the robot correlation service, and
 * turns the JSON reply into a list of related entries, each an original text with its keywords. A
 * caller gets the shared instance from getIntance, then calls postData with the question and a
 * callback. postData stores the question in a field before calling loadData, because exec reads
 * that field when it builds the request. analyseData swaps in a fresh mData on every response, so
 * readers only see the latest result.
 */
package com.torvero.yst.dao;

import android.content.Context;
import android.util.Log;

import com.torvero.yst.utils.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Chat_RobotCorrelationDao extends Yst_BaseDao {
	
	/**
	 * Created lazily and shared by every caller of getIntance, so only the Context from the first
	 * call is kept.
	 */
	public static Chat_RobotCorrelationDao mChat_RobotCorrelationDao;
	
	public static Chat_RobotCorrelationDao getIntance(Context context){
		if(mChat_RobotCorrelationDao == null){
			mChat_RobotCorrelationDao = new Chat_RobotCorrelationDao(context);
		}
		return mChat_RobotCorrelationDao;
	}
	
	private String question;
	
	public List<RobotCorrelation> mData = new ArrayList<RobotCorrelation>();
	
	
	public Chat_RobotCorrelationDao(Context context){
		super(context,null,null);
	}
	
	public void postData(String q,IDaoCallback callback){
		this.question = q;
		loadData(callback);
	}

	@Override
	public void exec() throws Exception {
		String url = "http://robot.chatservice.example/?m=correlation";
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("q", question);
		maps.put("comId", XmlUtils.getFromXml(context, "robot_comId", ""));
		postData(maps, url);
	}
	
	@Override
	protected void analyseData(String data) throws Exception {
	    try {
	    	// The list is reset first, so a reply whose result is not "succ" leaves mData empty
	    	// instead of holding the previous answer. Any exception later in the parse goes to the
	    	// empty catch below, and mData keeps whatever entries were added before it.
	    	mData = new ArrayList<RobotCorrelation>();
		    JSONObject object = new JSONObject(data);
		    
		    String result = object.optString("result");
		    
		    Log.e("devlog", "correlation:"+result);
		    // Only "succ" replies are read. For example,
		    // {"result":"succ","info":[{"orignal":"a","key_word":["x","y"]}]} gives one entry with
		    // orignal "a" and keywords [x, y].
		    if(result.equals("succ")){
		    	JSONArray info = object.optJSONArray("info");
		    	for(int i = 0; i<info.length(); i++){
		    	    RobotCorrelation robotCorrelation = new RobotCorrelation();
		    	    String orignal = info.optJSONObject(i).optString("orignal");
		    	    JSONArray key_word = info.optJSONObject(i).optJSONArray("key_word");
		    		
		    	    List<String> key_words = new ArrayList<String>();
			    	for(int j=0;j<key_word.length();j++){
			    		key_words.add(key_word.optString(j));
			    	}
		    	    
			    	robotCorrelation.setKey_word(key_words);
			    	robotCorrelation.setOrignal(orignal);
			    	
			    	mData.add(robotCorrelation);
		    	}
		    }
		} catch (Exception e) {
		}
	}
	
	/**
	 * This is an inner, non-static class, so each instance is tied to a Chat_RobotCorrelationDao
	 * instance. key_word starts as an empty list, so getKey_word returns non-null unless a caller
	 * passes null to the setter.
	 */
	public class RobotCorrelation{
		private String orignal;
		private List<String> key_word = new ArrayList<String>();
		
		public String getOrignal() {
			return orignal;
		}
		public void setOrignal(String orignal) {
			this.orignal = orignal;
		}
		public List<String> getKey_word() {
			return key_word;
		}
		public void setKey_word(List<String> key_word) {
			this.key_word = key_word;
		}
		@Override
		public String toString() {
			return "RobotCorrelation [orignal=" + orignal + ", key_word="
					+ key_word + "]";
		}
	}
}
