/*
 * Backs an event list view with event records from the shared ParsedData store, one row per event
 * showing date, description, title and a rounded thumbnail. pastInvitedUpcoming chooses which
 * event set to load. InitListViewData fetches and sorts that set, and getView binds rows by index
 * through a reused view holder. setType only changes the key, so InitListViewData must run again
 * before the other set appears.
 */
package com.norrino.norrino.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.utility.ParceableSparseArray;
import com.norrino.norrino.utility.UtilityFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.HashMap;

public class EventListAdapter extends BaseAdapter {

	/**
	 * Cached child views for one row, stored as the row's tag so recycled rows skip findViewById.
	 * eventDetail keeps the bound event map.
	 */
	static class ListItemHolder {
		TextView event_description;
		TextView event_title;
		TextView event_date;
		ImageView event_pic;
		ImageView selected;
		HashMap<String, Object> eventDetail;
		Boolean isSelected;
	}

	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Index-ordered event maps, replaced wholesale by InitListViewData. It becomes null if the
	 * store has nothing for the type.
	 */
	private ParceableSparseArray objects = new ParceableSparseArray();

	private Context mContext;
	private LayoutInflater inflater;
	String pastInvitedUpcoming;

	public EventListAdapter(Context context, String  pastInvitedUpcoming) {
		mContext = context; 
		this.pastInvitedUpcoming=pastInvitedUpcoming;
		imageLoader = ImageLoader.getInstance();
		// Shows a stub while loading and resets the view first, so a recycled row doesn't keep the
		// previous event's picture. RGB_565 uses two bytes per pixel, half of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showStubImage(R.drawable.ic_event_placeholder_big)
				.resetViewBeforeLoading().cacheOnDisc().cacheInMemory()
				.displayer(new RoundedBitmapDisplayer(10))
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		inflater = LayoutInflater.from(context);
	}
	
	public void setType(String  pastInvitedUpcoming){
		this.pastInvitedUpcoming=pastInvitedUpcoming;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ListItemHolder Item;
		if (v == null) { 
			v = inflater.inflate(R.layout.event_list_item, null);
			Item = new ListItemHolder();
			Item.event_title = (TextView) v.findViewById(R.id.event_title);
			Item.event_description = (TextView) v
					.findViewById(R.id.event_description);
			Item.event_date = (TextView) v.findViewById(R.id.date);
			Item.event_pic = (ImageView) v.findViewById(R.id.event_pic);
			v.setTag(Item);
		} else {
			Item = (ListItemHolder) v.getTag();
		}
		// Cleared on every bind so a recycled holder doesn't carry over state.
		Item.isSelected = false;
		// Rows are read by index with valueAt, so row order is the array's order after sortList. A
		// null entry leaves the recycled row's old texts in place.
		HashMap<String, Object> i = objects.valueAt(position);
		if (i != null) {
			Item.event_date.setText(UtilityFunctions.getDate(((String)i.get("eventdate"))));
			Item.event_description.setText((String)i.get("eventdesc"));
			Item.event_title.setText((String)i.get("eventname"));
			imageLoader.displayImage((String)i.get("eventthumb"), Item.event_pic,
					options);
			Item.eventDetail = i;
		}
		return v;
	}

	@Override
	public int getCount() {
		// Null-checked because InitListViewData can set objects to null.
		return objects != null ? objects.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// getItem returns the position itself and getItemId is always 0, so the event map is
		// reachable only through the row holder's eventDetail.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void InitListViewData() {
		objects = ParsedData.getInstance().getEventListData(pastInvitedUpcoming);
		if(objects!=null ){
			// Type "2" is sorted by eventdate with false; every other type is sorted with true.
			if(!pastInvitedUpcoming.contentEquals("2"))
				objects.sortList(true, "eventdate");
			else
				objects.sortList(false,"eventdate");
		}
	}
}
