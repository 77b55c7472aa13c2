/*
 * Opens a statistics record for a chat session and keeps the id from the server's reply in m_id.
 * The request carries the visitor identity, company id, user number, operator id and name, and the
 * current time in Unix seconds. Callers set m_opID and m_op_name before postData, because exec
 * reads them when it builds the request.
 */
package com.torvero.yst.dao;

import android.content.Context;

import com.torvero.yst.api.Const;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计
 *
 */
public class Chat_putStatisticsDao extends Yst_BaseDao{
	
	public String m_opID;
	public String m_op_name;

	public Chat_putStatisticsDao(Context context) {
		super(context,null,null);
	}
	
public void postData(IDaoCallback callback){
		
		loadData(callback);
	}

@Override
public void exec() throws Exception {
	
	String url = "http://api.chatservice.example/mobileapi.php";
	Map<String, String> maps = new HashMap<String, String>();
	maps.put("action", "putStatistics");
	maps.put("viIden", Const.vilden);
	maps.put("comId", Const.comId);
	maps.put("v_id", getUserNo());
	// Strips every "op" from the field itself, so m_opID is changed in place. For example, "op7"
	// becomes "7", and a second exec sends "7" unchanged. m_opID must not be null.
	m_opID = m_opID.replace("op", "");
	maps.put("opID", m_opID);
	maps.put("op_name", m_op_name);
	// Milliseconds are divided down to whole seconds; for example, 1700000000123 becomes
	// "1700000000".
	maps.put("startTime", (System.currentTimeMillis()/1000)+"");
	maps.put("source", "appa");
	postData(maps, url);
}
public String m_id;
@Override
protected void analyseData(String data) throws JSONException {
	JSONObject json = new JSONObject(data);
	// Because of the concatenation, a missing id is stored as the string "null".
	m_id = json.opt("id")+"";
}
}
