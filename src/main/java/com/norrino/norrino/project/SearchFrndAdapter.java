/*
 * Adapter that shows a list of Friend entries as rows, each with the name in white, the "@" user
 * name in gray on the next line, and a picture fetched by Universal Image Loader with rounded
 * corners. The list starts empty. setData swaps in the caller's list, and getCount and getView
 * read whatever list is current. getView reuses rows through a holder kept in each row's tag, so
 * recycled rows skip the view lookups.
 */
package com.norrino.norrino.project;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.friends.Friend;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class SearchFrndAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Friend> friends = new ArrayList<Friend>();
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private LayoutInflater inflater;
	String searchFrnd;

	public SearchFrndAdapter(Context context) {
		mContext = context;
		friends = getData();
		imageLoader = ImageLoader.getInstance();
		// The stub drawable is shown while an image loads and when its URI is empty. Images are
		// cached in memory and on disk and shrunk by an integer sample factor. They are drawn with
		// a corner radius of 10 in RGB_565, which uses 2 bytes per pixel instead of 4.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_stub).showImageForEmptyUri(R.drawable.ic_stub)
				.cacheInMemory().cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.displayer(new RoundedBitmapDisplayer(10)).bitmapConfig(Bitmap.Config.RGB_565).build();
		inflater = LayoutInflater.from(context);
		this.searchFrnd = searchFrnd;

	}

	public ArrayList<Friend> getData() {
		return friends;
	}

	/**
	 * Keeps the reference itself rather than a copy, so later edits to the caller's list show up
	 * in later getView and getCount calls.
	 */
	public void setData(ArrayList<Friend> friends) {
		this.friends = friends;
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		SearchListItemHolder Item = null;
		// A null convertView means no row can be recycled, so a new row is inflated and its holder
		// is attached.
		if (v == null) {
			v = inflater.inflate(R.layout.search_list_item, null);
			Item = new SearchListItemHolder();
			Item.frndName = (TextView) v.findViewById(R.id.name);
			Item.frnd_pic = (ImageView) v.findViewById(R.id.pic);
			v.setTag(Item);
		} else {
			Item = (SearchListItemHolder) v.getTag();

		}

		Friend i = friends.get(position);
		// For a null entry the row is returned unchanged, so a recycled row keeps the text and
		// picture it showed before.
		if (i != null) {
			SpannableStringBuilder builder = new SpannableStringBuilder();
			// name in white
			String white = i.getName();
			SpannableString redSpannable = new SpannableString(white);
			redSpannable.setSpan(new ForegroundColorSpan(Color.WHITE), 0, white.length(), 0);
			builder.append(redSpannable);

			// user name in gray on the next line
			String gray = "\n@" + i.getuserName();
			SpannableString blackSpannable = new SpannableString(gray);
			blackSpannable.setSpan(new ForegroundColorSpan(Color.GRAY), 0, gray.length(), 0);
			builder.append(blackSpannable);

			// The SPANNABLE buffer type keeps the two color spans built above.
			Item.frndName.setText(builder, TextView.BufferType.SPANNABLE);
			imageLoader.displayImage(i.getImageUrl(), Item.frnd_pic, options);
			Item.Id = i.getId();
		}

		return v;
	}

	public class SearchListItemHolder {
		String Id;

		TextView frndName;
		ImageView frnd_pic;
	}

}
