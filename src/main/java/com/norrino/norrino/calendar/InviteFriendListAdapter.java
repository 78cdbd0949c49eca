/*
 * Backs a friend picker list that can be narrowed by a name prefix. setData supplies the full
 * friend list, which performFiltering scans and publishResults swaps into filteredList, the list
 * that getCount and getView read. getView marks a row as selected when its friend id is in the set
 * built by setSelected. When the id is among the invited ids, it draws the row as already invited
 * or as selected, depending on createInvite. Rows reuse their child views through
 * InviteListItemHolder.
 */
package com.norrino.norrino.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import com.norrino.norrino.friends.Friend;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class InviteFriendListAdapter extends BaseAdapter implements Filterable {

	/**
	 * Cached child views of one row plus per-bind state; isInvited and frndId are rewritten on
	 * every getView, so they describe the friend currently shown in a recycled row.
	 */
	public static class InviteListItemHolder {
		TextView frndName;
		TextView status;
		ImageView frnd_pic;
		public Boolean isInvited;
		public String frndId;
		public ImageView selected;
		public LinearLayout background;
		/**
		 * Drawable the selected icon had in the inflated layout, kept so a recycled row can be
		 * restored after the invited arrow replaced it.
		 */
		Drawable defaultSelected;
	}

	private DisplayImageOptions options;

	private Context mContext;
	private ImageLoader imageLoader;

	/**
	 * Friend ids picked through setSelected; getView checks membership by id, not by list
	 * position.
	 */
	private ArrayList<String> sELArrayList = new ArrayList<String>();

	/**
	 * Ids of friends already invited; may be null, which getView treats as nobody invited.
	 */
	private ArrayList<String> invited;

	private LayoutInflater inflater;
	private String createInvite;

	/**
	 * Rows currently displayed; starts empty, is extended by setData and is replaced whenever
	 * filter results carry values.
	 */
	private ArrayList<Friend> filteredList;
	private ArrayList<Friend> friendsDetail;

	@Override
	public Filter getFilter() {

		Filter filter = new Filter() {

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// An empty result still replaces the list, and then notifyDataSetInvalidated is
				// sent instead of notifyDataSetChanged because there are no rows.
				if (results != null && results.values != null) {
					filteredList = (ArrayList<Friend>) results.values;
				}
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				ArrayList<Friend> result = filteredList;
				if (constraint == null || constraint.length() == 0) {
					result = new ArrayList<Friend>(filteredList);
					result.addAll(friendsDetail);
				}
				// For any non-null constraint the result is rebuilt from friendsDetail by a
				// case-insensitive prefix match on getuserName, so "an" keeps "Anna" and "andy"
				// but not "Dan"; an empty constraint matches every name.
				if (constraint != null) {
					ArrayList<Friend> templist = new ArrayList<Friend>();

					// friendsDetail must have been set by setData before filtering, since this
					// loop reads it directly.
					for (int i = 0; i < friendsDetail.size(); i++) {
						if (friendsDetail.get(i).getuserName().toLowerCase()
								.startsWith(constraint.toString().toLowerCase()))
							templist.add(friendsDetail.get(i));
					}

					result = templist;
				}
				filterResults.values = result;
				filterResults.count = result.size();

				return filterResults;
			}
		};
		return filter;
	}

	public InviteFriendListAdapter(Context context, ArrayList<String> invited, String createInvite) {
		mContext = context;
		this.createInvite = createInvite;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty).cacheInMemory().cacheOnDisc()
				.displayer(new RoundedBitmapDisplayer(20)).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		filteredList = new ArrayList<Friend>();
		this.invited = invited;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		InviteListItemHolder Item;

		if (v == null) {

			v = inflater.inflate(R.layout.friend_list_item, null);

			Item = new InviteListItemHolder();
			Item.frndName = (TextView) v.findViewById(R.id.frnd_name);
			Item.status = (TextView) v.findViewById(R.id.frnd_status);
			Item.frnd_pic = (ImageView) v.findViewById(R.id.frnd_pic);

			Item.selected = (ImageView) v.findViewById(R.id.selected);
			Item.background = (LinearLayout) v.findViewById(R.id.item);
			Item.defaultSelected = Item.selected.getDrawable();

			v.setTag(Item);

		} else {
			Item = (InviteListItemHolder) v.getTag();

		}

		// Reset before binding because the holder may come from a recycled row that showed an
		// invited friend.
		Item.isInvited = false;

		Friend i = filteredList.get(position);
		if (i != null) {
			Item.frndName.setText(i.getName());
			Item.status.setText(i.getProfilestatus());
			imageLoader.displayImage(i.getImageUrl(), Item.frnd_pic, options);
			Item.frndId = i.getId();

			// Selection is shown both by the check icon and by enabling the row background.
			if (sELArrayList.contains(Item.frndId)) {
				Item.selected.setVisibility(View.VISIBLE);
				Item.background.setEnabled(true);
			} else {
				Item.selected.setVisibility(View.INVISIBLE);
				Item.background.setEnabled(false);
			}
			// Alpha and icon are restored on each bind because an earlier invited friend may have
			// dimmed this recycled row to 0.5 and swapped its icon.
			ViewPropertyAnimator.animate(Item.background).alpha(1f);
			Item.selected.setImageDrawable(Item.defaultSelected);
			if (invited != null && invited.contains(Item.frndId)) {
				// In "invite" mode an already invited friend is drawn as a dimmed, disabled row
				// with an arrow icon; in any other mode it is shown as selected.
				if (createInvite.contentEquals("invite")) {
					Item.isInvited = true;
					Item.selected.setVisibility(View.VISIBLE);
					Item.selected.setImageResource(R.drawable.ic_social_tabs_arrow_photo_details);
					ViewPropertyAnimator.animate(Item.background).alpha(0.5f);
					Item.background.setEnabled(false);
				} else {
					Item.selected.setVisibility(View.VISIBLE);
					Item.background.setEnabled(true);

				}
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
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Keeps frnds as the source list for filtering and appends all of its entries to the displayed
	 * rows; each call appends again.
	 */
	public void setData(ArrayList<Friend> frnds) {
		friendsDetail = frnds;
		filteredList.addAll(friendsDetail);
	}

	/**
	 * The position argument is a friend id; removing an id that is not present leaves the set
	 * unchanged.
	 */
	public void setSelected(String position, boolean selected) {
		if (selected)
			sELArrayList.add(position);
		else {
			if (sELArrayList.size() > 0)
				sELArrayList.remove(position);
		}

	}

}
