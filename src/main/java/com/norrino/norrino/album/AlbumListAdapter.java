/*
 * Supplies album names to a list widget, one row per name, and marks the row whose name equals the
 * current album. setData must run before the list is shown, because getCount and getView read that
 * list directly; setAlbum changes which row gets the mark.
 */
package com.norrino.norrino.album;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrino.norrino.R;

import java.util.ArrayList;

public class AlbumListAdapter extends BaseAdapter {

	private ArrayList<String> albumList;
	private String albumName;

	private Context mContext;

	private LayoutInflater inflater;

	AlbumListAdapter(Context context, String albumName) {
		this.mContext = context;
		this.inflater = LayoutInflater.from(context);
		this.albumName = albumName;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		AlbumListItemHolder Item = null;
		// A row is inflated only when no recycled view is offered; its child views are cached in a
		// holder tag so that later binds skip the lookups.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.album_list_item, null);
			Item = new AlbumListItemHolder();
			Item.albumName = (TextView) v.findViewById(R.id.album_name);
			Item.selected = (ImageView) v.findViewById(R.id.selected);
			v.setTag(Item);
		} else {
			Item = (AlbumListItemHolder) v.getTag();
		}

		String name = albumList.get(position);
		if (name != null) {
			Item.albumName.setText(name);
		}
		// The else branch matters because a recycled row may still show the mark from its previous
		// name.
		if (name != null && name.contentEquals(albumName))
			Item.selected.setVisibility(View.VISIBLE);
		else
			Item.selected.setVisibility(View.INVISIBLE);
		return v;
	}

	@Override
	public int getCount() {
		return albumList.size();
	}

	@Override
	public Object getItem(int position) {
		// Every position yields null here and 0 below, so callers must read names from the list
		// given to setData.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	static class AlbumListItemHolder {
		TextView albumName;
		ImageView selected;
	}

	public void setData(ArrayList<String> albumList) {
		this.albumList = albumList;
	}

	public void setAlbum(String album) {
		this.albumName = album;
	}
}
