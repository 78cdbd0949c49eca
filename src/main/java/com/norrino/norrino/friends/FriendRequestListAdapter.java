package com.norrino.norrino.friends;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.data.ParsedData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

/**
 * FriendRequestListAdapter is the custom adapter class to set the friend
 * requests on the ListView in the FriendRequestFragment class.
 * 
 * @See FriendRequestFragment
 * 
 */

public class FriendRequestListAdapter extends BaseAdapter {

	private ArrayList<Friend> friends = new ArrayList<Friend>();
	private Context mContext;
	private ParsedData data;
	private boolean check;
	private  ImageLoader imageLoader;
	private DisplayImageOptions options;


	
	private LayoutInflater inflater;

	public FriendRequestListAdapter(Context context) {
		mContext = context;
		data = ParsedData.getInstance();
		check = getAllCheck();
		friends = InitListViewData();
		imageLoader=ImageLoader.getInstance();
		options=new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.cacheInMemory()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.displayer(new RoundedBitmapDisplayer(10))
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		

		inflater = LayoutInflater.from(context);

	}
	
	
	
	
	/**
	 * InitListViewData() function of this class is used to initiate the data to
	 * the list view
	 * 
	 * @return
	 */

	public ArrayList<Friend> InitListViewData() {

		ArrayList<Friend> frnds = data.getFriendRequestListData();

		return frnds;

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
		RequestListItemHolder Item;

		if (v == null) {

			v = inflater.inflate(R.layout.friend_request_list_item, null);

			Item = new RequestListItemHolder();
			Item.frndName = (TextView) v.findViewById(R.id.friendName);
			Item.frnd_pic = (ImageView) v.findViewById(R.id.friendImage);
			Item.selected = (CheckBox) v.findViewById(R.id.checkBox);
			v.setTag(Item);

		} else {

			Item = (RequestListItemHolder) v.getTag();

		}

		Friend i = friends.get(position);
		if (i!= null) {

			Item.frndName.setText(i.getuserName());
			
			imageLoader.displayImage(i.getImageUrl(),Item.frnd_pic, options);
			Item.frndId = i.getId();
			Item.selected.setFocusable(false);
			Item.selected.setClickable(false);

			if (check) {

				Item.selected.setChecked(true);
			} else {
				Item.selected.setChecked(false);
			}

		}

		return v;
	}

	/**
	 * setAllCheck() function is just used to set the status of allCheck
	 * 
	 * @param check
	 */

	public void setAllCheck(boolean check) {

		this.check = check;
	}

	/**
	 * getAllCheck() function of this class is used to return the status of the
	 * all check
	 * 
	 * @return check
	 */

	public boolean getAllCheck() {

		return this.check;
	}

	static class RequestListItemHolder {

		TextView frndName;
		ImageView frnd_pic;
		CheckBox selected;
		String frndId;
	}


}
