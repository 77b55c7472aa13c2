/*
 * Posts a kcxpLogin action that carries the customer profile fields the caller has set on this
 * object, plus the guest id from getUserNo. The caller fills the public fields first and then
 * calls postData. exec copies their current values into the request map when it runs, so changes
 * made after the map is built do not reach that request.
 */
package com.torvero.yst.dao;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Chat_ZPFLoginDao extends Yst_BaseDao {

	public Chat_ZPFLoginDao(Context context) {
		super(context,null,null);
	}
	
	/**
	 * All fields default to null, and exec puts them into the request map as they stand.
	 */
	public String custid; 
	public String custprop;
	public String market;
	public String secuid;
	public String name;
	public String fundid;
	public String custname;
	public String orgid;
	public String singleflag;
	public String checkpwdflag;
	public String lastlogindate;
	public String lastlogintime;
	public String lastloginip;
	public String lastloginmac;
	public String guestid;
	
	public void postData(IDaoCallback callback){
		loadData(callback);
	}
	
	@Override
	public void exec() throws Exception {
		String url = "http://api.chatservice.example/mobileapi.php";
		
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("action", "kcxpLogin");
		// The guest id comes from getUserNo, so the caller does not need to supply it.
		maps.put("guestid",getUserNo());
		maps.put("custid", custid); 
		maps.put("custprop", custprop);
		maps.put("market", market);
		maps.put("secuid", secuid);
		maps.put("name", name);
		maps.put("fundid", fundid);
		maps.put("custname", custname);
		maps.put("orgid", orgid);
		maps.put("singleflag", singleflag);
		maps.put("checkpwdflag", checkpwdflag);
		maps.put("lastlogindate", lastlogindate);
		maps.put("lastlogintime", lastlogintime);
		maps.put("lastloginip", lastloginip);
		maps.put("lastloginmac", lastloginmac);
		
		postData(maps, url);
	}


	/**
	 * The response body is not parsed, so nothing from the reply is stored.
	 */
	@Override
	protected void analyseData(String data) throws Exception {
	}

}
