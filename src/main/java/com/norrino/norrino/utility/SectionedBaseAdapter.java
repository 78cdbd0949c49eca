/*
 * Flattens sections into one list for a ListView: each section takes a header row followed by
 * getCountForSection(section) item rows. Subclasses supply the per-section data and views. The
 * position-based BaseAdapter methods map a flat position to a section and an index within it by
 * walking the sections, with index -1 meaning the header, and then call the section-based methods.
 */
package com.norrino.norrino.utility;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * An adapter of sections, each a header row followed by its items, for
 * PinnedHeaderListView.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {
	private static final int HEADER_VIEW_TYPE = 0;
	private static final int ITEM_VIEW_TYPE = 1;

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	@Override
	public int getCount() {
		int count = 0;
		for (int section = 0; section < getSectionCount(); section++) {
			// The +1 is each section's header row; sections of 2 and 3 items give 7 rows.
			count += getCountForSection(section) + 1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		if (isSectionHeader(position))
			return null;
		return getItem(getSectionForPosition(position), getPositionInSection(position));
	}

	@Override
	public long getItemId(int position) {
		if (isSectionHeader(position))
			return 0;
		return getItemId(getSectionForPosition(position), getPositionInSection(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int section = getSectionForPosition(position);
		if (isSectionHeader(position))
			return getSectionHeaderView(section, convertView, parent);
		return getItemView(section, getPositionInSection(position), convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		// Two view types let the ListView recycle header views and item views separately.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isSectionHeader(position) ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
	}

	public boolean isSectionHeader(int position) {
		return getPositionInSection(position) == -1;
	}

	public int getSectionForPosition(int position) {
		int section = 0;
		// Within section s, local positions run from 0 to count(s), with 0 as its header, and
		// subtracting count + 1 skips a whole section. With counts 2 and 3, position 4 is greater
		// than 2, becomes 1 and lands in section 1.
		while (position > getCountForSection(section)) {
			position -= getCountForSection(section) + 1;
			section++;
		}
		return section;
	}

	/**
	 * The position of a list row in its section; -1 for the section's header.
	 */
	private int getPositionInSection(int position) {
		int section = 0;
		while (position > getCountForSection(section)) {
			position -= getCountForSection(section) + 1;
			section++;
		}
		// Local position 0 is the header and gives -1, so items index from 0. Position 4 in the
		// example above gives local 1, which is item 0 of section 1.
		return position - 1;
	}
}
