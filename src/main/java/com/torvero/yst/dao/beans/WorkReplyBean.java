/*
 * Holds one work-order reply row as five text fields, all set by the constructor.
 */
package com.torvero.yst.dao.beans;

/**
 * 工单回复(表 workReply)
 */
public class WorkReplyBean {
	public String pid;
	public String id;
	public String content;
	public String ctime;
	public String hasRead;

	/**
	 * pid comes before id here, unlike the field order of WorkListBean.
	 */
	public WorkReplyBean(String pid, String id, String content, String ctime, String hasRead) {
		this.pid = pid;
		this.id = id;
		this.content = content;
		this.ctime = ctime;
		this.hasRead = hasRead;
	}
}
