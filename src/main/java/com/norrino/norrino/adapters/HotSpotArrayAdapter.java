/*
 * Supplies list rows from three parallel string lists, with the row count taken from the titles
 * list alone. Each row shows a title and a detail line, and the type string given at construction
 * decides the image: a fixed hot-spot icon, or, for a user list, a rounded thumbnail loaded by the
 * shared image loader. User rows read their data from the parsed-data singleton at the same
 * position and hide the arrow on the signed-in user's own row.
 */
package com.norrino.norrino.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.utility.NorrinoRoundedBitmapDisplayer;
import com.norrino.norrino.utility.UtilityFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;

public class HotSpotArrayAdapter extends BaseAdapter implements
		NorrinoConstants {

	ImageLoader imageLoader = ImageLoader.getInstance();
	ParsedData mParsedData = ParsedData.getInstance();
	LayoutInflater inflater;
	String type;
	ArrayList<String> titles;
	ArrayList<String> details;
	ArrayList<String> statuList;

	private DisplayImageOptions options;

	public HotSpotArrayAdapter(Activity activity,
			ArrayList<String> titles, ArrayList<String> details, ArrayList<String> statusList, String type) {

		this.titles = titles;
		this.details = details;
		this.statuList = statusList;
		this.type = type;

		// Images are cached in memory and on disc and decoded as RGB_565, which uses two bytes per
		// pixel. An empty URI shows ic_empty, and ic_stub shows while loading.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showStubImage(R.drawable.ic_stub).resetViewBeforeLoading()
				.cacheInMemory().cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new NorrinoRoundedBitmapDisplayer(UtilityFunctions.d2p(activity, 4)))
				.build();

		this.inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		// Only titles sets the count, so details, and in user mode the hot spot users data, must
		// hold at least as many entries.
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

		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.hot_spot_list_item_layout,
					null);
			holder.title = (TextView) convertView
					.findViewById(R.id.hotSpotListName);
			holder.detail = (TextView) convertView
					.findViewById(R.id.hotSpotListTime);
			holder.logoImg = (ImageView) convertView
					.findViewById(R.id.hotSpotListImage);
			holder.arrow = (ImageView) convertView.findViewById(R.id.hotSpotListArrow);
			
			// The holder is kept as the tag, so recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText(titles.get(position));
		holder.detail.setText(details.get(position));

		// For any other type string, neither the image nor the arrow is set, so a recycled row
		// keeps what it showed before.
		if (type.equals("hot_spots_list")) {

			holder.logoImg.setImageResource(R.drawable.ic_hot_spot_list);

		} else if (type.equals("hot_spots_users_list")) {

			HashMap<String, String> hashMap = mParsedData
					.getHotSpotUsersData(position);
			imageLoader.displayImage(hashMap.get("userthumb"), holder.logoImg,
					options);
			// No arrow on the current user's own entry
			if(mParsedData.getStringData("uid").contentEquals(hashMap.get("uid"))){
				holder.arrow.setVisibility(View.GONE);
			} else {
				holder.arrow.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	class ViewHolder {
		TextView title;
		TextView detail;
		ImageView logoImg;
		ImageView arrow;
	}
}
