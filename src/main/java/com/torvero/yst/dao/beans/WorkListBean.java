/*
 * Holds one work-order row. Every column is text, including vnew, so compare vnew with the string
 * "1".
 */
package com.torvero.yst.dao.beans;

/**
 * 工单(表 workList)
 */
public class WorkListBean {
	public String id;
	public String title;
	public String content;
	public String ctime;
	public String vnew;		//"1":有新回复

	public WorkListBean(String id, String title, String content, String ctime, String vnew) {
		this.id = id;
		this.title = title;
		this.content = content;
		this.ctime = ctime;
		this.vnew = vnew;
	}
}
