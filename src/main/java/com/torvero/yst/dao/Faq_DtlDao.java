/*
 * Wraps the local helpDtl table, which holds help entries linked through pid to the title of their
 * category. FaqListDao fills it through insert after clearing it. getData lists the entries of one
 * category, and searchTitle does a substring search over titles and contents. Both sort by id and
 * convert the rows into FaqDtlBean objects. exec is empty, so this class never fetches anything
 * itself.
 */
package com.torvero.yst.dao;

import android.content.Context;

import com.torvero.yst.dao.beans.FaqDtlBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 帮助中心数据 
 *
 */
public class Faq_DtlDao extends Yst_BaseDao {
	public static final String TABLE_NAME = "helpDtl";
	public static final String FIELDS = "pid,id,title,content,classid";
	public Faq_DtlDao(Context context) {
		super(context,TABLE_NAME,FIELDS);
	}

	@Override
	public void exec() throws Exception {
		
	}
	
	public void insert(String pid,String id,String title,String content,String classid){
		// The values are passed in the same order as FIELDS, so changing one means changing the
		// other.
		insertFieldValue(FIELDS, new Object[]{pid,id,title,content,classid});
	}
	
	public List<FaqDtlBean> getData(String vtitle){
		List<FaqDtlBean> res = new ArrayList<FaqDtlBean>();
		// pid is matched exactly, so the title must be the same text that FaqListDao used when it
		// inserted the entries.
		String sql = "Select * from "+TABLE_NAME+" Where pid='"+escapeSql(vtitle)+"' order by id";
		List<HashMap<String, String>> list = findList(sql);
		for(HashMap<String,String> maps : list){
			String id = db.getFieldValue(maps,"id");
			String title = db.getFieldValue(maps,"title");
			String content = db.getFieldValue(maps,"content");
			String classid = db.getFieldValue(maps,"classid");
			res.add(new FaqDtlBean(id,title,content,classid));
		}
		return res;
	}
	
	/**
	 * Searches title and content of the entries (pid,id,title,content,classid) for vtitle.
	 */
	public List<FaqDtlBean> searchTitle(String vtitle){
		List<FaqDtlBean> res = new ArrayList<FaqDtlBean>();
		String escaped = escapeSql(vtitle);
		// The term is wrapped in % on both sides, so "pay" matches "repayment". A % or _ inside
		// the term still acts as a LIKE wildcard.
		String sql = "Select * from "+TABLE_NAME+" Where (title like '%"+escaped+"%' ) or (content like '%"+escaped+"%' )"+"order by id";
		List<HashMap<String, String>> list = findList(sql);
		for(HashMap<String,String> maps : list){
			String id = db.getFieldValue(maps,"id");
			String title = db.getFieldValue(maps,"title");
			String content = db.getFieldValue(maps,"content");
			String classid = db.getFieldValue(maps,"classid");
			res.add(new FaqDtlBean(id,title,content,classid));
		}
		return res;
	}
	
	// Doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(String value){
		// Single quotes are doubled, so O'Neil becomes O''Neil. A null value stays null and is
		// concatenated into the query as the text null.
		return value == null ? null : value.replace("'", "''");
	}
}
