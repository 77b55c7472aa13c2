/*
 * Turns a list of RobotCorrelation entries into rows, each showing the original question text with
 * its key words coloured. The list is held by reference, so its owner can change it and call
 * notifyDataSetChanged. Rows are recycled, but the text view is looked up again on every bind.
 */
package com.torvero.android.yst.ui.chat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvero.yst.dao.Chat_RobotCorrelationDao.RobotCorrelation;
import com.torvero.yst.utils.ResUtils;

import java.util.List;

/**
 * The related questions offered while typing. One row per question, its key words highlighted.
 * Row taps are handled by the list's item listener in ActivityChat.
 */
public class ChatCorrelationAdapter extends BaseAdapter {

	Context context;
	LayoutInflater mInflater;
	List<RobotCorrelation> mList;

	public ChatCorrelationAdapter(List<RobotCorrelation> list, Context c) {
		this.context = c;
		this.mList = list;
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return mList.size();
	}

	public RobotCorrelation getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(ResUtils.getLayoutId(context, "yst_chat_item_correlation"), null);
		}
		TextView yst_txt_correlation = (TextView) convertView.findViewById(ResUtils.getId(context, "yst_txt_correlation"));
		RobotCorrelation info = getItem(position);
		// A null question becomes empty, so the string search and SpannableString always get text.
		String question = info.getOrignal() == null ? "" : info.getOrignal();
		SpannableString ss = new SpannableString(question);
		// Every occurrence of each key word is coloured.
		for (String word : info.getKey_word()) {
			// An empty word must be skipped: indexOf("") returns the same position again and
			// again, so the search would never end.
			if (word == null || word.length() == 0) continue;
			int start = question.indexOf(word);
			while (start >= 0) {
				// Searching resumes after each match, so matches never overlap. In "abab" the word
				// "ab" colours 0–2 and 2–4, while in "aaa" the word "aa" colours only 0–2.
				ss.setSpan(new ForegroundColorSpan(Color.rgb(0xF0, 0x6E, 0x1E)), start, start + word.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				start = question.indexOf(word, start + word.length());
			}
		}
		yst_txt_correlation.setText(ss);
		return convertView;
	}
}
