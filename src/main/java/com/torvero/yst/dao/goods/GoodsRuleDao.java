/*
 * Stores per-goods tip rules for the current user, each with a visit-count divisor num, a duration
 * threshold time and display fields, and decides when a rule applies. analyseData passes each
 * object of a JSON array through analyseJson into insert. The table is not cleared first, and a
 * goods that already has a rule keeps it. getShowTipsBean joins a goods' rule with its GoodsInfo
 * counters to decide whether to return it on entry or on exit.
 */
package com.torvero.yst.dao.goods;

import android.content.Context;

import com.torvero.yst.dao.Yst_BaseDao;
import com.torvero.yst.dao.goods.beans.GoodsInfo;
import com.torvero.yst.dao.goods.beans.GoodsRule;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsRuleDao extends Yst_BaseDao {
	public static final String TABLE_NAME = "goodsRule";
	public final static String FIELDS = "myUID, goodsId, time,num,img,text, position";
	private static GoodsRuleDao  instance;

	public GoodsRuleDao(Context context) {
		super( context, TABLE_NAME, FIELDS);
	}

	public static GoodsRuleDao getInstance(Context context) {
		if (instance == null) {
			synchronized (GoodsRuleDao.class) {
				if (instance == null) {
					instance = new GoodsRuleDao(context);
				}
			}
		}
		return instance;
	}
	

	@Override
	public void exec() throws Exception {
		
	}

	@Override
	public void analyseData(String dataJson) throws JSONException {
		JSONArray jarray=new JSONArray(dataJson);
		for (int i = 0; i < jarray.length(); i++) {
			// A non-object element makes this cast throw, and only the earlier elements are
			// inserted.
			JSONObject json = (JSONObject)jarray.get(i);
			analyseJson(json);
		}
	}
	
	public void analyseJson(JSONObject json) throws JSONException {
		// Missing keys come back as null, and the concatenation stores them as the string "null".
		String goodsId=""+json.opt("goodsId");
		String time=""+json.opt("time");
		String num=""+json.opt("num");
		String img=""+json.opt("img");
		String text=""+json.opt("text");
		String position=""+json.opt("position");
		
		insert(goodsId,time, num, img, text, position);
	}
	
	public void insert(String goodsId,String time,String num,  String img,String text,String position) {
		// Only goodsId is checked, so later rules for the same goods are dropped, not updated.
		if (!exists(goodsId)) {
			String vFields =  "myUID, goodsId, time,num,img,text, position ";
			Object[] objs = new Object[] { getUserNo(), goodsId, time,num,img,text, position};
			insertFieldValue(vFields, objs);
		}
	}
	
	public boolean exists(String goodsId) {
		String sql="Select 1 from goodsRule Where myUID='"+getUserNo()+"' and goodsId='"+escapeSql(goodsId)+"' ";
		String s = getValue(sql);
		if (isEmpty(s)) return false;
		return true;
	}

	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		if (value == null) return null;
		return value.replace("'", "''");
	}

	/**
	 * 得到一个bean
	 */
	public GoodsRule getData(String goodsId) {
		GoodsRule bean=null;
		List<HashMap<String, String>> list = findListSqlWhere("myUID='"+getUserNo()+"' and goodsId='"+escapeSql(goodsId)+"'");
		for (HashMap<String, String> map : list) {
			String time = db.getFieldValue(map, "time");
			String num = db.getFieldValue(map, "num");
			String img = db.getFieldValue(map, "img");
			String text = db.getFieldValue(map, "text");
			String position = db.getFieldValue(map, "position");
			
			bean=new GoodsRule();
			bean.goodsId = goodsId;
			bean.time = strToInt(time);
			bean.num = strToInt(num);
			bean.img = img;
			bean.text = text;
			bean.position = position;
			break;
		}
		return bean;
	}
	
	/**
	 * 是否可以显示 弹出提示语
	 */
	public GoodsRule getShowTipsBean(String goodsId,boolean isIn){
		GoodsRule bean = getData(goodsId);
		if(bean==null) return null;
		// GoodsInfo holds the visit counters; if this goods has no row, no tip is shown.
		GoodsInfo goodsInfo = GoodsInfoDao.getInstance(context).getData(goodsId);
		if (goodsInfo==null) return null;
		if (isIn) {
			// On entry the rule fires on every num-th count: with num 3, sumTimes 0, 3 and 6
			// return it, and a num of 0 or less never does.
			if (bean.num > 0
					&& goodsInfo.sumTimes % bean.num == 0)
				return bean;
			
		}else{
			// On exit the last stay must strictly exceed time: with time 60, a diffSecond of 61
			// returns the rule and 60 does not; a time of 0 turns this off.
			if (goodsInfo.diffSecond 
					> bean.time && bean.time>0)		return bean;
		}
		return null;
	}
}
