/*
 * Holds one service-agent row, with every column stored as text, including counts and flags such
 * as msgCnt and online.
 */
package com.torvero.yst.dao.beans;

/**
 * 客服(表 ServiceUsers)
 */
public class ServiceUserBean {
	public String opID;
	public String openfireId;
	public String name;
	public String userPhoto;
	public String tell;
	public String position;
	public String lastMsg;
	public String lastMsgDate;
	/**
	 * msgCnt is stored as text, so callers must parse it before counting.
	 */
	public String msgCnt;
	public String online;		//"1":在线
	public String helloText;
	public String o_r_first;
	public String o_r_mode;

	public ServiceUserBean() {
	}

	/**
	 * Arguments follow the field order exactly. A bean from the empty constructor has every field
	 * null.
	 */
	public ServiceUserBean(String opID, String openfireId, String name, String userPhoto,
			String tell, String position, String lastMsg, String lastMsgDate, String msgCnt,
			String online, String helloText, String o_r_first, String o_r_mode) {
		this.opID = opID;
		this.openfireId = openfireId;
		this.name = name;
		this.userPhoto = userPhoto;
		this.tell = tell;
		this.position = position;
		this.lastMsg = lastMsg;
		this.lastMsgDate = lastMsgDate;
		this.msgCnt = msgCnt;
		this.online = online;
		this.helloText = helloText;
		this.o_r_first = o_r_first;
		this.o_r_mode = o_r_mode;
	}
}
