/*
 * Downloads the whole help-centre catalogue and rebuilds the local title and detail tables from
 * it. exec posts a faqList request with the visitor identity, company id, guest id and current
 * time through the base class's single-argument postData. analyseData reads the "class" field and
 * passes it to analyse_class only if its text is longer than 10 characters. analyse_class clears
 * both tables, then for each category inserts the title through Faq_TitleDao and hands the content
 * array to analyse_content_list. That method inserts every entry through Faq_DtlDao, keyed by the
 * category title.
 */
package com.torvero.yst.dao;

import android.content.Context;

import com.torvero.yst.api.Const;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帮助中心数据
 * 1. 得到所有Title数据
 * 2. 得到所有title和内容的对照数据
 * 3. 再得到所有的相关问题和分类
 * 4. 再初始化到数据表中
 */
public class FaqListDao extends Yst_BaseDao {

	Faq_TitleDao dao_title ;
	Faq_DtlDao dao_dtl;
	public FaqListDao(Context context) {
		super(context,null,null);
		dao_title = new Faq_TitleDao(context);
		dao_dtl = new Faq_DtlDao(context);
	}

	@Override
	public void exec() throws Exception {
		String url = "http://api.chatservice.example/mobileapi.php"; 
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("action", "faqList");
		maps.put("viIden", Const.vilden);
		maps.put("comId", Const.comId);
		maps.put("guestId", getUserNo());
		maps.put("actionTime", (System.currentTimeMillis()/1000)+"");
		postData(maps);
	}
	
	@Override
	protected void analyseData(String data) throws JSONException {
		JSONObject json = new JSONObject(data);
		// A missing key concatenates to "null", which is four characters. The length check below
		// therefore treats it like a short value and leaves the tables untouched.
		String vclass = ""+json.opt("class");
		debug("class="+vclass);
		String id = ""+json.opt("id");
		debug("id="+id);
		if(vclass!=null && vclass.length()>10){
			// Any error while parsing categories is logged and goes no further. Because the tables
			// are cleared first, a failure part way through leaves only the categories stored
			// before it.
			try{
				analyse_class(vclass);
			}catch(Exception e){
				error(e);
			}
		}
	}

	// Replaces the stored titles and details with the received categories
	private void analyse_class(String data) throws JSONException {
		JSONArray array = new JSONArray(data);
		debug("_______class_______");
		// Both tables are emptied before any insert, so each successful sync replaces the stored
		// catalogue instead of adding to it.
		dao_title.delete();
		dao_dtl.delete();
		for(int i=0; i<array.length(); i++){
			JSONObject json = (JSONObject) array.get(i);
			String title = ""+json.opt("title");
			String content = ""+json.opt("content");
			debug("");
			debug(">>>>>>>>>title="+title);
			dao_title.insert(title);
			// Content of 10 characters or fewer, such as "[]" or "null", is skipped, so that
			// category ends up with only its title row.
			if(content!=null && content.length()>10){
				this.analyse_content_list(title, content);
			}
		}
	}

	// Stores the entries of one category under its title
	private void analyse_content_list(String pid, String data) throws JSONException {
		JSONArray array = new JSONArray(data);
		debug("_______content_______");
		for(int i=0; i<array.length(); i++){
			JSONObject json = (JSONObject) array.get(i);
			String id = ""+json.opt("id");
			String title = ""+json.opt("title");
			String classid = ""+json.opt("classid");
			String content = ""+json.opt("content");
			debug("id="+id+","+title+","+classid+","+content);
			// The category title, not a numeric id, is stored as pid, and Faq_DtlDao.getData looks
			// entries up by that same title.
			dao_dtl.insert(pid,id, title,content,classid);
		}
		
	}


}
