/*
 * Requests performance data for an id and a record type through the action-based postData(maps)
 * form, with no separate URL. No analyseData is overridden here, so the reply goes to the
 * inherited one.
 */
package com.torvero.yst.dao;

import android.content.Context;

import com.torvero.yst.api.Const;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取绩效
 */
public class GetPerformanceDao extends Yst_BaseDao {

	public GetPerformanceDao(Context context) {
		super(context, null, null);
	}
	
	public static GetPerformanceDao mGetPerformanceDao;
	
	/**
	 * Creates the instance on the first call and returns that same instance afterwards, whatever
	 * context is passed.
	 */
	public static GetPerformanceDao getIntance(Context context){
		if(mGetPerformanceDao == null)
			mGetPerformanceDao = new GetPerformanceDao(context);
		return mGetPerformanceDao;
	}
	
	private String recordType;
	private String id;
	
	public void postData(String id,String recordType,IDaoCallback callback) {
		this.id = id;
		this.recordType = recordType;
		loadData(callback);
	}
	
	@Override
	public void exec() throws Exception {
		Map<String,String> maps = new HashMap<String,String>();
		maps.put("action","getPerformance");
		maps.put("viIden",Const.vilden);
		maps.put("comId",Const.comId);
		maps.put("actionTime",""+System.currentTimeMillis()/1000);
		maps.put("recordType",recordType);
		maps.put("id",id);
		postData(maps);
	}
	
}
