/*
 * Stand-in for the MagicIndicator tab-strip library (not served by any registry): a title of the
 * strip (a View). CommonNavigator tells it how selected it is, from 0 (not) to 1 (selected);
 * between the two while the pager scrolls.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/**
 * The library's title interface has onSelected, onDeselected, onEnter and onLeave in place of this
 * single fraction.
 */
public interface IPagerTitleView {

	void onSelectedFraction(float fraction);
}
