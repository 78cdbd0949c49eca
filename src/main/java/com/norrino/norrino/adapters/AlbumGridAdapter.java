/*
 * Fills a grid with either album cells or photo thumbnails, as chosen by the GridType given to the
 * constructor. Rows come from the shared ParsedData singleton, and images load through the
 * Universal Image Loader singleton. In album mode a null uid, which holds until setProfile is
 * called, adds a leading "add album" cell, and getCount and getView both shift positions by one to
 * match. Each mode recycles its views through its own holder class, stored as the view tag.
 */
package com.norrino.norrino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.ParsedData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

public class AlbumGridAdapter extends BaseAdapter implements
		NorrinoConstants {

	LayoutInflater inflater;
	ParsedData data;
	/**
	 * hashMap, desc, count and imageUrl are scratch fields overwritten on every getView call; they
	 * carry nothing from one row to the next.
	 */
	HashMap<String, Object> hashMap;
	String desc, count;
	String imageUrl;
	GridType gridType;
	String uid;
	/**
	 * Number of data rows the caller supplies; getView reads ParsedData rows by index up to this,
	 * so it must not exceed what ParsedData holds for the chosen mode.
	 */
	int size;
	public ImageLoader imageLoader;
	public DisplayImageOptions options;

	public AlbumGridAdapter(Context context, GridType type, int size) {

		this.inflater = LayoutInflater.from(context);
		this.gridType = type;
		this.size = size;

		data = ParsedData.getInstance();

		imageLoader = ImageLoader.getInstance();

		// The album stub shows while loading and ic_empty shows for an empty URI; images are
		// cached both in memory and on disc.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub_album)
				.showImageForEmptyUri(R.drawable.ic_empty).cacheInMemory()
				.cacheOnDisc().build();
	}

	@Override
	public int getCount() {
		if (gridType == GridType.ALBUM) {
			// Own albums get an extra "add album" cell at the front
			if (uid != null) {
				return size;
			} else {
				// For example, size 3 with a null uid gives 4 cells: the add cell followed by
				// albums 0 to 2.
				return size + 1;
			}
		} else if (gridType == GridType.PHOTOS)
			return size;
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the album or photo map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (gridType == GridType.ALBUM) {
			final ViewHolderAlbum holder;
			if (convertView == null) {
				holder = new ViewHolderAlbum();
				convertView = inflater.inflate(R.layout.album_item_layout, null);
				holder.desc = (TextView) convertView
						.findViewById(R.id.albumImgDesc);
				holder.count = (TextView) convertView
						.findViewById(R.id.albumImgCount);
				holder.coverImage = (ImageView) convertView
						.findViewById(R.id.albumImgView);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolderAlbum) convertView.getTag();
			}

			if (uid == null) {
				// First cell is the add-album tile; both texts are cleared because a recycled view
				// may still hold an album's name and count.
				if (position == 0) {
					holder.coverImage
							.setImageResource(R.drawable.add_album_back);
					holder.desc.setText("");
					holder.count.setText("");

				} else {
					// Skips past the add cell, so position 2 reads album 1.
					hashMap = data.getAlbumData(position - 1);
					desc = (String) hashMap.get("name");
					count = (String) hashMap.get("count");
					imageUrl = (String) hashMap.get("image");
					// A missing image URL becomes empty so the loader shows the ic_empty image set
					// in the options.
					if (imageUrl == null)
						imageUrl = "";
					holder.desc.setText(desc);
					holder.count.setText(count + " " + "Photos");

					imageLoader.displayImage(imageUrl, holder.coverImage,
							options);
				}
			} else {
				// With a uid set there is no add cell, so positions map straight to album rows.
				hashMap = data.getAlbumData(position);
				desc = (String) hashMap.get("name");
				count = (String) hashMap.get("count");
				imageUrl = (String) hashMap.get("image");
				if (imageUrl == null)
					imageUrl = "";
				holder.desc.setText(desc);
				holder.count.setText(count + " " + "Photos");
				imageLoader.displayImage(imageUrl, holder.coverImage, options);
			}
		} else if (gridType == GridType.PHOTOS) {
			final ViewHolderPhoto holder;
			if (convertView == null) {
				holder = new ViewHolderPhoto();
				convertView = inflater.inflate(R.layout.photo_item_layout, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.albumImgView);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolderPhoto) convertView.getTag();
			}

			hashMap = data.getPhotoDataByPosition(position);
			// Photo cells load the "imagethumb" thumbnail, not the "fullimage" URL used for
			// full-screen viewing.
			imageUrl = (String) hashMap.get("imagethumb");
			if (imageUrl == null)
				imageUrl = "";

			imageLoader.displayImage(imageUrl, holder.image, options);

		}
		return convertView;
	}

	class ViewHolderAlbum {
		TextView desc;
		ImageView coverImage;
		TextView count;
	}

	class ViewHolderPhoto {
		ImageView image;
	}

	/**
	 * Setting a uid removes the add cell and the index shift; getCount reads uid on every call, so
	 * set it before the grid first lays out or notify the adapter afterwards.
	 */
	public void setProfile(String uid) {
		this.uid = uid;
	}
}
