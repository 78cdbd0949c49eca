/*
 * Lists saved locations or anchors, as chosen by the type string, showing each title with its
 * timestamp formatted as a date and time. Titles and timestamps are parallel lists matched by
 * position, so timeStamps needs at least as many entries as titles.
 */
package com.norrino.norrino.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.utility.UtilityFunctions;

import java.util.ArrayList;

public class SavedLocationListAdapter extends BaseAdapter implements
		NorrinoConstants {

	LayoutInflater inflater;
	String type;
	ArrayList<String> titles;
	String currentTimeStamp = String
			.valueOf(System.currentTimeMillis() / 1000L);
	ArrayList<String> timeStamps;

	public SavedLocationListAdapter(Activity activity,
			ArrayList<String> titles, ArrayList<String> timeStamps, String type) {
		this.titles = titles;
		this.timeStamps = timeStamps;
		this.type = type;
		this.inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		// Row count follows titles only.
		return titles.size();
	}

	@Override
	public Object getItem(int position) {
		return titles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		currentTimeStamp = String.valueOf(System.currentTimeMillis() / 1000L);
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			// "location" and "anchor" pick different row layouts; each must contain the
			// saveLocListName and saveLocListTime views.
			if (type.equals("location"))
				convertView = inflater.inflate(R.layout.savedlocation_list_item,
						null);
			else if (type.equals("anchor"))
				convertView = inflater.inflate(R.layout.anchor_list_item, null);

			holder.title = (TextView) convertView
					.findViewById(R.id.saveLocListName);
			holder.time = (TextView) convertView
					.findViewById(R.id.saveLocListTime);

			convertView.setTag(holder);
		} else {
			// A recycled row keeps the layout inflated for it; type is fixed per adapter, so that
			// layout always matches.
			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText(titles.get(position));
		
		// Show the timestamp as date and time
		 String date = UtilityFunctions.getTimeAsDateAndTime(timeStamps
		 .get(position));
		 // Each stored timestamp string is formatted by UtilityFunctions.getTimeAsDateAndTime
		 // before display.
		 holder.time.setText(date);
		
		return convertView;
	}

	class ViewHolder {
		TextView title;
		TextView time;
	}
}
