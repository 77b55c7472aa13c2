/*
 * Wraps the local helpTitle table, which has one row per help category title. FaqListDao clears
 * and fills it through insert. getData returns the titles as FaqTitleBean objects, sorted by the
 * _id column. exec is empty, so this class fetches nothing itself.
 */
package com.torvero.yst.dao;

import android.content.Context;

import com.torvero.yst.dao.beans.FaqTitleBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 帮助中心数据源
 * 这个只表示 Title的数据
 */
public class Faq_TitleDao extends Yst_BaseDao {
	public static final String TABLE_NAME = "helpTitle";
	public static final String FIELDS = "title";
	public Faq_TitleDao(Context context) {
		super(context,TABLE_NAME,FIELDS);
	}

	@Override
	public void exec() throws Exception {
		
	}
	
	public void insert(String title){
		insertFieldValue(FIELDS, new Object[]{title});
	}

	public List<FaqTitleBean> getData(){
		List<FaqTitleBean> res = new ArrayList<FaqTitleBean>();
		String sql = "Select * from "+TABLE_NAME+" order by _id";
		List<HashMap<String, String>> list = findList(sql);
		for(HashMap<String,String> maps : list){
			res.add(new FaqTitleBean(db.getFieldValue(maps,"title")));
		}
		return res;
	}
}
