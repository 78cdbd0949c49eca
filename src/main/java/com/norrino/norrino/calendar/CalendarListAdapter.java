/*
 * Lists ListItem entries, each row showing the event label with its icon drawn to the left and its
 * count in brackets; rows reuse inflated views through a ListItemHolder kept in the view's tag.
 */
package com.norrino.norrino.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norrino.norrino.R;

import java.util.ArrayList;

public class CalendarListAdapter extends BaseAdapter {
	
	private Context mContext;
	private ArrayList<ListItem> objects;
	
	public CalendarListAdapter(Context context, ArrayList<ListItem> listObject) {
		this.mContext = context;
		this.objects = listObject;
	}
	
	static class ListItemHolder{
		TextView event;
		TextView event_count;
    }
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ListItemHolder Item;
		if (view == null) {
			LayoutInflater  inflater = (LayoutInflater)        
					mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.calendar_list_item, null);
			Item =new ListItemHolder();
			Item.event = (TextView) view.findViewById(R.id.text1);
			Item.event_count = (TextView) view.findViewById(R.id.text2);
			view.setTag(Item);
		}else{
			Item = (ListItemHolder) view.getTag();
		}
		// A null entry leaves a recycled view showing whatever it held before. The count is
		// wrapped in brackets, so 3 appears as (3).
		ListItem i = objects.get(position);
		if (i != null) {
			Item.event.setText(i.getEvent());
			// The icon is a drawable resource id placed on the left; 0 for the other sides means
			// no drawable there.
			Item.event.setCompoundDrawablesWithIntrinsicBounds(i.getImage(), 0, 0, 0);
			Item.event_count.setText("("+i.getEventCount()+")");
		}
		return view;
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

}
