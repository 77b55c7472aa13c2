/*
 * Carries one help-title row, whose only column is title.
 */
package com.torvero.yst.dao.beans;

/**
 * 帮助标题(表 helpTitle)
 */
public class FaqTitleBean {
	public String title;

	public FaqTitleBean(String title) {
		this.title = title;
	}
}
