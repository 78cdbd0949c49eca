/*
 * Shows a list of either saved locations or dropped anchors, both read from the shared ParsedData
 * saved-location set, and opens a detail screen for a tapped row. onCreateView reads the "type"
 * and "uid" arguments and sets up the list, and getData turns the filtered records into parallel
 * title and timestamp lists for the adapter. onResume and updateList rebuild the adapter and use
 * the list view, so they must run after onCreateView. A tap packs that row's fields into a Bundle
 * for a new detail fragment and hands it to the main activity.
 */
package com.norrino.norrino.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.norrino.norrino.R;
import com.norrino.norrino.adapters.SavedLocationListAdapter;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.SortedListHashMap;

import java.util.ArrayList;
import java.util.HashMap;

public class SavedLocationListFragment extends Fragment implements NorrinoConstants{

	private ParsedData data;
	/**
	 * Kept parallel to timeStamps: index i of both lists describes filtered row i.
	 */
	private ArrayList<String> titles;
	private ArrayList<String> timeStamps;

	private ListView list;
	private SavedLocationListAdapter mAdapter; 

	/**
	 * onCreateView replaces this with the "type" argument, which must be present or the type
	 * checks below fail.
	 */
	private String type ="location";
	
	private String uid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Bundle b = getArguments(); 
		type = b.getString("type");
		// A missing or empty uid is stored as an empty string, so the value forwarded to the
		// detail screen is never null.
		uid = TextUtils.isEmpty(b.getString("uid")) ? "": b.getString("uid");

		data = ParsedData.getInstance();

		View rootView = inflater.inflate(R.layout.saved_location_list_layout,
				container, false);
		
		list = (ListView) rootView.findViewById(R.id.savedLocationList);
		
		ImageView empty = (ImageView) rootView.findViewById(R.id.empty);
		list.setEmptyView(empty);
		
		
		// Only "location" and "anchor" get an empty-state image; any other type keeps the layout's
		// default.
		if (type.equals("location"))
			empty.setImageResource(R.drawable.ic_no_locations);
		else if (type.equals("anchor"))
			empty.setImageResource(R.drawable.ic_no_anchors);
		
		LayoutAnimationController lc = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.anim_slide);
		list.setLayoutAnimation(lc);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Fragment frag = null;
				if(type.equals("location")){
					frag=new SavedLocDetailFragment();
					SortedListHashMap<Integer, HashMap<String, String>> filteredData=data.getSavedLocationData();
					// The clicked position indexes the same filtered order getData used to build
					// the rows, so the tapped row and the record match.
					HashMap<String, String> hashMap=filteredData.getFiltered(position);
					Bundle b=new Bundle();
					b.putString("title", hashMap.get("name"));
					b.putString("time", hashMap.get("timestamp"));
					b.putString("detail", hashMap.get("desc"));
					b.putString("lat", hashMap.get("lat"));
					b.putString("lon", hashMap.get("lon"));
					b.putString("locId", hashMap.get("id"));
					b.putString("privacy", hashMap.get("privacy"));
					b.putString("checkin", hashMap.get("checkin"));
					// Bundle values are all strings, so the position is sent as text, e.g. 3
					// becomes "3".
					b.putString("position",position+"");
					b.putString("uid",uid);
					frag.setArguments(b);
				}
					
				else if (type.equals("anchor")){
					
					frag = new DroppedAnchorDetailFragment();
					SortedListHashMap<Integer, HashMap<String, String>> filteredData = data.getSavedLocationData();
					HashMap<String, String> hashMap = filteredData.getFiltered(position);
			
					Bundle b=new Bundle(); 		
					// Anchors have no name, so the title is built from coordinates: lat 12.5 and
					// lon 3.1 give "Lat: 12.5 Long: 3.1".
					b.putString("title", "Lat: "+hashMap.get("lat")+ " " + "Long: "+ hashMap.get("lon"));
					b.putString("time", hashMap.get("timestamp"));
					b.putString("lat", hashMap.get("lat"));
					b.putString("lon", hashMap.get("lon"));
					frag.setArguments(b);								
				}
				
				switchFragment(frag);
			}
		});
		
		return rootView;
	}

	private void switchFragment(Fragment fragment) {
		// The tap only navigates when the fragment is attached to NorrinoMainActivity.
		if (getActivity() != null && getActivity() instanceof NorrinoMainActivity) {
			NorrinoMainActivity activity = (NorrinoMainActivity) getActivity();
			activity.switchContent(fragment, true, false, fragment.getClass().getName());
		}
	}

	/**
	 * onCreateView overwrites this, so it only affects later clicks, onResume and updateList.
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Rebuilds both lists from scratch on each call, so earlier entries never linger.
	 */
	private void getData(SortedListHashMap<Integer, HashMap<String, String>> dataList) {

		titles=new ArrayList<String>();
		timeStamps = new ArrayList<String>();
		int size=dataList.sizeFiltered();
		for(int i=0;i<size;i++){


			if(type.equals("location")){

				HashMap<String, String> hashMap=dataList.getFiltered(i);
				String name=hashMap.get("name");
				// A name that is the text "null" or only whitespace is shown as "Unknown
				// Location".
				if(name.equalsIgnoreCase("null") || name.trim().equals(""))
					name="Unknown Location";
				titles.add(name);
				timeStamps.add(hashMap.get("timestamp"));
			}
			else if (type.equals("anchor")){

				HashMap<String, String> hashMap=dataList.getFiltered(i);
				String name="Lat: "+ hashMap.get("lat") + " " + "Long: "+ hashMap.get("lon");
				if(name.equalsIgnoreCase("null") || name.trim().equals(""))
					name="Unknown Location";
				titles.add(name);
				timeStamps.add(hashMap.get("timestamp"));

			}
			else if (type.equals("trophy")){

			}

		}	



	}

	public void updateList(SortedListHashMap<Integer, HashMap<String, String>> updatedData){
		getData(updatedData);
		mAdapter = new SavedLocationListAdapter(getActivity(), titles, timeStamps, type);

		// The animation is reloaded so the newly set rows animate in.
		LayoutAnimationController lc = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.anim_slide);
		list.setLayoutAnimation(lc);	

		list.setAdapter(mAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds on every resume, so changes made on a detail screen show when returning; a
		// "trophy" type adds no rows.
		if (type.equals("location")) {
			getData(data.getSavedLocationData());
		}else if (type.equals("anchor")) {
			getData(data.getSavedLocationData());
		}else if (type.equals("trophy")) {

		}

		mAdapter = new SavedLocationListAdapter(getActivity(), titles, timeStamps, type);

		list.setAdapter(mAdapter);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing extra is saved; type and uid come back from the fragment arguments on
		// recreation.
		super.onSaveInstanceState(outState);
	}
}
