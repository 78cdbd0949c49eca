/*
 * Backs the sliding menu list: one row per label in the sliding_menu_items_name string array, the
 * icon at the same index in mMenuImgIds, an optional badge count and a ribbon marking the selected
 * row. The "Messages" and "Friend Request" badges are read fresh from the ParsedData singleton on
 * each getView, so redrawing the list shows the latest counts.
 */
package com.norrino.norrino.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.ParsedData;

public class MyAdapter extends BaseAdapter implements NorrinoConstants {

	/**
	 * Index of the row whose ribbon is shown; starts at the first row.
	 */
	private int currentSelectedItem = 0;
	Context mContext;
	LayoutInflater inflater;
	public String[] mArray;
	ParsedData data;
	/**
	 * Icons are matched to labels by position, so this array must follow the string array's order
	 * and have at least as many entries; a longer label array makes getView throw
	 * ArrayIndexOutOfBoundsException.
	 */
	Integer[] mMenuImgIds = { R.drawable.ic_menu_feeds,
			R.drawable.ic_menu_fishers_location, R.drawable.ic_menu_profile,
			R.drawable.ic_menu_messages, R.drawable.ic_menu_calendar,
			R.drawable.ic_menu_catch_of_the_day, R.drawable.ic_menu_events,
			R.drawable.ic_menu_friend_request, R.drawable.ic_menu_photos,
			R.drawable.ic_menu_anchors, R.drawable.ic_menu_saved_locations,
			R.drawable.ic_menu_trophy, R.drawable.ic_menu_distance_tool,
			R.drawable.ic_menu_search_hotspots, R.drawable.ic_menu_blog,
			R.drawable.ic_menu_shop, R.drawable.ic_menu_invite_your_fishn_mate,
			R.drawable.ic_menu_share, R.drawable.ic_menu_help,
			R.drawable.ic_menu_logout };

	public MyAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		mContext = context;

		mArray = mContext.getResources()
				.getStringArray(R.array.sliding_menu_items_name);
		data = ParsedData.getInstance();
	}

	@Override
	public int getCount() {
		return mArray.length;
	}

	@Override
	public Object getItem(int position) {
		return mArray[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Only stores the index; the ribbon moves when the list next calls getView, for example after
	 * notifyDataSetChanged.
	 */
	public void setCurrentSelectedItem(int position) {

		this.currentSelectedItem = position;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.row, null);
			holder.text = (TextView) convertView.findViewById(R.id.name);
			holder.icon = (ImageView) convertView.findViewById(R.id.flag);
			holder.selector = (ImageView) convertView.findViewById(R.id.ribbon);
			holder.count = (TextView) convertView.findViewById(R.id.count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		data = ParsedData.getInstance();
		// Made visible first because a recycled row may have been hidden for a label without a
		// count.
		holder.count.setVisibility(View.VISIBLE);
		// Labels are matched by exact text, so renaming these entries in the string array drops
		// their badges.
		if (mArray[position].contentEquals("Messages")) {
			// When the stored count is empty the badge text is left unchanged.
			if (!TextUtils.isEmpty(data.getStringData("messagecount")))
				holder.count.setText(data.getStringData("messagecount"));
		} else if (mArray[position].contentEquals("Friend Request")) {
			if (!TextUtils.isEmpty(data.getStringData("friendrequestcount")))
				holder.count.setText(data.getStringData("friendrequestcount"));
		} else
			holder.count.setVisibility(View.GONE);

		holder.icon.setImageResource(mMenuImgIds[position]);
		holder.text.setText(mArray[position]);

		// INVISIBLE keeps the ribbon's space in the layout, so selected and unselected rows line
		// up.
		if (position == currentSelectedItem)
			holder.selector.setVisibility(View.VISIBLE);
		else
			holder.selector.setVisibility(View.INVISIBLE);
		return convertView;
	}

	class ViewHolder {
		TextView text, count;
		ImageView icon, selector;
	}

}
