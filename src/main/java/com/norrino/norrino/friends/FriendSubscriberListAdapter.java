/*
 * Feeds a list view with friends from a replaceable source list, showing only those whose user
 * name starts with a typed prefix. setData swaps the source and starts the filter.
 * performFiltering builds the matching sublist and publishResults stores it as filteredList.
 * getCount and getView read only that filtered list. Rows reuse a view holder kept in each row's
 * tag, and pictures load through the shared image loader with rounded corners.
 */
package com.norrino.norrino.friends;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class FriendSubscriberListAdapter extends BaseAdapter implements Filterable {

	/**
	 * The Mcontext.
	 */
	private Context mContext;

	/**
	 * The friends.
	 */
	private ArrayList<Friend> friends=new ArrayList<Friend>();

	/**
	 * The image loader.
	 */
	private ImageLoader imageLoader;

	/**
	 * The options.
	 */
	private DisplayImageOptions options;

	private LayoutInflater inflater;

	/**
	 * Rows actually shown; it starts empty, so the adapter reports zero rows until a filter pass
	 * publishes results.
	 */
	private ArrayList<Friend> filteredList;

	/**
	 * Instantiates a new friend/subscriber list adapter.
	 *
	 * @param context the context
	 */
	public FriendSubscriberListAdapter(Context context) {
		this.mContext = context;

		// getData returns the field already set at its declaration, so the source list starts
		// empty here.
		this.friends = getData();
		this.imageLoader = ImageLoader.getInstance();
		// The stub image shows while loading and the empty image when the URL is missing. Bitmaps
		// are cached in memory and on disc, decoded with integer subsampling in RGB_565 (no alpha,
		// two bytes per pixel) and drawn with corners of radius 10.
		this.options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.cacheInMemory()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.displayer(new RoundedBitmapDisplayer(10))
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		inflater = LayoutInflater.from(mContext);
		filteredList=new ArrayList<Friend>();

	}

	/**
	 * Gets the data.
	 *
	 * @return the data
	 */
	public ArrayList<Friend> getData() {
		return friends;
	}

	/**
	 * Sets the data and applies the filter.
	 *
	 * @param friends the new data
	 * @param str the filter text
	 */
	public void setData(ArrayList<Friend> friends,String str) {
		this.friends=friends;
		// Filtering runs off the UI thread, so filteredList and the row count change only later,
		// when publishResults runs.
		getFilter().filter(str);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		return filteredList==null?0:filteredList.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(int position) {
		// Returns the position boxed as an Integer, not the Friend at that row.
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(final int position, View v, ViewGroup parent) {
		final FrndListItemHolder Item;
		// Only a freshly inflated row gets the gradient background and the visible arrow; recycled
		// rows already carry them and reuse the holder stored in their tag.
		if (v == null) {
			v = inflater.inflate(R.layout.friend_list_item, null);
			Item = new FrndListItemHolder();
			Item.frndName = (TextView) v.findViewById(R.id.frnd_name);
			Item.frnd_pic= (ImageView) v.findViewById(R.id.frnd_pic);
			Item.frndStatus=(TextView)v.findViewById(R.id.frnd_status);
			v.findViewById(R.id.item).setBackgroundResource(R.drawable.bg_list_view_item_gradient);
			v.findViewById(R.id.selected).setVisibility(View.VISIBLE);
			((ImageView)v.findViewById(R.id.selected)).setImageResource(R.drawable.ic_social_tabs_arrow_photo_details);
			v.setTag(Item);
		}else {
			Item = (FrndListItemHolder) v.getTag();
		}

		Friend i = filteredList.get(position);
		if (i != null) {
			Item.frndName.setText(i.getName());
			Item.frndStatus.setText(i.getProfilestatus());
			imageLoader.displayImage(i.getImageUrl(), Item.frnd_pic, options);
			Item.Id=i.getId();
		}


		return v;
	}

	/**
	 * The Class FrndListItemHolder.
	 */
	public class FrndListItemHolder {

		/** The friend name and status views. */
		TextView frndName,frndStatus;
		String Id;

		// Image view for the friend's picture.
		ImageView frnd_pic;


	}

	@Override
	public Filter getFilter() {
		// A new Filter is built on each call, and it reads the friends field at filtering time, so
		// it sees whatever list setData last stored.
		Filter filter = new Filter() {

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results != null && results.values != null) {
					filteredList = (ArrayList<Friend>) results.values;
				}
				// An empty result invalidates the list instead of just refreshing it.
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				ArrayList<Friend> resultList = new ArrayList<Friend>();

				if (constraint == null || constraint.length() == 0) {
					resultList.addAll(friends);
				}

				// An empty constraint matches every user name in the prefix test below, so it also
				// yields the whole list; only a null constraint relies on the addAll above.
				if (constraint != null) {

					// keep friends whose user name starts with the typed text
					ArrayList<Friend> templist=new ArrayList<Friend>();
					for(int i=0;i<friends.size();i++){
						// Case-insensitive prefix test on the user name, not the shown name:
						// typing "Jo" keeps "john" but not "ajo".
						if(friends.get(i).getuserName().toLowerCase().startsWith(constraint.toString().toLowerCase())){
							templist.add(friends.get(i));
						}
					}
					resultList=templist;

				}

				filterResults.values = resultList;
				filterResults.count = resultList.size();
				return filterResults;
			}
		};
		return filter;
	}


}
