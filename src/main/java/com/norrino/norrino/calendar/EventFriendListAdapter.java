/*
 * Shows an event's friends in a list, each row with a name, a rounded picture loaded through
 * Universal Image Loader, an Accepted or Pending status and a selection mark. setData must run
 * before the list is drawn, selected or filtered, because each of those reads the full friend list
 * it stores. The filter narrows that full list into the shown list by name prefix. Selections are
 * kept as indexes into the full list, so they hold across filtering.
 */
package com.norrino.norrino.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.friends.Friend;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class EventFriendListAdapter extends BaseAdapter implements Filterable {
	/**
	 * Caches each row's child views once per inflated row, so recycled rows skip the findViewById
	 * lookups.
	 */
	static class EventListItemHolder {
		TextView frndName;
		ImageView frnd_pic;
		ImageView selected;
		LinearLayout background;
		TextView status;
		String frndId;
	}

	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private LayoutInflater inflater;

	private ParsedData data;
	private ArrayList<Friend> friendsDetail;
	/**
	 * Indexes of selected friends within friendsDetail, not positions in the shown list.
	 */
	private ArrayList<Integer> sELArrayList = new ArrayList<Integer>();

	private Context mContext;
	/**
	 * Friends currently shown; getCount and getView index into this list.
	 */
	private ArrayList<Friend> filteredList;

	public EventFriendListAdapter(Context context) {
		mContext = context;
		imageLoader = ImageLoader.getInstance();
		// Shows a stub image while loading and another image for an empty URL, rounds corners with
		// radius 20, and caches in memory and on disc.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.displayer(new RoundedBitmapDisplayer(20)).cacheInMemory()
				.cacheOnDisc().build();
		inflater = LayoutInflater.from(context);
		data = ParsedData.getInstance();
		filteredList = new ArrayList<Friend>();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		EventListItemHolder Item;
		if (v == null) {
			v = inflater.inflate(R.layout.event_frnd_list_item, null);
			Item = new EventListItemHolder();
			Item.frndName = (TextView) v.findViewById(R.id.frnd_name);
			Item.frnd_pic = (ImageView) v.findViewById(R.id.frnd_pic);
			Item.selected = (ImageView) v.findViewById(R.id.selected);
			Item.status = (TextView) v.findViewById(R.id.status);
			Item.background = (LinearLayout) v.findViewById(R.id.item);
			v.setTag(Item);
		} else {
			Item = (EventListItemHolder) v.getTag();
		}
		Friend i = filteredList.get(position);
		if (i != null) {

			Item.frndName.setText(i.getuserName());
			imageLoader.displayImage(i.getImageUrl(),Item.frnd_pic, options);
				Item.frndId = i.getId();
				// A status of "1" shows Accepted; any other value shows Pending.
				if (i.getStatus().contentEquals("1"))
					Item.status.setText("Accepted");
				else
					Item.status.setText("Pending");
				// selection is tracked by index in the full friend list (see setSelected)
				if (sELArrayList.contains(friendsDetail.indexOf(i))) {
					Item.selected.setVisibility(View.VISIBLE);
					Item.background.setEnabled(true);
				} else {
					Item.selected.setVisibility(View.INVISIBLE);
					Item.background.setEnabled(false);
				}

		}
		return v;
	}

	@Override
	public int getCount() {
		return filteredList == null ? 0 : filteredList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the Friend at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Keeps the caller's list as the full list and appends its friends to the shown list.
	 */
	public void setData(ArrayList<Friend> data){
		friendsDetail = data;
		filteredList.addAll(friendsDetail);
	}

	public void setSelected(int position, boolean select) {
		// Maps a shown position to its full-list index. Filtering "an" could show Anna at position
		// 0; if Anna is index 3 in the full list, 3 is stored. Deselecting finds that stored index
		// by value and removes it.
		int index = friendsDetail.indexOf(filteredList.get(position));
		if (select)
			sELArrayList.add(index);
		else 
			sELArrayList.remove(sELArrayList.indexOf(index));
	}

	@Override
	public Filter getFilter(){
		Filter filter = new Filter() {
			
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// The shown list is replaced only when the filter produced a list.
				if (results != null && results.values != null) {
					filteredList = (ArrayList<Friend>) results.values;
				}
				// An empty result invalidates the list view instead of reporting a change.
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				}else{
					notifyDataSetInvalidated();
				}
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				ArrayList<Friend> templist  = new ArrayList<Friend>();
				// A null or empty constraint restores every friend.
				if (constraint==null ||constraint.length()==0){
					templist.addAll(friendsDetail);
				} else {
					// Collect the friends whose name starts with the constraint.
					for (int i=0;i<friendsDetail.size();i++) {
						// Case-insensitive prefix match: "jo" keeps "John" and "Jonas" but not
						// "Mojo".
						if (friendsDetail.get(i).getuserName().toLowerCase().startsWith(constraint.toString().toLowerCase()))
							templist.add(friendsDetail.get(i));
					}
				}				
				filterResults.values = templist;
				filterResults.count = templist.size();
				return filterResults;
			}
		};
		return filter;
	}

}
