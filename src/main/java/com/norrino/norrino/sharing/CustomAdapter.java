/*
 * Lists every value of SocialAuth's Provider enum, in declaration order, as a one-line row using
 * the platform's simple_list_item_1 layout.
 */
package com.norrino.norrino.sharing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthAdapter.Provider;

/**
 * The list of share providers: a row per SocialAuth provider; a tap authorizes it, and the
 * adapter's DialogListener then gets the provider's name.
 */
public class CustomAdapter extends BaseAdapter {

	private Context mContext;
	private SocialAuthAdapter adapter;
	private Provider[] providers = Provider.values();

	public CustomAdapter(Context context, SocialAuthAdapter adapter) {
		mContext = context;
		this.adapter = adapter;
	}

	@Override
	public int getCount() {
		return providers.length;
	}

	@Override
	public Object getItem(int position) {
		return providers[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
		String name = providers[position].name();
		((TextView) convertView.findViewById(android.R.id.text1)).setText(name.charAt(0)
				+ name.substring(1).toLowerCase());
		// The listener is set on every getView call, recycled rows included, so each row
		// authorizes the provider at its current position and not the one it was first built for.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				adapter.authorize(mContext, providers[position]);
			}
		});
		return convertView;
	}
}
