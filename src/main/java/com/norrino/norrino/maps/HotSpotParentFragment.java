/*
 * Shows hotspot clusters as map markers in a child container, with a toggle to a list child
 * fragment and a drill-down into the users of one hotspot. onActivityCreated places the map child,
 * then onResume gets the GoogleMap and either requests hotspots from the server or redraws them
 * from the ParsedData singleton after a restore. Tapping a hotspot's info window hides that marker
 * and requests its users. The reply passes through a parser into addHotSpotUsersMarkers, which
 * switches the info-window listener so that taps open a profile. The back button undoes all of
 * this, and the shared fields type, markerRemoved and currentFrag tell the lifecycle and click
 * code which mode is active.
 */
package com.norrino.norrino.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.friends.FriendNonFriendProfileFragment;
import com.norrino.norrino.parser.HotSpotUsersParser;
import com.norrino.norrino.parser.HotSpotsParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.PostNetworkRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class HotSpotParentFragment extends BaseFragment implements View.OnClickListener,
		MenuItemsFragment.BackStackInterface, NorrinoConstants, GoogleMap.OnInfoWindowClickListener {

	/**
	 * Null until setUpMapIfNeeded gets it from the map child; every marker method below
	 * dereferences it without a check.
	 */
	GoogleMap gMap;

	ImageView hotSpotMapBtn, hotSpotListBtn;

	public boolean isMapView = true;

	/**
	 * Holds either "hot_spots_list" or "hot_spots_users_list"; onResume picks its header text from
	 * it and the list child receives it through setType.
	 */
	public String type = "hot_spots_list";

	/**
	 * Keyed by the marker drawn in addHotSpotsMarkers, so an info-window click can find the parsed
	 * row and its "users" value.
	 */
	private HashMap<Marker, HashMap<String, String>> hotSpotMarkersList;

	/**
	 * Filled in users mode; the users listener reads "uid" and "friendstatus" from it, and
	 * onBackBtn removes every key from the map.
	 */
	private HashMap<Marker, HashMap<String, String>> hotSpotUsersMarkersList;

	private ParsedData data;

	private ImageView mapBackBtn;

	private MovtonPreferences pref;

	/**
	 * The hotspot marker hidden during a drill-down; its position feeds the users header text, and
	 * onBackBtn makes it visible again.
	 */
	private Marker markerRemoved;

	/**
	 * Set when the fragment is restored from saved state; initializeMap then redraws from
	 * ParsedData instead of fetching, and the first marker pass clears it.
	 */
	private boolean isSavedInstance;

	/**
	 * Either "map" or "list"; it is the only value written to the saved state.
	 */
	private String currentFrag = "map";
	
	private TextView hotSpotCount;

	/**
	 * Once fragmentPoppped sets this, onActivityCreated does nothing, so existing child fragments
	 * and bound views are kept.
	 */
	private boolean isPopped = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.hotspot_parent_layout, container,
				false);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(!isPopped) {
			if (savedInstanceState != null) {
				currentFrag = savedInstanceState.getString("currentFrag");
				isSavedInstance = true;
			}

			data = ParsedData.getInstance();
			pref = MovtonPreferences.getPreferenceInstance(getActivity());

			FragmentManager fm = getChildFragmentManager();
			Fragment frag = null;
			// A child is looked up by the tag of the saved mode; if none is found, a new map is
			// placed under tag "map".
			if (currentFrag.equalsIgnoreCase("map")) {
				frag = fm.findFragmentByTag("map");
			} else if (currentFrag.equalsIgnoreCase("list")) {
				frag = fm.findFragmentByTag("list");
			}
			if (frag == null) {
				frag = new TransparentSupportMapFragment();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.hotSpotParentContainer, frag, "map");
				ft.commit();
			}

			// Must run after the view exists because it calls getView(); the count label is looked
			// up in the activity, not in this layout.
			bindViews();
			setListeners();

			if (currentFrag.equalsIgnoreCase("map")) {
				hotSpotMapBtn.setSelected(true);
			} else {
				hotSpotListBtn.setSelected(true);
			}
		}
	}

	private void bindViews() {
		hotSpotCount=(TextView)getActivity().findViewById(R.id.hotSpotsCount);
		hotSpotMapBtn = (ImageView) getView().findViewById(R.id.hotSpotMapMapBtn);
		hotSpotListBtn = (ImageView) getView()
				.findViewById(R.id.hotSpotMapListBtn);
		mapBackBtn = (ImageView) getView().findViewById(R.id.hotSpotsBackBtn);
		
	}

	private void setListeners() {
		hotSpotMapBtn.setOnClickListener(this);
		hotSpotListBtn.setOnClickListener(this);
		mapBackBtn.setOnClickListener(this);
	}

	/**
	 * Assumes the container currently holds the map child, because it casts it to
	 * SupportMapFragment. If getMap returns null, gMap stays null, so the next call tries again.
	 */
	public void setUpMapIfNeeded() {

		Fragment mapFragment = (Fragment) getChildFragmentManager()
				.findFragmentById(R.id.hotSpotParentContainer);
		if (gMap == null) {
			gMap = ((SupportMapFragment) mapFragment).getMap();
			if (gMap != null) {
				initializeMap();
			} else {
				Toast.makeText(getActivity(), "Map not ready",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private void initializeMap() {
		gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		gMap.getUiSettings().setCompassEnabled(true);
		gMap.getUiSettings().setZoomControlsEnabled(true);
		gMap.setOnInfoWindowClickListener(this);
		// A fresh start fetches from the server; a restore reuses the rows still held by
		// ParsedData.
		if (!isSavedInstance) {
			getMarkersLatLon();
		} else {
			addHotSpotsMarkers();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Only in map mode, since setUpMapIfNeeded casts whatever fragment sits in the container.
		if (currentFrag.equalsIgnoreCase("map"))
			setUpMapIfNeeded();
		
		if (type.equals("hot_spots_users_list")) {
			mapBackBtn.setVisibility(View.VISIBLE);
			int size = data.getHotSpotUsersListSize();
			// For a hidden marker at 12.5, 77.6 with 3 users loaded, the text reads "Lat: 12.5
			// Long: 77.6 (3 Users)".
			hotSpotCount.setText("Lat: "+markerRemoved.getPosition().latitude+" Long: "+markerRemoved.getPosition().longitude+" ("+size+" Users)");
		} else {
			int size = data.getHotSpotListSize();
			hotSpotCount.setText("HotSpots("+size+")");
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		FragmentManager fm = getChildFragmentManager();
		switch (v.getId()) {
		case R.id.hotSpotMapListBtn:
			// The selected button marks the current child, so tapping it again does not replace
			// the fragment with itself.
			if (!v.isSelected()) {
				currentFrag = "list";
				hotSpotMapBtn.setSelected(false);
				hotSpotListBtn.setSelected(true);
				Fragment fragment = fm.findFragmentByTag("list");
				if (fragment == null) {
					fragment = new HotSpotListFragment();
				}
				FragmentTransaction ft = fm.beginTransaction();
				((HotSpotListFragment) fragment).setType(type);
				ft.replace(R.id.hotSpotParentContainer, fragment, "list");
				// Both toggles push onto the child back stack, so system back returns to the
				// previous view.
				ft.addToBackStack(null);
				ft.commit();
			}
			break;
		case R.id.hotSpotMapMapBtn:
			if (!v.isSelected()) {
				currentFrag = "map";
				hotSpotMapBtn.setSelected(true);
				hotSpotListBtn.setSelected(false);
				Fragment fragment = fm.findFragmentByTag("map");
				if (fragment == null) {
					fragment = new TransparentSupportMapFragment();
				}
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.grow_from_center, R.anim.shrink_to_center);
				ft.replace(R.id.hotSpotParentContainer, fragment, "map");
				ft.addToBackStack(null);
				ft.commit();
				// Runs the replace at once so that findFragmentById in setUpMapIfNeeded finds the
				// map child in the container.
				fm.executePendingTransactions();
				if(isSavedInstance){
					setUpMapIfNeeded();
				}
			}
			break;
		case R.id.hotSpotsBackBtn:
			onBackBtn();
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the token and a radius of "200", shows the loader and leaves the rest to handler.
	 */
	private void getMarkersLatLon() {
		pref = MovtonPreferences.getPreferenceInstance(getActivity());
		String token = pref.getToken();
		String url = "https://hotspot-server.example/api/cluster.php";
		MultipartEntity mPartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			// StringBody can throw UnsupportedEncodingException; in that case no request is sent
			// and the loader is never started.
			mPartEntity.addPart("token", new StringBody(token));
			mPartEntity.addPart("radius", new StringBody("200"));
			startLoader();
			new PostNetworkRequest(url, mPartEntity, getActivity(), handler)
					.execute();

		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

	}

	/**
	 * HotSpotsParser is given this same handler, so it receives both the network result and the
	 * parser result; arg1 decides whether to parse, draw markers or show an alert.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// Messages that arrive after the fragment has left its activity are dropped.
			if (getActivity() != null) {
				int result = msg.arg1;
				if (result == 9000) {
					String response = msg.getData().getString("response");
					new HotSpotsParser(handler).execute(response);
				} else if (result == 9001) {
					showNetworkAlert("9001", true);
					stopLoader();
				} else if (result == 9002) {
					if (getActivity() != null) {
						addHotSpotsMarkers();
						stopLoader();
					}
				} else if (result == 9003) {
					String error = msg.getData().getString("error");
					// Only the error string "999001" gets the no-hotspots alert; any other error
					// gets the network alert.
					if (error != null && error.equalsIgnoreCase("999001")) {
						showNorrinoAlert("No HotSpots found.", "No HotSpots!",
								-1, false, true);
					} else {
						showNetworkAlert("9001", true);
					}
					stopLoader();
				} else if (result == 9004) {
					showNorrinoAlert("No HotSpots found.", "No HotSpots!", -1,
							false, true);
					stopLoader();
				}
			}

		}
	};

	/**
	 * Builds a fresh marker map on each call and moves the camera to the last row drawn at zoom
	 * 10; with 3 rows the camera centres on the third, and with none it stays put.
	 */
	private void addHotSpotsMarkers() {

		hotSpotMarkersList = new HashMap<Marker, HashMap<String,String>>();	
		HashMap<String, String> savedData;
		LatLng latLng = null;
		int iconId = R.drawable.ic_hot_spot;

		int size = data.getHotSpotListSize();
		hotSpotCount.setText("HotSpots("+size+")");

		for (int i = 0; i < size; i++) {
			savedData = data.getHotSpotsData(i);
			String count = savedData.get("count");
			// Double.parseDouble throws on a missing or malformed "lat" or "lon" value.
			double lat = Double.parseDouble(savedData.get("lat"));
			double lon = Double.parseDouble(savedData.get("lon"));
			latLng = new LatLng(lat, lon);
			Marker marker = gMap.addMarker(new MarkerOptions().position(latLng)
					.title(count + " " + "users")
					.icon(BitmapDescriptorFactory.fromResource(iconId)));
			hotSpotMarkersList.put(marker, savedData);
			// Each marker is also recorded in ParsedData, beside the local map.
			data.insertHotSpotMarkerData(marker);
			marker.showInfoWindow();
		}
		if (latLng != null) {
			// A fresh load animates the camera; a restore jumps there instantly and clears the
			// flag so later loads animate.
			if (!isSavedInstance){
				gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,
						10.0f));
			}
			else{
				gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,
						10.0f));
				isSavedInstance = false;
			}
		}

	}

	/**
	 * Switches to users mode and swaps the info-window listener, so taps now open profiles. Icons
	 * follow friendstatus: "0" gives the non-friend icon, "1" the friend icon and anything else
	 * the self icon.
	 */
	public void addHotSpotUsersMarkers() {
		type = "hot_spots_users_list";
		mapBackBtn.setVisibility(View.VISIBLE);
		gMap.setOnInfoWindowClickListener(listener);

		hotSpotUsersMarkersList = new HashMap<Marker, HashMap<String, String>>();
		HashMap<String, String> savedData;
		LatLng latLng = null;
		String status;
		

		int size = data.getHotSpotUsersListSize();
		// Relies on markerRemoved having been set by the info-window click that started this
		// drill-down.
		hotSpotCount.setText("Lat: "+markerRemoved.getPosition().latitude+" Long: "+markerRemoved.getPosition().longitude+" ("+size+" Users)");
		for (int i = 0; i < size; i++) {
			savedData = data.getHotSpotUsersData(i);
			String name = savedData.get("friendname");
			status = savedData.get("friendstatus");
			int iconId;

			if (status.equals("0")){
				iconId = R.drawable.ic_map_user_nonfriend_small;
			}
			else if (status.equals("1")){
				iconId = R.drawable.ic_map_user_friend_small;
			}
			else {
				iconId = R.drawable.ic_map_user_self_small;
			}
			double lat = Double.parseDouble(savedData.get("lat"));
			double lon = Double.parseDouble(savedData.get("lon"));
			latLng = new LatLng(lat, lon);
			Marker marker = gMap.addMarker(new MarkerOptions().position(latLng)
					.title(name)
					.icon(BitmapDescriptorFactory.fromResource(iconId)));
			hotSpotUsersMarkersList.put(marker, savedData);
			marker.showInfoWindow();
		}
		if (latLng != null) {
			if (!isSavedInstance){
				gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,
						10.0f));
			}
			else{
				gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,
						10.0f));
				isSavedInstance = false;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Markers are not saved; after a restore they are redrawn from the ParsedData singleton.
		outState.putString("currentFrag", currentFrag);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Hides the tapped hotspot and requests the users named in its row's "users" value.
		markerRemoved = marker;
		HashMap<String, String> hotSpotData = hotSpotMarkersList.get(marker);
		marker.setVisible(false);
		getHotSpotUsersLocations(hotSpotData);

	}

	public void handleOnInfoWindowClick(Marker marker) {
		markerRemoved = marker;
		marker.setVisible(false);
	}

	/**
	 * Active only in users mode. A tap on the current user's own marker (its uid equals the stored
	 * "uid") does nothing; any other opens a profile with uid and status, with this fragment as
	 * target.
	 */
	GoogleMap.OnInfoWindowClickListener listener = new GoogleMap.OnInfoWindowClickListener() {

		@Override
		public void onInfoWindowClick(Marker marker) {
			HashMap<String, String> userData = hotSpotUsersMarkersList
					.get(marker);
			if (!userData.get("uid").contentEquals(data.getStringData("uid"))) {
				FriendNonFriendProfileFragment frag = new FriendNonFriendProfileFragment();
				Bundle b = new Bundle();
				b.putString("uid", userData.get("uid"));
				b.putString("status", userData.get("friendstatus"));
				frag.setArguments(b);
				frag.setTargetFragment(HotSpotParentFragment.this,
						339);
				switchFragment(frag);
			}
		}
	};

	/**
	 * Does nothing when detached or when the host is not a NorrinoMainActivity.
	 */
	private void switchFragment(Fragment fragment) {
		if (getActivity() == null)
			return;

		if (getActivity() instanceof NorrinoMainActivity) {
			NorrinoMainActivity ra = (NorrinoMainActivity) getActivity();
			ra.switchContent(fragment, true, false, null);
		}
	}

	/*
	 * This method will get locations for all users in the hotspot
	 */

	private void getHotSpotUsersLocations(HashMap<String, String> hotSpot) {
		// Posts the token, the hotspot's user list and a mobiletype of "3"; the reply goes to
		// hotSpotUsersHandler.
		MultipartEntity mPartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		String token = pref.getToken();
		String userlist = hotSpot.get("users");
		try {
			mPartEntity.addPart("token", new StringBody(token));
			mPartEntity.addPart("userlist", new StringBody(userlist));
			mPartEntity.addPart("mobiletype", new StringBody("3"));
			startLoader();
			new PostNetworkRequest(
					"https://hotspot-server.example/api/hotspotuserlist.php",
					mPartEntity, getActivity(), hotSpotUsersHandler).execute();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Follows the same pattern as handler, with HotSpotUsersParser posting back here; arg1 9003
	 * only hides the loader.
	 */
	Handler hotSpotUsersHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (getActivity() != null) {
				int result = msg.arg1;
				if (result == 9000) {
					String response = msg.getData().getString("response");
					new HotSpotUsersParser(hotSpotUsersHandler).execute(response);
				} else if (result == 9001) {
					showNetworkAlert("9001", false);
					stopLoader();
				} else if (result == 9002) {
					addHotSpotUsersMarkers();
					stopLoader();
				} else if (result == 9003) {
					stopLoader();
				}
			}
		}
	};

	/**
	 * Expects a drill-down to have run, because it uses hotSpotUsersMarkersList and markerRemoved.
	 */
	private void onBackBtn() {
		type = "hot_spots_list";
		Set<Marker> keys = hotSpotUsersMarkersList.keySet();
		for (Marker m : keys)
			m.remove();

		int size = data.getHotSpotListSize();
		hotSpotCount.setText("HotSpots("+size+")");

		// Clearing the users rows in ParsedData keeps later counts and list contents on hotspots.
		data.freeHotSpotUsersList();
		markerRemoved.setVisible(true);
		markerRemoved.showInfoWindow();
		mapBackBtn.setVisibility(View.INVISIBLE);
		gMap.setOnInfoWindowClickListener(this);
		
		// In list mode the container holds the list child, so it is told the new type and
		// refreshed.
		if(currentFrag.equals("list")){
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.hotSpotParentContainer);
			if(fragment != null) {
				((HotSpotListFragment)fragment).setType(type);
				((HotSpotListFragment)fragment).updateList();
			}
		}
	}

	// Marks this fragment as popped so onActivityCreated skips re-initialisation
	@Override
	public void fragmentPoppped() {
		isPopped = true;
		
	}
}
