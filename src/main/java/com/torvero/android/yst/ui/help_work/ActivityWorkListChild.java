/*
 * Shows one work item, taken from the intent extras "pid", "title", "content" and "date", with its
 * replies, and lets the user rate it with one to five stars. Rating state is kept through
 * `XmlUtils` under keys made from the class simple name plus the item id. The bare key holds a
 * status, where "0" means not yet rated, and the "_star" key holds the chosen star count. Tapping
 * a star repaints the stars, stores the count at once and shows the save button. Save posts the id
 * and count, sets status "1" (which disables the stars) and closes the screen.
 */
package com.torvero.android.yst.ui.help_work;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvero.android.yst.libs.pullView.ListViewEx;
import com.torvero.android.yst.ui.base.BaseActivity;
import com.torvero.android.yst.ui.help_work.adapter.WorkListChildAdapter;
import com.torvero.yst.dao.Faq_CountYesNoDao;
import com.torvero.yst.dao.Faq_work_replyDao;
import com.torvero.yst.dao.Faq_work_stat_postDao;
import com.torvero.yst.dao.Yst_BaseDao;
import com.torvero.yst.dao.beans.WorkReplyBean;
import com.torvero.yst.utils.ResUtils;
import com.torvero.yst.utils.XmlUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityWorkListChild extends BaseActivity {
	ListViewEx mListView;
	private Faq_work_replyDao replyDao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResUtils.getLayoutId(getApplicationContext(),
				"yst_activity_work_list_child"));
		replyDao = Faq_work_replyDao.getInstance(this);
		// `mID` has to be read before `initViews`, because the preference keys and `setRead`
		// depend on it. A missing extra gives null, and the keys then end in the text "null".
		mID = getIntent().getStringExtra("pid");
		Faq_work_replyDao.getInstance(this).setRead(mID);
		initViews();
		initListView();
	}

	private String mID;
	@Override
	protected void initViews() {
		super.initViews();
		TextView yst_top_info = (TextView) findViewById(getId("yst_top_info"));
		if (yst_top_info != null) {
			yst_top_info.setVisibility(View.INVISIBLE);
		}
		
		TextView txt_title = (TextView) findViewById(getId("txt_title"));
		TextView txt_content = (TextView) findViewById(getId("txt_content"));
		TextView txt_date = (TextView) findViewById(getId("txt_date"));
		
		txt_title.setText(getIntent().getStringExtra("title"));
		txt_content.setText(getIntent().getStringExtra("content"));
		txt_date.setText(getIntent().getStringExtra("date"));
		layout_work_list_footer = findViewById(getId("layout_work_list_footer"));
		iv_star_1 = (ImageView) findViewById(getId("iv_star_1"));
		iv_star_2 = (ImageView) findViewById(getId("iv_star_2"));
		iv_star_3 = (ImageView) findViewById(getId("iv_star_3"));
		iv_star_4 = (ImageView) findViewById(getId("iv_star_4"));
		iv_star_5 = (ImageView) findViewById(getId("iv_star_5"));
		btn_save = findViewById(getId("btn_save"));
		
		// Default "0" makes an item with no stored status count as unrated.
		String status = XmlUtils.getFromXml(this, this.getClass().getSimpleName()+mID, "0");
		setStatus(status);
		// A stored star count is only restored once a status other than "0" has been saved.
		if(!"0".equals(status)){
			String star = XmlUtils.getFromXml(this, this.getClass().getSimpleName()+mID+"_star", "0");
			setStarStatus(star);
		}
		
		// This must come after `setStarStatus`, which shows the button for any non-"0" star. So
		// when a saved rating is restored, the button still starts hidden.
		btn_save.setVisibility(View.GONE);
		
	}

	private View layout_work_list_footer;
	private ImageView iv_star_1;
	private ImageView iv_star_2;
	private ImageView iv_star_3;
	private ImageView iv_star_4;
	private ImageView iv_star_5;
	private View btn_save;
	
	/**
	 * An empty or "0" status attaches this activity as click listener for the stars and save
	 * button. Any other status only disables the stars; listeners already set are left in place.
	 */
	private void setStatus(String status) {
		if ("0".equals(status) || isEmpty(status)) {
			iv_star_1.setOnClickListener(this);
			iv_star_2.setOnClickListener(this);
			iv_star_3.setOnClickListener(this);
			iv_star_4.setOnClickListener(this);
			iv_star_5.setOnClickListener(this);
			btn_save.setOnClickListener(this);
		} else {
			iv_star_1.setEnabled(false);
			iv_star_2.setEnabled(false);
			iv_star_3.setEnabled(false);
			iv_star_4.setEnabled(false);
			iv_star_5.setEnabled(false);
		}
	}
	
	/**
	 * Every star is reset to gray, then the first N turn yellow. For example, "3" colours stars 1
	 * to 3 and leaves 4 and 5 gray. A value outside "1" to "5" leaves all five gray.
	 */
	private void setStarStatus(String star) {
		iv_star_1.setImageResource(ResUtils.getDrawableId(this, "yst_star_gray"));
		iv_star_2.setImageResource(ResUtils.getDrawableId(this, "yst_star_gray"));
		iv_star_3.setImageResource(ResUtils.getDrawableId(this, "yst_star_gray"));
		iv_star_4.setImageResource(ResUtils.getDrawableId(this, "yst_star_gray"));
		iv_star_5.setImageResource(ResUtils.getDrawableId(this, "yst_star_gray"));
		if("1".equals(star)){
			iv_star_1.setImageResource(ResUtils.getDrawableId(this, "yst_star_yellow"));
		}else if("2".equals(star)){
			iv_star_1.setImageResource(ResUtils.getDrawableId(this, "yst_star_yellow"));
			iv_star_2.setImageResource(ResUtils.getDrawableId(this, "yst_star_yellow"));
		}else if("3".equals(star)){
			iv_star_1.setImageResource(ResUtils.getDrawableId(this, "yst_star_yellow"));
			iv_star_2.setImageResource(ResUtils.getDrawableId(this, "yst_star_yellow"));
			iv_star_3.setImageResource(ResUtils.getDrawableId(this, "yst_star_yellow"));
		}else if("4".equals(star)){
			iv_star_1.setImageResource(ResUtils.getDrawableId(this, "yst_star_yellow"));
			iv_star_2.setImageResource(ResUtils.getDrawableId(this, "yst_star_yellow"));
			iv_star_3.setImageResource(ResUtils.getDrawableId(this, "yst_star_yellow"));
			iv_star_4.setImageResource(ResUtils.getDrawableId(this, "yst_star_yellow"));
		}else if("5".equals(star)){
			iv_star_1.setImageResource(ResUtils.getDrawableId(this, "yst_star_yellow"));
			iv_star_2.setImageResource(ResUtils.getDrawableId(this, "yst_star_yellow"));
			iv_star_3.setImageResource(ResUtils.getDrawableId(this, "yst_star_yellow"));
			iv_star_4.setImageResource(ResUtils.getDrawableId(this, "yst_star_yellow"));
			iv_star_5.setImageResource(ResUtils.getDrawableId(this, "yst_star_yellow"));
		}
		// A real choice is kept in `mStar` for the save post and written to preferences at once,
		// before save is pressed.
		if(!"0".equals(star)){
			mStar = star;
			btn_save.setVisibility(View.VISIBLE);
			XmlUtils.saveToXml(this, this.getClass().getSimpleName()+mID+"_star", star);
		}
		
	}

	WorkListChildAdapter mWorkListChildAdapter;
	List<WorkReplyBean> mList = new ArrayList<WorkReplyBean>();

	private void initListView() {
		mListView = (ListViewEx) findViewById(getId("yst_listView"));
		// Replies are read once for this id; nothing here reloads them.
		mList = replyDao.getData(mID);
		mWorkListChildAdapter = new WorkListChildAdapter(this, mList);
		mListView.getRefreshableView().setAdapter(mWorkListChildAdapter);
	}
	
	private String mStar; 
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Clicks are matched against ids looked up by resource name through `getId`, rather than
		// compile-time constants.
		if(v.getId() == getId("btn_save")){
			// Posts with a null callback, then saves the status and finishes without waiting for
			// the result. `mStar` is set by then, because the button only becomes visible after a
			// star is chosen.
			Faq_work_stat_postDao.getInstance(this).postData(mID, mStar, null);
			saveStatus("1");
			finish();
		}else if (v.getId() == getId("iv_star_1")) {
			setStarStatus("1");
		}else if (v.getId() == getId("iv_star_2")) {
			setStarStatus("2");
		}else if (v.getId() == getId("iv_star_3")) {
			setStarStatus("3");
		}else if (v.getId() == getId("iv_star_4")) {
			setStarStatus("4");
		}else if (v.getId() == getId("iv_star_5")) {
			setStarStatus("5");
		}
	}

	/**
	 * Picks the yes or no table on a new count DAO and stores status "1" for yes or "2" for no.
	 * Both values are non-"0", so either one disables the stars before the load starts with an
	 * empty callback.
	 */
	private void setUserResult(boolean yes) {
		debug("yes=" + yes);
		Faq_CountYesNoDao dao = new Faq_CountYesNoDao(this);
		if (yes) {
			dao.tableType = Faq_CountYesNoDao.CONST_YES;
		} else {
			dao.tableType = Faq_CountYesNoDao.CONST_NO;
		}
		dao.qid = mID;
		if(yes){
			saveStatus("1");
		}else{
			saveStatus("2");
		}
		dao.loadData(new Yst_BaseDao.IDaoCallback() {
			@Override
			public void exec(boolean ok, Object obj) {

			}
		});
	}

	/**
	 * Persists the status first, then applies it to the views; any value but empty or "0" disables
	 * the stars.
	 */
	protected void saveStatus(String status) {
		XmlUtils.saveToXml(this, this.getClass().getSimpleName()+mID, status);
		setStatus( status);
	}

}
