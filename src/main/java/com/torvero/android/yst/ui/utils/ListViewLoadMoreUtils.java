/*
 * Adds a paging footer to a ListView and guards it with two flags. mIsLoading blocks a second
 * request while one runs, and mIsEnd stops requests for good. The owner calls onEndCurent after
 * each page arrives to re-arm the trigger, or onEndAll once the data is exhausted.
 */
package com.torvero.android.yst.ui.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * "Load more" footer for a ListView: when a scroll stops with the last row in view, the footer
 * shows "loading" and onLoadMore() is called once, until onEndCurent() (page done) or onEndAll()
 * (no more pages; the footer is removed).
 */
public class ListViewLoadMoreUtils {

	public interface IListViewLoadMoreCallback {
		void onLoadMore();
	}

	private ListView mListView;
	private IListViewLoadMoreCallback mCallback;
	private LinearLayout mFooter;
	private TextView mFooterText;
	private boolean mIsLoading = false;
	private boolean mIsEnd = false;

	/**
	 * The scroll listener set here replaces any listener the ListView already had.
	 */
	public ListViewLoadMoreUtils(Context context, ListView listView, ListAdapter adapter,
			IListViewLoadMoreCallback callback) {
		mListView = listView;
		mCallback = callback;
		mFooter = new LinearLayout(context);
		mFooter.setGravity(Gravity.CENTER);
		mFooterText = new TextView(context);
		mFooterText.setText("正在加载...");
		mFooterText.setPadding(0, 20, 0, 20);
		// The footer row stays in the list and only its text is hidden, so it takes no height
		// until loading starts.
		mFooterText.setVisibility(View.GONE);
		mFooter.addView(mFooterText);
		// The footer is added with no data object and cannot be selected.
		mListView.addFooterView(mFooter, null, false);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The last row is at count - 2: the footer itself is the last item.
				if (scrollState == SCROLL_STATE_IDLE && !mIsLoading && !mIsEnd
						&& view.getLastVisiblePosition() >= view.getCount() - 2) {
					// The flag is set before the callback runs, so another idle event cannot fire
					// a second request. Example: with 10 rows plus the footer, getCount is 11, and
					// the request fires once position 9 is visible.
					mIsLoading = true;
					mFooterText.setVisibility(View.VISIBLE);
					mCallback.onLoadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
	}

	public void onEndCurent() {
		mIsLoading = false;
		mFooterText.setVisibility(View.GONE);
	}

	public void onEndAll() {
		// Once the footer is removed it is never added back, and mIsEnd is never cleared, so this
		// helper cannot page again.
		onEndCurent();
		mIsEnd = true;
		mListView.removeFooterView(mFooter);
	}
}
