/*
 * Shows hot spots, and then the users at a chosen hot spot, as a list, building each row from
 * ParsedData and the user's stored current location. The type field picks which data getData
 * reads, which rows the adapter draws and what a tap does. Tapping a hot spot hands its marker to
 * the parent HotSpotParentFragment and posts that spot's user list to the server. The handler
 * takes the reply through HotSpotUsersParser, switches type to the users list, asks the parent to
 * add user markers and rebuilds the list. Tapping a user other than oneself opens that user's
 * profile.
 */
package com.norrino.norrino.maps;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;
import com.norrino.norrino.R;
import com.norrino.norrino.adapters.HotSpotArrayAdapter;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.friends.FriendNonFriendProfileFragment;
import com.norrino.norrino.parser.HotSpotUsersParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.PostNetworkRequest;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class HotSpotListFragment extends BaseFragment implements NorrinoConstants,AdapterView.OnItemClickListener,MenuItemsFragment.BackStackInterface{

	/**
	 * Parallel row lists rebuilt by each getData call; index i in each describes the same
	 * ParsedData entry i, and statusList is filled only for the users list.
	 */
	private ArrayList<String> details,titles,statusList;
	private HotSpotArrayAdapter mAdapter;
	private ListView list;
	private ParsedData data;


	/**
	 * Starts as the hot spot list; the handler switches it to the users list after a parse
	 * succeeds, and setType lets a caller choose it.
	 */
	private String type = "hot_spots_list";
	/**
	 * Set once fragmentPoppped is called, after which onResume no longer rebuilds the adapter or
	 * re-registers the click listener.
	 */
	boolean isPopped = false;
	
	/**
	 * Gets both the network result and, since the parser is given this same handler, the parse
	 * result.
	 */
	Handler hotSpotUsersHandler = new Handler()  {
		@Override
		public void handleMessage(Message msg) {
			if(getActivity()!=null) {
			// arg1 carries the result code of the network request or the parser
			int errorCode = msg.arg1;
			// A 9000 result carries the raw response under "response", which is parsed on the
			// parser's own task before the list changes.
			if (errorCode == 9000) {
				String response = msg.getData().getString("response");
				new HotSpotUsersParser(hotSpotUsersHandler).execute(response);
				
			}else if(errorCode == 9001){
				stopLoader();
			}else if (errorCode == 9002) {
				// The type must change before updateList so getData reads the users data and the
				// adapter is built for user rows.
				type = "hot_spots_users_list";
				Fragment f  =getParentFragment();
				((HotSpotParentFragment)f).addHotSpotUsersMarkers();
				updateList();
				
				stopLoader();
				
			}else if(errorCode == 9003){
				
				stopLoader();
			}
			}

		
					
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.saved_location_list_layout, container, false);

		return rootView;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {


		super.onActivityCreated(savedInstanceState);
	}


	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Does nothing when the fragment is detached or hosted by another activity type.
	 */
	private void switchFragment(Fragment fragment){
		

		if(getActivity() == null )	{
			return;
		}

		if(getActivity() instanceof NorrinoMainActivity )	{	
			NorrinoMainActivity mainActivity = (NorrinoMainActivity) getActivity();
			mainActivity.switchContent(fragment,true,false,fragment.getClass().getName());
		}
	}

	/**
	 * Unlike onResume, it does not set the item click listener.
	 */
	public void updateList() {
		getData();
		mAdapter = new HotSpotArrayAdapter(getActivity(), titles, details, statusList, type);
		list = (ListView) getView().findViewById(R.id.savedLocationList);

		LayoutAnimationController lc = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.anim_slide);       
		list.setLayoutAnimation(lc);
		list.setAdapter(mAdapter);
	}


	private void getData(){
		data = ParsedData.getInstance();
		titles = new ArrayList<String>();
		details = new ArrayList<String>();
		statusList = new ArrayList<String>();
		int size;

		HashMap<String, String> hashMap;
		// Any other type value leaves all three lists empty, giving an empty list.
		if(type.equals("hot_spots_list")){
			size = data.getHotSpotListSize();
			for(int i=0;i<size;i++){
				hashMap = data.getHotSpotsData(i);
				String count = hashMap.get("count");
				double lat = Double.parseDouble(hashMap.get("lat"));
				double lon = Double.parseDouble(hashMap.get("lon"));

				MovtonPreferences prefs = MovtonPreferences.getPreferenceInstance(getActivity());
				
		
				// Without a stored location of at least two values, dist stays null for that row.
				double from[] = prefs.getuserCurrentLocation();
				String dist = null;
				if(from != null && from.length >= 2){
					
					float[] results = new float[5];
					Location.distanceBetween(from[0], from[1], lat, lon, results);
					// distanceBetween puts metres in results[0], so 1234.567 m becomes 1.234567
					// km, is formatted to "1.23" and shown as "1.23 km".
					double distance = results[0]/1000;
					// Locale.US forces a '.' decimal separator so Double.valueOf can parse the
					// formatted text in any device locale.
					DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
					dist = Double.valueOf(twoDForm.format(distance)) + " km";
				}

				DecimalFormat twoDForm = new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.US));
				// Rounds to four places for display, so 12.345678 becomes 12.3457.
				lat = Double.valueOf(twoDForm.format(lat));
				lon = Double.valueOf(twoDForm.format(lon));


				titles.add("Lat: "+ lat+"   Long: "+ lon);
				details.add(count+" "+"active users "+dist+" away");

			}
		}else if(type.equals("hot_spots_users_list")) {
			size = data.getHotSpotUsersListSize();
			
			
			for(int i=0;i<size;i++){
				hashMap = data.getHotSpotUsersData(i);
				String name = hashMap.get("friendname");
				String status = hashMap.get("friendstatus");
				double lat = Double.parseDouble(hashMap.get("lat"));
				double lon = Double.parseDouble(hashMap.get("lon"));
				
				
				double from[] = MovtonPreferences.getPreferenceInstance(
						getActivity()).getuserCurrentLocation();
				
				String dist = null;
				if(from != null && from.length >= 2){
					
					float[] results = new float[5];
					Location.distanceBetween(from[0], from[1], lat, lon, results);
					double distance = results[0]/1000;
					DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
					dist = Double.valueOf(twoDForm.format(distance)) + " km";
				}

				DecimalFormat twoDForm = new DecimalFormat("#.####");


				titles.add(name);
				details.add(dist+" away");
				statusList.add(status);

			}

		}


	}


	@Override
	public void onResume() {
		super.onResume();
		
		// Skipped once the fragment has been popped, so returning to it keeps whatever list it
		// already had.
		if(!isPopped){
		getData();
		mAdapter = new HotSpotArrayAdapter(getActivity(), titles, details, statusList, type);
		list = (ListView) getView().findViewById(R.id.savedLocationList);

		LayoutAnimationController lc = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.anim_slide);       
		list.setLayoutAnimation(lc);
		list.setAdapter(mAdapter);
		
		list.setOnItemClickListener(this);
		}
	}
	

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * The position maps straight to the ParsedData index because getData added the rows in the
	 * same order.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		if(type.equals("hot_spots_list")){
			
			HashMap<String, String> savedData = data.getHotSpotsData(position);
			
			// The marker is passed to the parent before the users request so the map reacts to the
			// same spot being opened.
			Marker m = data.getHotSpotMarkerData(position);
			Fragment f  = getParentFragment();
			if(f != null){
				((HotSpotParentFragment)f).handleOnInfoWindowClick(m);
				getHotSpotUsersLocations(savedData);
				
				
			}
			
		}else if(type.equals("hot_spots_users_list")){
			HashMap<String, String> userData = data.getHotSpotUsersData(position);
			
			// Tapping one's own row does nothing; only other users' profiles open.
			if(!userData.get("uid").contentEquals(data.getStringData("uid"))){
				
			Fragment frag = new FriendNonFriendProfileFragment();
			Bundle b = new Bundle();
			b.putString("uid", userData.get("uid"));
			b.putString("status", userData.get("friendstatus"));
			frag.setArguments(b);
			// Request code 339 lets the profile fragment report back to this fragment.
			frag.setTargetFragment(this,339);
			switchFragment(frag);
			}
		}

	}
	
	
	private void getHotSpotUsersLocations(HashMap<String, String> hotSpot){

		MultipartEntity mPartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		MovtonPreferences prefs = MovtonPreferences.getPreferenceInstance(getActivity());
		String token = prefs.getToken();
		// The hot spot's "users" value is sent unchanged as the userlist part.
		String userlist = hotSpot.get("users");
		try {
			mPartEntity.addPart("token", new StringBody(token));
			mPartEntity.addPart("userlist", new StringBody(userlist));
			mPartEntity.addPart("mobiletype", new StringBody("3"));
			// Called only after every part is built, so an encoding failure never starts the
			// loader; the handler stops it on result codes 9001, 9002 and 9003.
			startLoader();
			new PostNetworkRequest("https://hotspot-api.example/norrino/hotspotuserlist.php",mPartEntity,
					getActivity(), hotSpotUsersHandler).execute();
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

	}


	@Override
	public void fragmentPoppped() {
		// Called through BackStackInterface; isPopped is never set back to false.
		isPopped = true;
	}

}
