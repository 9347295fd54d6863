/*
 * A ListView that registers itself as its own scroll listener and calls onLoadMore on every
 * onScroll while one of its footer rows is in the visible range. onScroll repeats while the list
 * moves and after layout, so one arrival at the end can trigger many calls, and the listener must
 * guard against duplicate loads itself. Calling setOnScrollListener from outside would replace
 * this view as the listener and stop these calls.
 */
package com.bralevo.shiwan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that calls its OnFootViewShowListener whenever the footer view is in view, that is,
 * the list has reached its end.
 */
public class FooterListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnFootViewShowListener {
		void onLoadMore();
	}

	private OnFootViewShowListener footViewShowListener;

	public FooterListView(Context context) {
		super(context);
		setOnScrollListener(this);
	}

	public FooterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public void setShowFootViewListener(OnFootViewShowListener listener) {
		footViewShowListener = listener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only what is in view matters (onScroll), not how the list got there.
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (footViewShowListener != null && getFooterViewsCount() > 0 && visibleItemCount > 0
				&& firstVisibleItem + visibleItemCount > totalItemCount - getFooterViewsCount()) {
			footViewShowListener.onLoadMore();
		}
	}
}
