/*
 * Splits one list of smileys into consecutive pages for a ViewPager. Each page's GridView is built
 * on demand from a sublist, gets the page index and the shared click listener, and is removed when
 * the pager drops it.
 */
package com.norrino.norrino.likecomment;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * The pages of the smiley keyboard: each page is a grid of perPage smileys.
 */
public class SmileyPageAdapter extends PagerAdapter {

	private Context mContext;
	private ArrayList<SmileyGridAdapter.GridItem> smileys;
	private SmileyGridAdapter.KeyClickListener mListener;
	private int perPage;

	public SmileyPageAdapter(Context context, ArrayList<SmileyGridAdapter.GridItem> smileys,
			SmileyGridAdapter.KeyClickListener listener, int perPage) {
		mContext = context;
		this.smileys = smileys;
		mListener = listener;
		this.perPage = perPage;
	}

	@Override
	public int getCount() {
		// Ceiling division: 42 smileys at perPage 20 give (42+19)/20 = 3 pages, and the last page
		// holds 2. perPage must be positive.
		return (smileys.size() + perPage - 1) / perPage;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Clamped so that the last page stops at the end of the list.
		int end = Math.min(smileys.size(), (position + 1) * perPage);
		ArrayList<SmileyGridAdapter.GridItem> page = new ArrayList<SmileyGridAdapter.GridItem>(
				smileys.subList(position * perPage, end));
		GridView grid = new GridView(mContext);
		grid.setNumColumns(7);
		grid.setAdapter(new SmileyGridAdapter(mContext, page, position, mListener));
		((ViewPager) container).addView(grid);
		return grid;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
}
