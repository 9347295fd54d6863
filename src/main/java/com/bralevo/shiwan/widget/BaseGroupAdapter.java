/*
 * Flattens grouped data into rows for a plain ListView. Subclasses supply the counts, the children
 * and two view builders. getGroupPosition and getChildPosition map a flat row back to its (group,
 * child) pair, and getView, getItem, getItemId, getItemViewType and isEnabled all rely on them.
 * Every lookup walks the groups from the start, so it costs time linear in the group count, and
 * the subclass counts must not change between calls for the same row. PinnedHeaderListView uses
 * the package-private lookups to choose the header it pins.
 */
package com.bralevo.shiwan.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * A list adapter over groups of children. The rows are flat: each group's header row, then that
 * group's child rows. Header rows and child rows are two view types, so a convertView always
 * comes from a row of the same kind.
 */
public abstract class BaseGroupAdapter extends BaseAdapter {

	/**
	 * These are the values getItemViewType returns, and they must stay within 0 to
	 * getViewTypeCount() - 1.
	 */
	private static final int TYPE_GROUP = 0;

	private static final int TYPE_CHILD = 1;

	public abstract int getGroupCount();

	public abstract int getChildrenCount(int groupPosition);

	public abstract Object getChild(int groupPosition, int childPosition);

	public abstract long getChildId(int groupPosition, int childPosition);

	public abstract View getGroupView(int groupPosition, View convertView, ViewGroup parent);

	public abstract View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent);

	@Override
	public int getCount() {
		int count = 0;
		for (int group = 0; group < getGroupCount(); group++) {
			// Each group adds its header row plus its children. Groups with 2 and 0 children give
			// 3 + 1 = 4 rows.
			count += 1 + getChildrenCount(group);
		}
		return count;
	}

	/**
	 * The group that the row at position belongs to (its header or one of its children).
	 */
	int getGroupPosition(int position) {
		int start = 0;
		for (int group = 0; group < getGroupCount(); group++) {
			start += 1 + getChildrenCount(group);
			// start becomes the first row after this group. With child counts 2 and 0, position 3
			// fails for group 0 (start 3) and matches group 1 (start 4).
			if (position < start) {
				return group;
			}
		}
		// Returned for a position past the last row.
		return -1;
	}

	/**
	 * The child index of the row at position within its group, or -1 for a group header row.
	 */
	int getChildPosition(int position) {
		int start = 0;
		for (int group = 0; group < getGroupCount(); group++) {
			int end = start + 1 + getChildrenCount(group);
			if (position < end) {
				// With child counts 2 and 0: position 0 gives -1 (group 0's header), 2 gives 1,
				// and 3 gives 3 - 3 - 1 = -1 (group 1's header).
				return position - start - 1;
			}
			start = end;
		}
		// A position past the end also gives -1, so callers treat it like a header row.
		return -1;
	}

	/**
	 * The child for a child row; a group header row has no item (null).
	 */
	@Override
	public Object getItem(int position) {
		int child = getChildPosition(position);
		return child < 0 ? null : getChild(getGroupPosition(position), child);
	}

	@Override
	public long getItemId(int position) {
		int child = getChildPosition(position);
		// Header rows have no id and report INVALID_ROW_ID.
		return child < 0 ? AdapterView.INVALID_ROW_ID : getChildId(getGroupPosition(position), child);
	}

	@Override
	public int getViewTypeCount() {
		// This must match the two TYPE constants. ListView keeps a recycle pool per type, which
		// keeps getGroupView from receiving a child's view.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getChildPosition(position) < 0 ? TYPE_GROUP : TYPE_CHILD;
	}

	/**
	 * Only child rows can be clicked; group headers cannot.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes ListView ask isEnabled for each row.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows (-1) are disabled, so they take no clicks or selection.
		return getChildPosition(position) >= 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int group = getGroupPosition(position);
		int child = getChildPosition(position);
		if (child < 0) {
			return getGroupView(group, convertView, parent);
		}
		return getChildView(group, child, convertView, parent);
	}
}
