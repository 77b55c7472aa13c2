/*
 * Backs a list of WorkReplyBean replies, showing each reply's content and ctime in a recycled row.
 * getView inflates and tags an AdaWrap holder only for new rows, and it rebinds the text and the
 * click listener on every call. A tap on a row only asks Faq_work_replyDao to mark that reply read
 * by its pid and id. The adapter neither changes its list nor refreshes the view.
 */
package com.torvero.android.yst.ui.help_work.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvero.yst.dao.Faq_work_replyDao;
import com.torvero.yst.dao.beans.WorkReplyBean;
import com.torvero.yst.utils.ResUtils;

import java.util.List;

public class WorkListChildAdapter extends BaseAdapter {
    
    Context context;
    LayoutInflater mInflater;
    List<WorkReplyBean> mList;

    public WorkListChildAdapter(Context c, List<WorkReplyBean> list) {
        this.context = c;
        this.mList = list;
        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mList.size();
    }

    public WorkReplyBean getItem(int position) {
        return mList.get(position);
    }

    public long getItemId(int position) {
        // Positions double as ids, so ids are not stable across list changes.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        AdaWrap vAdaWrap;
        if (convertView == null) {
            convertView = mInflater.inflate(ResUtils.getLayoutId(context, "yst_activity_work_list_child_item"), null);
            vAdaWrap = new AdaWrap();
            vAdaWrap.initView(convertView);
            convertView.setTag(vAdaWrap);
        } else {
            vAdaWrap = (AdaWrap) convertView.getTag();
        }
        // Rebinding on every call keeps a recycled row from showing the previous item's text or
        // acting on its ids.
        initView(vAdaWrap, position);
        initEvent(vAdaWrap, position);
        return convertView;
    }

    private void initView(AdaWrap wrapper, int position) {
        final WorkReplyBean info = getItem(position);
        
        // Both text fields are overwritten on each bind, so no stale value survives recycling.
        wrapper.content.setText(info.content);
        wrapper.txt_date.setText(info.ctime);
        
    }

    private void initEvent(AdaWrap vAdaWrap, final int position) {
        final WorkReplyBean info = getItem(position);
        vAdaWrap.yst_layout_list_item.setClickable(true);
        vAdaWrap.yst_layout_list_item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // info was captured at bind time, so the pid and id belong to the reply this row
                // was showing when tapped.
                Faq_work_replyDao.getInstance(context).setRead(info.pid, info.id);
            }
        });
    }

 
    public class AdaWrap {

        public View yst_layout_list_item;

        public TextView content;
        public TextView txt_date;
        

        /**
         * Runs once per inflated row; each lookup uses a resource name resolved through getId.
         */
        public void initView(View convertView) {
            this.yst_layout_list_item = convertView.findViewById(getId("yst_layout_list_item"));
            this.content = (TextView)convertView.findViewById(getId("content"));
            this.txt_date = (TextView)convertView.findViewById(getId("txt_date"));
        }

        public int getId(String id) {
            return ResUtils.getId(context, id);
        }
    }

}
