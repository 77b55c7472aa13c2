/*
 * Records when the first reply in a session happened. It posts the record id in m_id and the
 * current time in Unix seconds as response_time, under the putStatistics action. m_id must be set
 * before postData runs, and the reply is not parsed.
 */
package com.torvero.yst.dao;

import android.content.Context;

import com.torvero.yst.api.Const;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * 统计一次回复时间
 */
public class Chat_putStatistics_firstmsgDao extends Yst_BaseDao {
	public String m_id;

	public Chat_putStatistics_firstmsgDao(Context context) {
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
		// The time is read when exec runs, not when postData is called, and is cut down to whole
		// seconds.
		maps.put("response_time", (System.currentTimeMillis()/1000)+"");
		postData(maps, url);
	}
	
	@Override
	protected void analyseData(String data) throws JSONException {
	}
}
