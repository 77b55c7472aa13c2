/*
 * Concrete refreshable view: RefreshBase's constructor calls createRefreshableView, and this one
 * returns a plain ListView that fills the pull-to-refresh layout.
 */
package com.torvero.android.yst.libs.pullView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Pull-to-refresh ListView: getRefreshableView() is the ListView.
 */
public class ListViewEx extends RefreshBase<ListView> {

	public ListViewEx(Context context) {
		super(context);
	}

	public ListViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		return new ListView(context);
	}
}
