/*
 * Closes a statistics record by posting its id (m_id), the end mode and the evaluation under the
 * putStatistics action, along with the visitor identity and company id. All three public fields
 * must be set before postData is called, because exec reads them when it builds the request.
 */
package com.torvero.yst.dao;

import android.content.Context;

import com.torvero.yst.api.Const;
import com.torvero.yst.utils.Lg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * 结束统计
 */
public class Chat_putStatistics_endsessionDao extends Yst_BaseDao {
	public String m_end_mode;
	public String m_evaluate;
	public String m_id;

	public Chat_putStatistics_endsessionDao(Context context) {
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
		maps.put("id", m_id);
		maps.put("end_mode", m_end_mode);
		maps.put("evaluate", m_evaluate);
		postData(maps, url);
	}
	
	@Override
	protected void analyseData(String data) throws JSONException {
	    // The reply is written to the log at error level with an "end:" prefix, and nothing from
	    // it is stored.
	    Lg.error("end:"+data);	
	}
}
