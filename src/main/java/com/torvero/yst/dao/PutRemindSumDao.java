/*
 * Reports one app event count to the server, either a registration or a return to the app, chosen
 * by the type string. postData stores the type and calls loadData. exec sends it as tableType with
 * a fixed count c of 1 and the time in seconds, and analyseData logs the desc of the reply.
 */
package com.torvero.yst.dao;

import android.content.Context;

import com.torvero.yst.api.Const;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交一次注册/提醒计数
 */
public class PutRemindSumDao extends Yst_BaseDao {

	public PutRemindSumDao(Context context) {
		super(context, null, null);
	}

	private static PutRemindSumDao instance;
	
	public static PutRemindSumDao getInstance(Context context) {
		if(instance==null){
			synchronized (PutRemindSumDao.class) {
				if(instance==null){
					instance = new PutRemindSumDao(context);
				}
			}
		}

		return instance;
	}

	public static final String REG_Type = "register";//app注册信息	register
	public static final String REMIND_Type = "remind";//app第二次打开/回到应用	remind
	  
	private String mType;
	
	public void postData(String type,IDaoCallback callback) {
		mType = type;
		loadData(callback);
	}
	
	@Override
	public void exec() throws Exception {
		Map<String,String> maps = new HashMap<String,String>();
		maps.put("action","putRemindSum");
		maps.put("viIden",Const.vilden);
		maps.put("comId",Const.comId);
		maps.put("actionTime",""+System.currentTimeMillis()/1000);
		// Meant to be REG_Type or REMIND_Type; any other string is sent as given.
		maps.put("tableType",mType);
		maps.put("c","1");
		postData(maps);
	}
	
	@Override
	protected void analyseData(String data) throws JSONException {
		if (isEmpty(data))
			return;

		JSONObject json = new JSONObject(data);
		String desc = json.opt("desc")+"";
		debug("desc="+desc);
	}
}
