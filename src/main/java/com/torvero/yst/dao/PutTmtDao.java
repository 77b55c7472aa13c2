/*
 * Uploads track, map or statistics content. postData maps the enum to the tableType text, stores
 * the content and calls loadData. exec sends both along with the user id, unless hasReg() is
 * false, in which case it returns before any request is made.
 */
package com.torvero.yst.dao;

import android.content.Context;

import com.torvero.yst.api.Const;

import java.util.HashMap;
import java.util.Map;

/**
 * 提交地图、轨迹和统计数据
 */
public class PutTmtDao extends Yst_BaseDao {

	public PutTmtDao(Context context) {
		super(context, null, null);
	}
	
	public static PutTmtDao mPutTmtDao;
	
	public static PutTmtDao getIntance(Context context){
		if(mPutTmtDao == null)
			mPutTmtDao = new PutTmtDao(context);
		return mPutTmtDao;
	}
	
	public static enum TmtType{
		track,//轨迹
		map,//地图
		total//统计
	}
	/**
	 * @param tmtType 数据类型，决定提交的tableType
	 * @param content 提交内容
	 * @param callback
	 */
	public void postData(TmtType tmtType,String content,IDaoCallback callback) {
		// Any value besides track and map, including null, falls through to total.
		if(tmtType == TmtType.track){
			tableType = "track";
		}else if(tmtType == TmtType.map){
			tableType = "map";
		}else{
			tableType = "total";
		}
		this.content = content;
		loadData(callback);
	}
	
	private String tableType;
	private String content;
	
	@Override
	public void exec() throws Exception {
		if(!hasReg()) return;
		Map<String,String> maps = new HashMap<String,String>();
		maps.put("action","putTMT");
		maps.put("viIden",Const.vilden);
		maps.put("comId",Const.comId);
		maps.put("guestId",getUserNo());
		maps.put("actionTime",""+System.currentTimeMillis()/1000);
		maps.put("tableType",tableType);
		maps.put("content",content);
		postData(maps);
	}
	
}
