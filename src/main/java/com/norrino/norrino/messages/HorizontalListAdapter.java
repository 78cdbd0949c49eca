/*
 * Shows invited friends as a horizontal row of rounded pictures, each with a name that can be
 * shown or hidden per position. setInvitedData supplies the friend ids and resets a parallel
 * visibility array. getView looks each id up in FriendsDatabase for the name and image URL, and
 * loads the picture through the shared ImageLoader. makeVisible and makeInvisible flip one flag
 * and redraw, so setInvitedData must run before them and before rows are drawn.
 */
package com.norrino.norrino.messages;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.database.FriendsDatabase;
import com.norrino.norrino.friends.Friend;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class HorizontalListAdapter extends BaseAdapter
{

	@SuppressWarnings("unused")
	private boolean[] isVisible;

	private Context mContext;
	private ArrayList<String> invited;

	private LayoutInflater inflater;

	// Utility
	private ParsedData data;

	// Image Loader
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	@SuppressWarnings("deprecation")
	public HorizontalListAdapter(Context context)
	{
		mContext = context;
		imageLoader = ImageLoader.getInstance();
		// While loading, a stub is shown; an empty URL gets a placeholder. Images are cached in
		// memory and on disk, drawn with corner radius 20, subsampled and decoded as RGB_565.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty).cacheInMemory()
				.cacheOnDisc()
				.displayer(new RoundedBitmapDisplayer(20))
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		inflater = LayoutInflater.from(context);
		data = ParsedData.getInstance();

	}

	@Override
	public View getView(int position, View convertView, android.view.ViewGroup parent)
	{
		View v = convertView;
		MsgFrndListItemHolder Item;
		// Recycled rows reuse the holder kept in the tag instead of looking the views up again.
		if (v == null)
		{
			v = inflater.inflate(R.layout.message_horizontal_list_item, null);
			Item = new MsgFrndListItemHolder();

			Item.frndName = (TextView) v.findViewById(R.id.username);
			Item.frnd_pic = (ImageView) v.findViewById(R.id.userimage);
			v.setTag(Item);
		} else
		{
			Item = (MsgFrndListItemHolder) v.getTag();

		}

		String i = invited.get(position);
		// A null id skips filling, so a recycled row keeps its previous content.
		if (i != null)
		{
			FriendsDatabase db = new FriendsDatabase(mContext);
			Friend frnd = db.getFriend(i);

			Item.frndName.setText(frnd.getuserName());
			imageLoader.displayImage(frnd.getImageUrl(), Item.frnd_pic, options);
			Item.frndId = frnd.getId();

			if (isVisible[position])
				Item.frndName.setVisibility(View.VISIBLE);
			else
				Item.frndName.setVisibility(View.GONE);
		}

		return v;
	}

	public void makeVisible(int pos)
	{
		isVisible[pos] = true;
		notifyDataSetChanged();
	}

	public boolean isVisible(int pos)
	{
		return isVisible[pos];
	}

	public void makeInvisible(int pos)
	{
		isVisible[pos] = false;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return invited == null ? 0 : invited.size();
	}

	@Override
	public Object getItem(int position)
	{
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	public void setInvitedData(ArrayList<String> data)
	{
		invited = data;
		// New data starts with every name hidden.
		isVisible = new boolean[data.size()];
	}

	static class MsgFrndListItemHolder
	{
		String frndId;
		ImageView frnd_pic;
		TextView frndName;
	}

}
