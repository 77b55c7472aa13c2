/*
 * Fetches the new to-do message counts for the current user since the last-read time saved in XML
 * settings, and stores them as yes and no columns in the local workYesNoCnt table. A shared
 * instance comes from getInstance, which creates it under a class lock. postData starts the
 * request, and analyseData parses the reply's yes and no values and inserts them as a row. setRead
 * changes every row in place, and getYesCnt and getNoCnt read the table back as integers.
 */
package com.torvero.yst.dao;

import android.content.Context;

import com.torvero.yst.api.Const;
import com.torvero.yst.utils.Lg;
import com.torvero.yst.utils.XmlUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代办事项的消息通知
 */
public class Faq_work_YNCntDao extends Yst_BaseDao {
	public static final String TABLE_NAME = "workYesNoCnt";
	public static final String FIELDS = "yes,no";
	public Faq_work_YNCntDao(Context context) {
		super(context,TABLE_NAME,FIELDS);
	}
	
	private static Faq_work_YNCntDao instance;
	public static Faq_work_YNCntDao getInstance(Context context){
		if(instance == null){
			synchronized (Faq_work_YNCntDao.class) {
				if(instance == null){
					instance = new Faq_work_YNCntDao(context);
				}
			}
		}
		return instance;
	}
	
	public void postData(IDaoCallback callback){
		loadData(callback);
	}

	@Override
	public void exec() throws Exception {
		String url = "http://t.chatservice.example/yst2/index.php/Works/get_new_message";
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("promoterID", getUserNo());
		maps.put("comID", Const.comId);
		// If no last-read time has been saved, an empty time is sent.
		maps.put("time", XmlUtils.getFromXml(context, "work_last_read_time", "")); 
		postData(maps, url);
	}

	@Override
	protected void analyseData(String data) throws JSONException {
		if(isEmpty(data))
			return;
		JSONObject json = new JSONObject(data);
		// Missing keys become the text "null", which is stored as it is and then fails integer
		// parsing in the getters.
		String yes = ""+json.opt("yes");
		String no = ""+json.opt("no");
		debug("yes="+yes);
		debug("no="+no);
		// Each reply adds a row. The getters loop over every row and keep the last value that
		// parses, so with several rows the last one returned by findList wins.
		insertData(yes,no);
	}
	
	public void insertData(String yes,String no){
		insertFieldValue(FIELDS, new Object[]{yes,no});
	}
	
	public void setRead(){
		try{
		    // This applies to every row and moves one count from no to yes; for example,
		    // yes=2,no=3 becomes yes=3,no=2. Errors are logged, not thrown.
		    execSQL("update "+TABLE_NAME+" set yes=yes+1, no=no-1");
		}catch(Exception e){
			error(e);
		}
	}
	
	/**
	 * Returns 0 when the table is empty or no row's value parses. A row that fails parsing leaves
	 * the previous row's value in place.
	 */
	public int getNoCnt(){
		int res = 0;
		List<HashMap<String, String>> list = findList();
		for(HashMap<String, String> maps : list){
			String no = db.getFieldValue(maps, "no");
			try{
			    res = Integer.valueOf(no);
			}catch(Exception e){
				Lg.error(e);
			}
		}
		return res;
	}
	
	/**
	 * Follows the same rule as getNoCnt, but reads the yes column.
	 */
	public int getYesCnt(){
		int res = 0;
		List<HashMap<String, String>> list = findList();
		for(HashMap<String, String> maps : list){
			String yes = db.getFieldValue(maps, "yes");
			try{
			    res = Integer.valueOf(yes);
			}catch(Exception e){
				Lg.error(e);
			}
		}
		return res;
	}

}
