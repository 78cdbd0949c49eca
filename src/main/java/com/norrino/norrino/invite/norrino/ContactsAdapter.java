/*
 * Binds contact rows from a contacts cursor: name, a rounded photo loaded asynchronously from the
 * contact's photo URI, and a selection checkmark. Selection lives in a list of contact-id strings
 * updated through setSelected. bindView restores each row's checkmark from that list, because list
 * rows are recycled across contacts.
 */
package com.norrino.norrino.invite.norrino;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.utility.UtilityFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class ContactsAdapter extends CursorAdapter {
	private final LayoutInflater mInflater;
	private Context mContext;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ArrayList<String> sELArrayList = new ArrayList<String>();

	public ContactsAdapter(Context context, Cursor cursor) {
		// The third argument turns on auto-requery, so changes in the contacts provider refresh
		// the cursor.
		super(context, cursor, true);
		mInflater = LayoutInflater.from(context);
		mContext = context;
		imageLoader = ImageLoader.getInstance();
		// RGB_565 halves per-pixel memory compared with ARGB_8888, and IN_SAMPLE_INT downsamples
		// by integer factors. resetViewBeforeLoading clears the recycled image so another
		// contact's photo does not linger.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showStubImage(R.drawable.ic_stub).resetViewBeforeLoading()
				.cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(UtilityFunctions.d2p(context, 4)))
				.build();
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		// A fresh holder is built and attached on every bind, so the tag always matches the
		// contact currently shown in this view.
		ContactListItemHolder Item = new ContactListItemHolder();
		Item.displayName = (TextView) v.findViewById(R.id.frnd_name);
		Item.displayPic = (ImageView) v.findViewById(R.id.frnd_pic);
		Item.selected = (ImageView) v.findViewById(R.id.selected);
		Item.background = (LinearLayout) v.findViewById(R.id.item);
		v.setTag(Item);
		String name = cursor.getString(cursor
				.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		int id = (cursor.getInt(cursor
				.getColumnIndex(ContactsContract.Contacts._ID)));
		// Appends the photo directory to the contact URI, so contacts/42 becomes
		// contacts/42/photo.
		Uri photoUri = Uri.withAppendedPath(
				ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI, id),
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		Item.displayName.setText(name);
		imageLoader.displayImage(photoUri.toString(), Item.displayPic, options);
		Item.id= id +"";
		int position =cursor.getPosition();
		// Both the checkmark and the background are set in each branch; otherwise a recycled view
		// would keep the previous contact's state.
		if(sELArrayList.contains(Item.id)){
			Item.selected.setVisibility(View.VISIBLE);
			Item.background.setEnabled(true);
		}else{
			Item.selected.setVisibility(View.INVISIBLE);
			Item.background.setEnabled(false);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = mInflater.inflate(R.layout.friend_list_item, parent,
				false);
		return view;
	}

	static class ContactListItemHolder {
		TextView displayName;
		ImageView displayPic, selected;
		String id;
		LinearLayout background;
	}
	
	/**
	 * The argument is a contact id string, not a list position; selecting appends it and
	 * deselecting removes its first occurrence.
	 */
	public void setSelected(String position, boolean selected){
		if(selected){
			sELArrayList.add(position);
		}else if(!selected){
			sELArrayList.remove(sELArrayList.indexOf(position));
		}
	}
}
