/*
 * Three parallel lists feed the grid. titles sets the item count, so timestamps and imageThumbUrls
 * must be at least as long, or getView throws for the missing index. Rows reuse the album item
 * layout, with its description and count views holding the title and the date, and cache their
 * view lookups in a ViewHolder stored as the recycled view's tag.
 */
package com.norrino.norrino.trophy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.utility.UtilityFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * The trophies grid: item i shows titles[i], the date of timestamps[i] and thumbnail imageThumbUrls[i].
 */
public class TrophiesGridAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<String> titles, timestamps, imageThumbUrls;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public TrophiesGridAdapter(Context context, ArrayList<String> titles, ArrayList<String> timestamps,
			ArrayList<String> imageThumbUrls) {
		inflater = LayoutInflater.from(context);
		this.titles = titles;
		this.timestamps = timestamps;
		this.imageThumbUrls = imageThumbUrls;
		imageLoader = ImageLoader.getInstance();
		// Shows ic_stub_album while an image loads and ic_empty when the URL is empty, and caches
		// thumbnails both in memory and on disc.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub_album)
				.showImageForEmptyUri(R.drawable.ic_empty).cacheInMemory()
				.cacheOnDisc().build();
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the title.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent, so the layout params of the item's root are not applied.
			convertView = inflater.inflate(R.layout.album_item_layout, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.albumImgDesc);
			holder.time = (TextView) convertView.findViewById(R.id.albumImgCount);
			holder.image = (ImageView) convertView.findViewById(R.id.albumImgView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText(titles.get(position));
		holder.time.setText(UtilityFunctions.getTimeAsDateAndTime(timestamps.get(position)));
		imageLoader.displayImage(imageThumbUrls.get(position), holder.image, options);
		return convertView;
	}

	static class ViewHolder {
		TextView title, time;
		ImageView image;
	}
}
