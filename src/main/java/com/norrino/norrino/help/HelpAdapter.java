/*
 * Feeds a sectioned list where each section has a heading from one array and exactly one body row
 * from the same index of a second array. Body text is parsed as HTML and made link-clickable. Both
 * row kinds reuse the recycled view when one is passed in.
 */
package com.norrino.norrino.help;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.utility.SectionedBaseAdapter;

public class HelpAdapter extends SectionedBaseAdapter {
	
	/**
	 * sectionList and text are parallel arrays: text[i] is the body under heading i, so text must
	 * be at least as long as sectionList.
	 */
	String[] sectionList;
	String[] text;
	
	Context mContext;
	public HelpAdapter(Context mContext, String[] sectionList2, String[] text2){
		this.mContext=mContext;
		sectionList= sectionList2;
		text=text2;
	}
	/**
	 * Rows are rendered straight from the arrays, so no item object or id is provided.
	 */
	@Override
	public Object getItem(int section, int position) {
		return null;
	}

	@Override
	public long getItemId(int section, int position) {
		return 0;
	}

	@Override
	public int getSectionCount() {
		return sectionList.length;
	}

	@Override
	public int getCountForSection(int section) {
		return 1; // only one Item for each section.
	}

	@Override
	public View getItemView(int section, int position, View convertView,
			ViewGroup parent) {
		LinearLayout layout = null;
		if (convertView == null) {
			LayoutInflater inflator = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (LinearLayout) inflator.inflate(
					R.layout.help_list_item, null);
		} else {
			layout = (LinearLayout) convertView;
		}
		TextView Text = (TextView) layout.findViewById(R.id.help_text);
		// LinkMovementMethod lets anchors produced by Html.fromHtml respond to taps; the link
		// spans alone are not clickable.
		Text.setText(Html.fromHtml(text[section]));
		Text.setMovementMethod(LinkMovementMethod.getInstance());
		return layout;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {
		LinearLayout layout = null;
		if (convertView == null) {
			LayoutInflater inflator = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (LinearLayout) inflator.inflate(R.layout.help_list_item_header, null);
		} else {
			layout = (LinearLayout) convertView;
		}
		TextView headerTxt= (TextView) layout.findViewById(R.id.header_text);
		headerTxt.setText(sectionList[section]);
		return layout;
	}
	
	
}
