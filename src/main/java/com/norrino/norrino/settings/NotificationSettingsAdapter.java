/*
 * Feeds a ListView a fixed list of eight notification types, each row showing an icon, a label and
 * an on/off image. Three parallel arrays indexed by row position give the label, lookup key and
 * icon, and the key picks that row's "1" or "0" value out of a status map handed in through
 * setStatus. Each row keeps a view holder in its tag, so a click handler can later read and flip
 * that row's key and status without looking anything up again.
 */
package com.norrino.norrino.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrino.norrino.R;

import java.util.HashMap;

public class NotificationSettingsAdapter extends BaseAdapter {

	/**
	 * mType, key and imgID are parallel: index i in each describes the same row, and getCount uses
	 * mType's length, so all three must keep the same length and order.
	 */
	String[] mType = new String[] { "Photo Updates", "Status Updates",
			"On Drop/Pull Anchor", "Hotspots", "Events", "Friend Requests",
			"Like", "Comment" };

	String[] key = new String[] { "photo", "status", "anchor", "hotspots",
			"events", "friend_request", "like", "comment" };
	int[] imgID = {
			R.drawable.ic_photos_black,
			R.drawable.ic_status_updates_notification_settings,
			R.drawable.ic_on_drop_notification_settings,
			R.drawable.ic_hotspots_notification_settings,
			R.drawable.ic_events_black,
			R.drawable.ic_friend_requests_notification_settings,
			R.drawable.ic_like_notification_settings,
			R.drawable.ic_comment_notification_settings };

	private HashMap<String, String> status = new HashMap<String, String>();
	private Context mContext;
	private LayoutInflater inflater;

	public NotificationSettingsAdapter(Context context) {
		mContext = context;
		status = getStatus();
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Only the map reference is swapped; the fragment follows this with notifyDataSetChanged so
	 * visible rows redraw.
	 */
	public void setStatus(HashMap<String, String> statusData) {
		status = statusData;
	}

	private HashMap<String, String> getStatus() {
		return status;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		NotificationHolder Item;

		// Recycled rows already carry a holder in their tag, so inflation and findViewById run
		// only for newly created rows.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.notification_settings_list_item, null);
			Item = new NotificationHolder();
			Item.icon = (ImageView) v.findViewById(R.id.img);
			Item.notificationtype = (TextView) v.findViewById(R.id.text);
			Item.statusImg = (ImageView) v.findViewById(R.id.status);
			v.setTag(Item);
		} else {
			Item = (NotificationHolder) v.getTag();
		}
		Item.icon.setImageResource(imgID[position]);
		Item.notificationtype.setText(mType[position]);
		// Stays "0" when no map has been set or it is empty, and in that case statusImg keeps
		// whatever image the layout or a recycled row already had.
		Item.status = "0";
		Item.key = key[position];
		if (status != null && status.size() != 0) {
			Item.status = status.get(Item.key);
			// Only the exact string "1" shows ic_yes and any other value shows ic_no; for example
			// {"photo":"1","status":"0"} gives row 0 a yes image and row 1 a no image.
			if(status.get(Item.key).contentEquals("1")){
				Item.statusImg.setImageResource(R.drawable.ic_yes);
			}
			else{
				Item.statusImg.setImageResource(R.drawable.ic_no);
			}
		}
		return v;
	}

	/**
	 * Stored as the row view's tag; status and key let the fragment's click listener toggle a row
	 * without going back to the adapter.
	 */
	static class NotificationHolder {
		ImageView icon;
		TextView notificationtype;
		ImageView statusImg;
		String status;
		String key;
	}

	@Override
	public int getCount() {
		return mType.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

}
