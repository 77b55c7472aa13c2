/*
 * Shows a paged list of work items and keeps it in step with network loads. `initListView` first
 * fills the adapter with what `listDao.getData` returns for page 1, then starts a load. `loadData`
 * posts a request for the offset derived from `pageNo`. On success it re-reads that page from the
 * DAO, replaces or appends to the adapter's list, and ends load-more when a page comes back short.
 * Pull-to-refresh resets to page 1 and load-more advances `pageNo`. While a request is
 * outstanding, `isBusying` makes either gesture just stop its indicators.
 */
package com.torvero.android.yst.ui.help_work;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.torvero.android.yst.libs.pullView.ListViewEx;
import com.torvero.android.yst.libs.pullView.RefreshBase;
import com.torvero.android.yst.ui.base.BaseActivity;
import com.torvero.android.yst.ui.help_work.adapter.WorkListAdapter;
import com.torvero.android.yst.ui.utils.ListViewLoadMoreUtils;
import com.torvero.yst.dao.Faq_work_YNCntDao;
import com.torvero.yst.dao.Faq_work_listDao;
import com.torvero.yst.dao.Yst_BaseDao;
import com.torvero.yst.dao.beans.WorkListBean;
import com.torvero.yst.utils.NetUtils;
import com.torvero.yst.utils.ResUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityWorkList extends BaseActivity {
	ListViewEx mListView;
	private Faq_work_listDao listDao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResUtils.getLayoutId(getApplicationContext(),
				"yst_activity_work_list"));
		// `listDao` must be set before `initListView`, because both it and `initLoadMore` read
		// from the DAO.
		listDao = Faq_work_listDao.getInstance(this);
		initViews();
		initListView();
	}

	@Override
	protected void initViews() {
		super.initViews();
		TextView yst_top_info = (TextView) findViewById(getId("yst_top_info"));
		if (yst_top_info != null) {
			yst_top_info.setText(ResUtils.getStringId(getApplicationContext(),
					"yst_onlineuser"));
		}
	}

	WorkListAdapter mWorkListAdapter;
	List<WorkListBean> mList = new ArrayList<WorkListBean>();

	private void initListView() {
		mListView = (ListViewEx) findViewById(getId("yst_listView"));
		// Shows page 1 as the DAO holds it before any reply arrives. The adapter is built on this
		// same list object, which `loadData` later clears and fills in place.
		mList = listDao.getData(pageNo, pageSize);
		mWorkListAdapter = new WorkListAdapter(this, mList);

		// Needs `mListView` and `mWorkListAdapter` assigned above, since the load-more helper is
		// built on both.
		initLoadMore();

		mListView.getRefreshableView().setAdapter(mWorkListAdapter);
		mListView
				.setOnRefreshListener(new RefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// A pull during a running request only ends the indicators, so two loads
						// never overlap.
						if (isBusying) {
							if (loadMore != null) {
								loadMore.onEndCurent();
							}
							if (mListView != null) {
								mListView.onRefreshComplete();
							}
						} else {
							if (loadMore != null) {
								loadMore.onEndAll();
							}
							// Rebuilt after `onEndAll`, because the DAO count may have changed
							// since the last setup.
							initLoadMore();
							pageNo = 1;
							loadData();
						}
					}
				});

		// The dialog only appears when there is nothing to show yet; the load callback hides it.
		if (mList == null || mList.size() == 0) {
			showDailogLoading(this, "");
		}
		loadData();
	}

	ListViewLoadMoreUtils loadMore;

	private void initLoadMore() {
		final Context context = this;
		final int saveCnt = listDao.getCnt();
		// Load-more is created only for a count of 0 or at least one full page. For example, 20
		// saved rows with `pageSize` 35 fit on one page, so `loadMore` is left as it was (null on
		// the first call).
		if (saveCnt >= pageSize || saveCnt == 0) {
			loadMore = new ListViewLoadMoreUtils(this,
					mListView.getRefreshableView(), mWorkListAdapter,
					new ListViewLoadMoreUtils.IListViewLoadMoreCallback() {

						@Override
						public void onLoadMore() {

							if (isBusying) {
								if (loadMore != null) {
									loadMore.onEndCurent();
								}
								if (mListView != null) {
									mListView.onRefreshComplete();
								}
							} else if (!NetUtils.getInstance(context)
									.isNetworkConnected()) {
								showMsg(context.getString(ResUtils
										.getStringId(getApplicationContext(),
												"yst_netclose")));
								if (loadMore != null) {
									loadMore.onEndCurent();
								}
								if (mListView != null) {
									mListView.onRefreshComplete();
								}
							} else {
								// pageNo is raised before loading because loadData derives the
								// offset from it; a failed load lowers it again.
								pageNo++;
								debug("加载更多..." + pageNo);
								loadData();
							}
						}
					});
		}
	}

	private int pageNo = 1;
	public static int pageSize = 35;
	private boolean isBusying = false;

	private void loadData() {
		isBusying = true;
		// Offset of the first row, e.g. page 3 with `pageSize` 35 gives (3-1)*35 = 70.
		int start = (pageNo - 1) * pageSize;
		listDao.postData(start, pageSize, 0L,
				new Yst_BaseDao.IDaoCallback() {

					@Override
					public void exec(boolean ok, Object obj) {
						// Busy flag, dialog and both indicators are cleared before checking `ok`,
						// so a failed load releases them too.
						isBusying = false;
						hideDailogLoading();
						if (loadMore != null) {
							loadMore.onEndCurent();
						}
						if (mListView != null) {
							mListView.onRefreshComplete();
						}
						if (ok) {
							List<WorkListBean> listResult = listDao
									.getData(pageNo, pageSize);
							// Page 1 means a fresh start or refresh, so old rows are dropped;
							// later pages are appended.
							if (pageNo == 1) {
								mList.clear();
							}
							mList.addAll(listResult);
							// A short page means the end of the data, e.g. 12 rows when 35 were
							// asked for stops further load-more.
							if (listResult.size() < pageSize) {
								if (loadMore != null) {
									loadMore.onEndAll();
								}
							}
							mWorkListAdapter.notifyDataSetChanged();
							refreshCnt();
						} else if (pageNo > 1) {
							// The page was not loaded, so the next load-more asks for it again.
							pageNo--;
						}
					}
				});
	
	}

	/**
	 * Posts to the count DAO with no callback, so nothing here waits for or reads its result.
	 */
	protected void refreshCnt() {
		Faq_work_YNCntDao.getInstance(this).postData(null);
	}

}
