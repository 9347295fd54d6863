/*
 * Stand-in for the MagicIndicator tab-strip library (not served by any registry): the mark (a
 * View laid over the titles) that shows the current page. CommonNavigator tells it the title
 * views and where the pager is: page position plus positionOffset (0..1) toward the next page.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.view.View;

import java.util.List;

/**
 * The library's indicator interface takes the pager's events one by one and learns where the
 * titles are through onPositionDataProvide, not from title views as here.
 */
public interface IPagerIndicator {

	void onPageScrolled(List<View> titleViews, int position, float positionOffset);
}
