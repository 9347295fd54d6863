/*
 * Pins the header of the group that owns the top row over a grouped list. On every onScroll it
 * asks the adapter for that group's header view, measures and lays it out by hand, and computes a
 * negative offset once the next group's header comes within the header's height. dispatchDraw then
 * paints the view over the list. The pinned view is never added as a child, so it is only drawn
 * and receives no touches. The footer listener works like FooterListView's and can fire on every
 * scroll callback while a footer is in view.
 */
package com.bralevo.shiwan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView over a BaseGroupAdapter that keeps the header of the group at the top pinned there;
 * the next group's header pushes it up. The FootViewListener is called whenever the footer
 * view is in view, that is, the list has reached its end.
 */
public class PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {

	public interface FootViewListener {
		void loadMore();
	}

	/**
	 * Kept separately because the ListView wraps its adapter once header or footer views exist.
	 * This field is set only by setAdapter(BaseGroupAdapter).
	 */
	private BaseGroupAdapter groupAdapter;

	private FootViewListener footViewListener;

	/**
	 * One view is reused as convertView for every pinned header. It is cleared when the adapter
	 * changes because the old adapter's view may not suit the new one.
	 */
	private View headerView;

	private boolean headerShown;

	/**
	 * Zero, or negative while the next group's header pushes the pinned one up.
	 */
	private int headerOffset;

	public PinnedHeaderListView(Context context) {
		super(context);
		setOnScrollListener(this);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	/**
	 * This overloads setAdapter rather than overriding it, so it runs only when the argument's
	 * static type is BaseGroupAdapter.
	 */
	public void setAdapter(BaseGroupAdapter adapter) {
		groupAdapter = adapter;
		headerView = null;
		super.setAdapter(adapter);
	}

	public void setShowFootViewListener(FootViewListener listener) {
		footViewListener = listener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only what is in view matters (onScroll), not how the list got there.
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		updateHeader(firstVisibleItem);
		if (footViewListener != null && getFooterViewsCount() > 0 && visibleItemCount > 0
				&& firstVisibleItem + visibleItemCount > totalItemCount - getFooterViewsCount()) {
			footViewListener.loadMore();
		}
	}

	private void updateHeader(int firstVisibleItem) {
		// Adapter positions exclude the list's own header views, so their count is subtracted from
		// the list position.
		int position = firstVisibleItem - getHeaderViewsCount();
		// Nothing is pinned without an adapter or visible rows, or while the top row is a list
		// header or footer view outside the adapter's range.
		headerShown = groupAdapter != null && getChildCount() > 0 && position >= 0
				&& position < groupAdapter.getCount();
		if (!headerShown) {
			invalidate();
			return;
		}
		// getGroupView receives the previous header as convertView, so it can rebind the same view
		// instead of inflating a new one.
		headerView = groupAdapter.getGroupView(groupAdapter.getGroupPosition(position), headerView, this);
		measureHeader();
		headerOffset = 0;
		View second = getChildAt(1);
		// The header is pushed only when the row below the top row is the next group's header row.
		if (second != null && position + 1 < groupAdapter.getCount() && groupAdapter.getChildPosition(position + 1) < 0) {
			int top = second.getTop() - getPaddingTop();
			if (top < headerView.getMeasuredHeight()) {
				// Example: a 40 px header with the next header's top at 25 px gives an offset of
				// -15, so the pinned header's bottom meets the incoming one.
				headerOffset = top - headerView.getMeasuredHeight();
			}
		}
		invalidate();
	}

	private void measureHeader() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		ViewGroup.LayoutParams params = headerView.getLayoutParams();
		// A positive layout-param height is used exactly. Otherwise the height is unconstrained,
		// so the view takes its natural height.
		int heightSpec = params != null && params.height > 0
				? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		headerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		// The header is laid out at the origin, and dispatchDraw moves the canvas to place it.
		headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The header is drawn after the children so it covers the top row.
		super.dispatchDraw(canvas);
		if (headerShown && headerView != null) {
			canvas.save();
			canvas.translate(getPaddingLeft(), getPaddingTop() + headerOffset);
			headerView.draw(canvas);
			canvas.restore();
		}
	}
}
