/*
 * Carries one help-detail row as four public string fields, all set by the single constructor.
 */
package com.torvero.yst.dao.beans;

/**
 * 帮助明细(表 helpDtl)
 */
public class FaqDtlBean {
	public String id;
	public String title;
	public String content;
	public String classid;

	public FaqDtlBean(String id, String title, String content, String classid) {
		this.id = id;
		this.title = title;
		this.content = content;
		this.classid = classid;
	}
}
