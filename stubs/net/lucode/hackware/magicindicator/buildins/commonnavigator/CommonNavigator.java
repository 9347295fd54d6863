/*
 * Stand-in for the MagicIndicator tab-strip library (not served by any registry): lays the
 * adapter's titles out in one horizontal row (sharing the width in adjust mode, else scrolling
 * sideways) with the adapter's indicator over them, and follows the pager: a page selected takes
 * the selected colour at once; while the user drags, the two titles blend; the indicator slides
 * with the pager's scroll and rests under the selected title.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

public class CommonNavigator extends FrameLayout {

	private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
	private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

	private final List<View> titleViews = new ArrayList<>();
	private CommonNavigatorAdapter adapter;
	private IPagerIndicator indicator;
	private boolean adjustMode;
	private int selectedIndex;
	private int scrollState = ViewPager.SCROLL_STATE_IDLE;

	public CommonNavigator(Context context) {
		super(context);
	}

	public void setAdjustMode(boolean adjustMode) {
		this.adjustMode = adjustMode;
		build();
	}

	public void setAdapter(CommonNavigatorAdapter adapter) {
		this.adapter = adapter;
		build();
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (scrollState == ViewPager.SCROLL_STATE_DRAGGING) {
			showTitles(position, positionOffset);
		}
		showIndicator(position, positionOffset);
	}

	public void onPageSelected(int position) {
		selectedIndex = position;
		showTitles(position, 0);
		if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
			showIndicator(position, 0);
		}
	}

	public void onPageScrollStateChanged(int state) {
		scrollState = state;
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			showTitles(selectedIndex, 0);
			showIndicator(selectedIndex, 0);
		}
	}

	private void build() {
		removeAllViews();
		titleViews.clear();
		indicator = null;
		if (adapter == null) {
			return;
		}
		Context context = getContext();
		LinearLayout titles = new LinearLayout(context);
		titles.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < adapter.getCount(); i++) {
			View title = (View) adapter.getTitleView(context, i);
			titles.addView(title, adjustMode ? new LinearLayout.LayoutParams(0, MATCH, 1)
					: new LinearLayout.LayoutParams(WRAP, MATCH));
			titleViews.add(title);
		}
		FrameLayout content = new FrameLayout(context);
		content.addView(titles, new LayoutParams(adjustMode ? MATCH : WRAP, MATCH));
		indicator = adapter.getIndicator(context);
		if (indicator != null) {
			content.addView((View) indicator, new LayoutParams(MATCH, MATCH));
		}
		if (adjustMode) {
			addView(content, new LayoutParams(MATCH, MATCH));
		} else {
			// This scroller is never scrolled to follow the pager, so a selected title beyond the
			// visible width stays hidden; the library's navigator scrolls the strip to bring it
			// into view.
			HorizontalScrollView scroller = new HorizontalScrollView(context);
			scroller.setHorizontalScrollBarEnabled(false);
			scroller.addView(content, new LayoutParams(WRAP, MATCH));
			addView(scroller, new LayoutParams(MATCH, MATCH));
		}
		showTitles(selectedIndex, 0);
		showIndicator(selectedIndex, 0);
	}

	private void showTitles(int position, float positionOffset) {
		for (int i = 0; i < titleViews.size(); i++) {
			float fraction = i == position ? 1 - positionOffset : i == position + 1 ? positionOffset : 0;
			((IPagerTitleView) titleViews.get(i)).onSelectedFraction(fraction);
		}
	}

	private void showIndicator(int position, float positionOffset) {
		if (indicator != null) {
			indicator.onPageScrolled(titleViews, position, positionOffset);
		}
	}
}
