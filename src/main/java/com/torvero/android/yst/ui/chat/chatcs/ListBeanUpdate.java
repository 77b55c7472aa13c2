/*
 * Keeps the service-user list shown by ServiceUsersAdapter in step with a freshly loaded list,
 * matching entries by opID. delOldData drops entries whose opID no longer appears, and addNewData
 * appends unknown ones and copies display fields into known ones, so existing objects stay in
 * mList. Each method notifies the adapter only when it changed something.
 */
package com.torvero.android.yst.ui.chat.chatcs;

import com.torvero.android.yst.ui.users.adapter.ServiceUsersAdapter;
import com.torvero.yst.dao.beans.ServiceUserBean;
import com.torvero.yst.utils.Lg;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：客服列表刷新
 */
public class ListBeanUpdate {
	List<ServiceUserBean> mList;
	ServiceUsersAdapter mServiceUsersAdapter;
	public ListBeanUpdate(List<ServiceUserBean> mList,ServiceUsersAdapter mServiceUsersAdapter){
		this.mList=mList;
		this.mServiceUsersAdapter=mServiceUsersAdapter;
	}
	
	public void delOldData(List<ServiceUserBean> newDataList){
		
		// 使用临时表：
		ArrayList<ServiceUserBean> delList = new ArrayList<ServiceUserBean>();
		// An empty new list removes every entry; if mList is empty as well, nothing happens.
		if(newDataList.size()==0&&mList.size()>0) {
			for (ServiceUserBean bean : mList) {
				delList.add(bean);	
			}
		}else {
			for (ServiceUserBean oldBean : mList) {
				boolean found = false;
				for (ServiceUserBean newBean : newDataList) {
					if (oldBean.opID.equals(newBean.opID)) {
						// 存在
						found = true;
						break;
					}
				}
				// 如果旧对象不在新列表内，增加到要删除列表
				if (!found) {
					Lg.error("客服删除了:"+oldBean.name);
					delList.add(oldBean);
				}
			}
		}
		//删除旧对象
		if(delList.size()>0){
			mList.removeAll(delList);
			
			mServiceUsersAdapter.notifyDataSetChanged();
		}
	}
	
	public void addNewData(List<ServiceUserBean> newDataList) {
		if(newDataList.size()>0){//新数据有内容，接下来判断旧数据有没有，没有，就添加，有，就替换
			for(ServiceUserBean newBean :newDataList) {
				//判断mList是否有相应数据
				ServiceUserBean oldBean = getBean(newBean.opID);
				// getBean returns the first entry with that opID, so of several duplicates only
				// the first is updated; opID itself is never copied.
				if(oldBean==null) {
					//添加
					mList.add(newBean);
				}else {
					//替换
					oldBean.name = newBean.name;
					oldBean.userPhoto = newBean.userPhoto;
					oldBean.tell = newBean.tell;
					oldBean.position = newBean.position;
					oldBean.openfireId = newBean.openfireId;
				}
			}
			
			mServiceUsersAdapter.notifyDataSetChanged();
		}
	}
	
	private ServiceUserBean getBean(String opID) {
		ServiceUserBean res = null;
		for(ServiceUserBean bean:mList) {
			if(opID.equals(bean.opID)) {
				res = bean;
				break;
			}
		}
		return res;
	}
}
