/*
 * Holds exactly one child: the constructor asks the subclass for it, adds it filling the layout,
 * and keeps it for getRefreshableView. A pull gesture goes from SwipeRefreshLayout through an
 * adapter to this class's own listener type, and onRefreshComplete stops the spinner afterwards.
 */
package com.torvero.android.yst.libs.pullView;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pull-down-to-refresh wrapper around one scrollable view (the refreshable view), built on the
 * support library's SwipeRefreshLayout.
 */
public abstract class RefreshBase<T extends View> extends SwipeRefreshLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private T mRefreshableView;

	public RefreshBase(Context context) {
		this(context, null);
	}

	public RefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This is called from the superclass constructor, so a subclass's own fields are not yet
		// initialised when it runs. An implementation may rely only on its argument.
		mRefreshableView = createRefreshableView(context);
		addView(mRefreshableView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context);

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(final OnRefreshListener listener) {
		// Adapts the support library's listener interface to this class's own. A later call
		// replaces the earlier listener.
		super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				listener.onRefresh();
			}
		});
	}

	/**
	 * Hides the spinner; harmless when no refresh is running.
	 */
	public void onRefreshComplete() {
		setRefreshing(false);
	}
}
