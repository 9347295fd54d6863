/*
 * A ListView with a built-in footer that loads more rows on demand. onScroll records whether the
 * last row is in view, and onScrollStateChanged starts a load when scrolling comes to rest there.
 * The loading flag then blocks further loads until the owner calls onLoadComplete. If
 * onLoadComplete is never called, for example after a failed load, no later load can start.
 */
package com.bralevo.shiwan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A ListView with its own "加载中..." footer. When the user's scroll stops at the end of the list,
 * the footer shows and the OnLoadMoreListener is called once; onLoadComplete() hides the footer
 * and lets the next scroll to the end load again.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private OnLoadMoreListener onLoadMoreListener;

	private View loadingView;

	/**
	 * True from the listener call until onLoadComplete.
	 */
	private boolean loading;

	/**
	 * Updated on every onScroll and read when the scroll state becomes idle.
	 */
	private boolean atEnd;

	public LoadMoreListView(Context context) {
		super(context);
		init(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LinearLayout content = new LinearLayout(context);
		content.setGravity(Gravity.CENTER);
		// 12 dp converted to pixels: at density 2.0 this is 24 px.
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		content.setPadding(padding, padding, padding, padding);
		content.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
		TextView text = new TextView(context);
		text.setText("加载中...");
		text.setPadding(padding, 0, 0, 0);
		content.addView(text);
		content.setVisibility(View.GONE);
		loadingView = content;

		// The footer row wraps the content, so it takes no height while the content is hidden.
		LinearLayout footer = new LinearLayout(context);
		footer.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// The footer is added in the constructor, before any adapter can be set, which older
		// ListView versions require. The false argument makes the row unselectable.
		addFooterView(footer, null, false);
		// This view is its own scroll listener. Another setOnScrollListener call would replace it
		// and stop the loading.
		setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		onLoadMoreListener = listener;
	}

	public void onLoadComplete() {
		loading = false;
		loadingView.setVisibility(View.GONE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A load starts only when a scroll or fling comes to rest with the end in view. The
		// loading flag keeps repeated idle states from starting a second load.
		if (scrollState == SCROLL_STATE_IDLE && atEnd && !loading && onLoadMoreListener != null) {
			loading = true;
			loadingView.setVisibility(View.VISIBLE);
			onLoadMoreListener.onLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The footer counts in totalItemCount, so >= means the footer row is in view. With 10 rows
		// plus the footer (total 11), a first row of 5 with 6 visible gives 11 >= 11.
		atEnd = visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
	}
}
