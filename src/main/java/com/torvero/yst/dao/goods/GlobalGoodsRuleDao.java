/*
 * Stores tip rules for the current user, each a time and num threshold with img, text and
 * position, and picks one to show for a goods visit. analyseData clears the table and rebuilds it
 * from a JSON array, passing each object through analyseJson into insert, which skips a time and
 * num pair already stored. Each lookup returns only the first matching row: getDataByNum matches a
 * divisor of a visit count, getData adds an exact time, and getDataByTime takes the smallest time
 * at or above a duration. getShowTipsBean picks the count or the time lookup, then rechecks the
 * rule against a GoodsInfo's counters.
 */
package com.torvero.yst.dao.goods;

import android.content.Context;

import com.torvero.yst.dao.Yst_BaseDao;
import com.torvero.yst.dao.goods.beans.GlobalGoodsRule;
import com.torvero.yst.dao.goods.beans.GoodsInfo;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalGoodsRuleDao extends Yst_BaseDao {
	public static final String TABLE_NAME = "globalGoodsRule";
	public final static String FIELDS = "myUID, time,num,img,text,position";
	private static GlobalGoodsRuleDao  instance;

	public GlobalGoodsRuleDao(Context context) {
		super( context, TABLE_NAME, FIELDS);
	}

	public static GlobalGoodsRuleDao getInstance(Context context) {
		if (instance == null) {
			synchronized (GlobalGoodsRuleDao.class) {
				if (instance == null) {
					instance = new GlobalGoodsRuleDao(context);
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
		//每次添加数据的时候，先删除表中全部数据
		delete();
		
		JSONArray jarray=new JSONArray(dataJson);
		for (int i = 0; i < jarray.length(); i++) {
			// Each element must be an object; any other value makes this cast throw, leaving the
			// table already cleared and only the earlier elements inserted.
			JSONObject json = (JSONObject)jarray.get(i);
			analyseJson(json);
		}
	}
	
	public void analyseJson(JSONObject json) throws JSONException {
		// opt returns null for a missing key, and the concatenation then stores the string "null"
		// rather than an empty value.
		String time=""+json.opt("time");
		String num=""+json.opt("num");
		String img=""+json.opt("img");
		String text=""+json.opt("text");
		String position=""+json.opt("position");
		
		insert(time, num, img, text, position);
	}
	
	public void insert(String time,String num,  String img,String text,String position) {
		// Duplicates are judged by user, time and num only, so a repeated pair keeps its first
		// img, text and position.
		if (!exists(time,num)) {
			String vFields =  "myUID, time,num,img,text,position ";
			Object[] objs = new Object[] { getUserNo(), time,num,img,text, position};
			insertFieldValue(vFields, objs);
		}
	}
	
	public boolean exists(String time,String num) {
		String sql="Select 1 from globalGoodsRule Where myUID='"+getUserNo()+"' and time='"+escapeSql(time)+"'" +
				" and num='"+escapeSql(num)+"'";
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
	 * 得到一个按次数的bean
	 */
	public GlobalGoodsRule getData(int time,int num) {
		if (num==0)  return null;
		GlobalGoodsRule bean=null;
		// The condition keeps rows whose num divides the given count, and time must match exactly:
		// for num 6, rules with num 1, 2, 3 or 6 match.
		List<HashMap<String, String>> list = findListSqlWhere("myUID='"+getUserNo()+"'" +
				" and time="+time+"" +
						" and "+num+">0 and "+num+" % num=0");
		for (HashMap<String, String> map : list) {
			String img = db.getFieldValue(map, "img");
			String text = db.getFieldValue(map, "text");
			String position = db.getFieldValue(map, "position");
			
			bean=new GlobalGoodsRule();
			bean.time = time;
			bean.num = strToInt(db.getFieldValue(map, "num"));
			bean.img = img;
			bean.text = text;
			bean.position = position;
			// Only the first row returned is used; when several divisors match, which one comes
			// first is left to the database.
			break;
		}
		return bean;
	}
	
	
	/**
	 * 得到一个按次数的bean
	 */
	public GlobalGoodsRule getDataByNum(int pNum) {
		if (pNum==0)  return null;
		GlobalGoodsRule bean=null;
		List<HashMap<String, String>> list = findListSqlWhere("myUID='"+getUserNo()+"'" +
				" and "+pNum+">0 and "+pNum+" % num=0");
		for (HashMap<String, String> map : list) {
			String img = db.getFieldValue(map, "img");
			String text = db.getFieldValue(map, "text");
			String time =  db.getFieldValue(map, "time");
			String num = db.getFieldValue(map, "num");
			String position = db.getFieldValue(map, "position");
			
			bean=new GlobalGoodsRule();
			bean.time = strToInt(time);
			bean.num = strToInt(num);
			bean.img = img;
			bean.text = text;
			bean.position = position;
			break;
		}
		return bean;
	}

	public GlobalGoodsRule getDataByTime(int diffTime) {
		GlobalGoodsRule bean=null;
		
		// Takes the rule with the smallest time not below diffTime: with rules at 20, 60 and 120
		// and a diffTime of 30, the 60 rule is chosen.
		String sql = "Select * from globalGoodsRule where myUID='"+getUserNo()+"' and time>="+diffTime+" order by time limit 1";
		List<HashMap<String, String>> list = findList(sql);
		
		for (HashMap<String, String> map : list) {
			String img = db.getFieldValue(map, "img");
			String text = db.getFieldValue(map, "text");
			String num = db.getFieldValue(map, "num");
			String time = db.getFieldValue(map, "time");
			String position = db.getFieldValue(map, "position");
			
			bean=new GlobalGoodsRule();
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
	public GlobalGoodsRule getShowTipsBean(GoodsInfo goodsInfo,int diffTime,int num,boolean isIn){
		GlobalGoodsRule bean = null;
		if (isIn) {
			bean =getDataByNum(num);
		} else {
			bean =getDataByTime(diffTime);
		}
		if(bean==null) return null;
		if (goodsInfo==null) return null;
		if (isIn) {
			if (goodsInfo.sumTimes % bean.num == 0
					&& bean.num > 0)
				return bean;
			
		}else{
			// This compares the goods' own diffSecond, not the diffTime argument, and it must
			// strictly exceed the rule's time: with the 60 rule, a diffSecond of 60 returns null
			// and 61 returns the rule.
			if (goodsInfo.diffSecond 
					> bean.time && bean.time>0)		return bean;
		}
		return null;
	}
}
