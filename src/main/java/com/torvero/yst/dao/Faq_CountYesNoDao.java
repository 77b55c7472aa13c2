/*
 * Reports one vote for a help question to the server: yes, no or click, given by tableType (one of
 * the CONST_ values), for the question in qid. Unlike the loadData-based DAOs here, exec posts
 * synchronously through HttpJsonUtils.post and parses the reply itself. Nothing is sent while the
 * XMPP login id is empty. A reply whose data field is longer than three characters is kept in
 * ret_res; otherwise the status field is passed to error.
 */
package com.torvero.yst.dao;

import android.content.Context;

import com.torvero.yst.api.Const;
import com.torvero.yst.utils.HttpJsonUtils;
import com.torvero.yst.xmpp.XmppLogin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加一
 */
public class Faq_CountYesNoDao extends Yst_BaseDao {
	public String ret_res;
	
	public String tableType;
	public static String CONST_YES = "yes"; // 有帮助
	public static String CONST_NO = "no"; // 没帮助
	public static String CONST_CLICK = "click"; // 点击
	public String qid;  
	
	public Faq_CountYesNoDao(Context context) {
		super(context,null,null);
	}
	
	@Override
	public void exec() throws Exception {
		String userName = XmppLogin.getInstance(context).getLoginId();
		if(isEmpty(userName))
			return;
		String url = "http://api.chatservice.example/mobileapi.php";
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("action", "faqCount");
		maps.put("viIden", Const.vilden);
		maps.put("comId", Const.comId);
		maps.put("guestId", getUserNo());
		maps.put("actionTime", (System.currentTimeMillis()/1000)+"");
		maps.put("tableType", tableType);
		maps.put("c", "1");
		maps.put("qid", qid);
		
		String res = HttpJsonUtils.post(url, maps);
		debug("返回结果: "+res);
		// An empty or null reply calls error with an empty message and leaves ret_res unchanged.
		if(isNotEmpty(res))
			analyseJson(res);
		else
			error("");
	}
	
	private void analyseJson(String res) throws JSONException {
		JSONObject json = new JSONObject(res);
		// Values of three characters or fewer count as failure. A missing key becomes "null",
		// which has four characters, so it passes and is stored as that text.
		String data = ""+json.opt("data");
		if(isNotEmpty(data) && data.length()>3){
			// 存起来
			this.ret_res = data;
		}else{
			// 得到错误信息 
			String status = ""+json.opt("status");
			error("执行失败,result="+status);
		}
	}
}
