/*
 * Posts a queue cancellation request for the operator in opID, together with the company id from
 * XML settings (default "10003"). opID must be set before postData is called, because exec strips
 * every "op" substring from it; for example, "op12" becomes "12". A null opID makes exec throw
 * NullPointerException.
 */
package com.torvero.yst.dao;

import android.content.Context;

import com.torvero.yst.utils.XmlUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 排队取消接口
 */
public class Chat_ServiceDelNumDao extends Yst_BaseDao {
	private Context mContext;
	public String opID;

	public Chat_ServiceDelNumDao(Context context) {
		super(context,null,null);
		mContext = context;
	}
	
	
	public void postData(IDaoCallback callback){
		loadData(callback);
	}
	
	@Override
	public void exec() throws Exception {
		String opid = opID.replace("op", "");
		String url = "http://api.chatservice.example/mobileapi.php";
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("action", "serviceDelNum");
		maps.put("clientType", "tadmin");
		maps.put("getList", "get");
		maps.put("comId", XmlUtils.getFromXml(mContext, "robot_comId", "10003"));
		maps.put("opID", opid);
		
		postData(maps, url);
	}
}
