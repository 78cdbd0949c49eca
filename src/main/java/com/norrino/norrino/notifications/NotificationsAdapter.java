/*
 * Binds a list of notification rows, each a string map, to list item views, loading the sender
 * thumbnail through the shared ImageLoader and styling read and unread rows differently. Callers
 * supply rows with setData and a reference time with setCurrenttime before the list asks for
 * views. getView reuses recycled views through a holder kept in the view tag, which also carries
 * the row's map and type for later lookups.
 */
package com.norrino.norrino.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.utility.UtilityFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationsAdapter extends BaseAdapter implements
		NorrinoConstants {

	/**
	 * Rows keyed by message, timestamp, userthumb, read_status and type; null until setData, which
	 * getCount reports as zero rows.
	 */
	private ArrayList<HashMap<String, String>> data;
	private Context mContext;
	/**
	 * Passed with each row's timestamp to UtilityFunctions.getTime; stays "0" until setCurrenttime
	 * is called.
	 */
	private String currenttime = "0";
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private LayoutInflater inflater;

	public NotificationsAdapter(Context context) {
		mContext = context;

		imageLoader = ImageLoader.getInstance();
		// Built once and shared by every row: stub and empty-URI placeholders, corners rounded by
		// 4 converted through d2p, cached in memory and on disc.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.displayer(
						new RoundedBitmapDisplayer(UtilityFunctions.d2p(
								context, 4))).cacheInMemory().cacheOnDisc()
				.build();

		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		NotificationListItemHolder Item;
		View v = convertView;

		if (v == null) {
			v = inflater.inflate(R.layout.notifications_list_item, null);
			Item = new NotificationListItemHolder();

			Item.title = (TextView) v.findViewById(R.id.notification_title);
			Item.userimg = (ImageView) v
					.findViewById(R.id.notification_frnd_pic);
			Item.typeImg = (ImageView) v
					.findViewById(R.id.notification_type_pic);
			Item.time = (TextView) v.findViewById(R.id.notification_time);

			Item.content = (LinearLayout) v.findViewById(R.id.content);
			v.setTag(Item);
		} else {
			// A recycled view already holds its looked-up children in its tag, so findViewById
			// runs only on first inflation.
			Item = (NotificationListItemHolder) v.getTag();
		}

		HashMap<String, String> i = data.get(position);
		if (i != null) {
			Item.detail = i;
			Item.title.setText(i.get("message"));
			Item.time.setText(UtilityFunctions.getTime(i.get("timestamp"),
					currenttime));
			imageLoader.displayImage(i.get("userthumb"), Item.userimg, options);

			// Background and both text colours are set in each branch so a recycled view does not
			// keep the other state's styling; a read_status of "1" means read.
			if (i.get("read_status").contentEquals("1")) {
				Item.content.setBackgroundResource(0);
				Item.title.setTextColor(mContext.getResources().getColor(
						R.color.white));
				Item.time.setTextColor(mContext.getResources().getColor(
						R.color.gray_1));
			} else {
				Item.content
						.setBackgroundResource(R.drawable.bg_notification_unread);
				Item.title.setTextColor(mContext.getResources().getColor(
						R.color.dark_gray));
				Item.time.setTextColor(mContext.getResources().getColor(
						R.color.dark_gray2));
			}
			String type = i.get("type");
			Item.type = UtilityFunctions.getNotificationType(type);
			int drawableId = UtilityFunctions.getNotificationDrawable(type);
			// A zero id leaves the type icon as it was.
			if (drawableId != 0)
				Item.typeImg.setImageResource(drawableId);
		}
		return v;
	}

	@Override
	public int getCount() {
		return (data == null ? 0 : data.size());
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the row map; the map is reachable through the
		// holder's getDetails.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setData(ArrayList<HashMap<String, String>> data) {
		this.data = data;
	}

	public void setCurrenttime(String currenttime) {
		this.currenttime = currenttime;
	}

	public static class NotificationListItemHolder {
		TextView title, time;
		ImageView userimg, typeImg;
		LinearLayout content;
		int type;
		HashMap<String, String> detail;

		public int getType() {
			return type;
		}

		public HashMap<String, String> getDetails() {
			return detail;
		}
	}

}
