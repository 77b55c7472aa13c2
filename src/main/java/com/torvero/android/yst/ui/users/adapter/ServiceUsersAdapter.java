/*
 * Adapts a list of ServiceUserBean to plain text rows. It keeps a reference to the list, not a
 * copy, so changes made elsewhere appear after notifyDataSetChanged.
 */
package com.torvero.android.yst.ui.users.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvero.yst.dao.beans.ServiceUserBean;

import java.util.List;

/**
 * 客服列表：one row a service user (its name), over the list ListBeanUpdate keeps up to date.
 */
public class ServiceUsersAdapter extends BaseAdapter {
	private Context mContext;
	private List<ServiceUserBean> mList;

	public ServiceUsersAdapter(Context context, List<ServiceUserBean> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids do not stay with an item when the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only if it is a TextView; otherwise a new, unstyled TextView
		// is made.
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
		view.setText(mList.get(position).name);
		return view;
	}
}
