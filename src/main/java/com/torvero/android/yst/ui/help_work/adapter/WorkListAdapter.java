/*
 * Backs a list of WorkListBean rows. Each row shows the item's title, plus a red dot when its vnew
 * flag is "1", and a tap opens ActivityWorkListChild with that item's id, title, content and ctime
 * as extras. getView reuses recycled rows through an AdaWrap holder stored in the view tag, then
 * rebinds the text and the click handling for the current position. Layout and view ids are
 * resolved by name at runtime through ResUtils, so the layout must define the names used here.
 */
package com.torvero.android.yst.ui.help_work.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvero.android.yst.ui.help_work.ActivityWorkListChild;
import com.torvero.yst.dao.beans.WorkListBean;
import com.torvero.yst.utils.ResUtils;

import java.util.List;

public class WorkListAdapter extends BaseAdapter {
    
    Context context;
    LayoutInflater mInflater;
    /**
     * Held by reference, and getCount and getItem read it directly, so after changing it the
     * caller must call notifyDataSetChanged.
     */
    List<WorkListBean> mList;

    public WorkListAdapter(Context c, List<WorkListBean> list) {
        this.context = c;
        this.mList = list;
        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mList.size();
    }

    public WorkListBean getItem(int position) {
        return mList.get(position);
    }

    public long getItemId(int position) {
        // Row ids are the positions, so they shift when items are inserted or removed.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        AdaWrap vAdaWrap;
        // Only a fresh inflation builds a holder; a recycled view already carries its AdaWrap in
        // the tag, which avoids repeated findViewById lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(ResUtils.getLayoutId(context, "yst_activity_work_list_item"), null);
            vAdaWrap = new AdaWrap();
            vAdaWrap.initView(convertView);
            convertView.setTag(vAdaWrap);
        } else {
            vAdaWrap = (AdaWrap) convertView.getTag();
        }
        // Both steps run on every call, recycled or not, because a reused row would otherwise
        // still show and act on the item it held before.
        initView(vAdaWrap, position);
        initEvent(vAdaWrap, position);
        return convertView;
    }

    private void initView(AdaWrap wrapper, int position) {
        final WorkListBean info = getItem(position);
        
        wrapper.title.setText(info.title); 
        // Both branches set visibility so that a recycled row which showed the dot for an earlier
        // item hides it again.
        if("1".equals(info.vnew)){
            wrapper.red_circle.setVisibility(View.VISIBLE);
        }else{
            wrapper.red_circle.setVisibility(View.GONE);
        }
        
    }

    private void initEvent(AdaWrap vAdaWrap, final int position) {
        final WorkListBean info = getItem(position);
        // Each bind replaces the previous listener, and info is captured here so the click uses
        // the item bound at this position.
        vAdaWrap.yst_layout_list_item.setClickable(true);
        vAdaWrap.yst_layout_list_item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                Intent intent = new Intent(context, ActivityWorkListChild.class);
                // The extras keys are pid, title, content and date; ctime travels under the key
                // "date".
                intent.putExtra("pid", info.id);
                intent.putExtra("title", info.title);
                intent.putExtra("content", info.content);
                intent.putExtra("date", info.ctime);
                
                context.startActivity(intent);
                
            }
        });
    }

 
    public class AdaWrap {

        public View yst_layout_list_item;

        public TextView title;
        public View red_circle;
        

        /**
         * Runs once per inflated row; the three fields then stay valid for every later rebinding
         * of that view.
         */
        public void initView(View convertView) {
            this.yst_layout_list_item = convertView.findViewById(getId("yst_layout_list_item"));
            this.title = (TextView)convertView.findViewById(getId("title"));
            this.red_circle = convertView.findViewById(getId("red_circle"));
        }

        /**
         * Maps a resource name to its id through ResUtils, using the adapter's context.
         */
        public int getId(String id) {
            return ResUtils.getId(context, id);
        }
    }

}
