/*
 * Shows a user's dropped anchors as map markers or as a list inside a child fragment container,
 * with filters for all anchors, today's anchors, or a chosen date range. When no anchor data is
 * loaded yet, the map setup posts a request with token, optional uid and start/end bounds; the
 * handler passes the response to a parser and, once parsing reports back, draws the markers and
 * reveals the filter bar. Filter buttons and the date search act on the shared ParsedData, then
 * redraw either the map markers or the list fragment, depending on currentFrag. Tapping a marker's
 * info window opens a detail screen through the main activity.
 */
package com.norrino.norrino.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.norrino.norrino.parser.GetAnchorsDataParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.SortedListHashMap;
import com.norrino.norrino.utility.UtilityFunctions;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class DroppedAnchorFragment extends BaseFragment implements View.OnClickListener,
		NorrinoConstants, DatePicker.OnDateChangedListener,
		GoogleMap.OnInfoWindowClickListener, MenuItemsFragment.BackStackInterface {
	/**
	 * Null until setUpMapIfNeeded obtains a map; addMarkers and the filter handlers in map mode
	 * call it without checking.
	 */
	GoogleMap gMap;
	ImageView saveLocMapMapBtn, saveLocMapListBtn;
	Button saveLocMapTodayBtn, saveLocMapAllBtn, saveLocMapByDateBtn;
	private Button searchBtn;
	LinearLayout saveLocTopbar2;
	RelativeLayout saveLocTopbar;
	private MovtonPreferences pref;
	/**
	 * Nothing in this class reads or writes this flag; view switching goes through currentFrag.
	 */
	public boolean isMapView = true;
	private DatePicker datePicker;
	/**
	 * Stays null until the first fetch is parsed; initializeMap uses that null to decide between a
	 * network fetch and a redraw.
	 */
	private SortedListHashMap<Integer, HashMap<String, String>> content;
	/**
	 * Rebuilt on every addMarkers call, so onInfoWindowClick only finds markers from the most
	 * recent drawing.
	 */
	private HashMap<Marker, HashMap<String, String>> markerData;
	private ParsedData parsedData = ParsedData.getInstance();
	/**
	 * Either "map" or "list"; it picks which child fragment is shown and which view the filters
	 * refresh, and it is the only value saved in the instance bundle.
	 */
	private String currentFrag = "map";
	private int startYear,startMonth,startDay,endYear,endMonth,endDay;
	/**
	 * Chooses which date triple ("start_date" or "end_date") onDateChanged writes to, and which
	 * one the picker is loaded with.
	 */
	private String currentSource = "start_date";
	private TextView startDayEdt;
	TextView endDayEdt;
	private ImageView startDayBtn,endDayBtn;
	/**
	 * Id of the filter button that counts as applied; it is compared in onActivityCreated and
	 * passed to changeFilterBtnColor as the button to unselect.
	 */
	private int filterBtnResID = R.id.saveLocMapAllBtn;
	private boolean isTopBarVisible = false;
	/**
	 * Request bounds in seconds. The default end is the current time divided by 1000, e.g.
	 * 12,345,678 ms becomes 12,345 s; start "0" means no lower bound.
	 */
	private String uid="",start="0",end=String.valueOf(System.currentTimeMillis() / 1000);
	private boolean isSavedInstance;
	/**
	 * Set by fragmentPoppped; once true, onActivityCreated skips all view setup.
	 */
	private boolean isPopped=false;
	/**
	 * Dispatches on msg.arg1 and drops every message once the fragment is detached. Fetch flow:
	 * 9000 carries the raw response, which is parsed with this same handler; 9002 comes after
	 * parsing and draws the anchors; 9001 and 9003 show an alert and hide the loader.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int result = msg.arg1;
			if(getActivity()!=null){
				if (result == 9000) {
					String response = msg.getData().getString("response");
					new GetAnchorsDataParser(handler).execute(response);
				} else if (result == 9001) {
					showNetworkAlert(String.valueOf(9001), true);
					stopLoader();
				} else if (result == 9002) {
					setUpAnchors();
				}else if (result == 9003) {
					String error = msg.getData().getString("error");
					// One specific error code gets a friendly "no anchors" alert instead of the
					// generic network alert.
					if(error != null && error.equalsIgnoreCase("999001")){
						showNorrinoAlert("No Anchors for you.", "No Anchor!", -1, false, true);
					}else{
						showNetworkAlert(String.valueOf(error), true);
					}
					stopLoader();
				}
			}
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Values that are missing or empty fall back to the field defaults, so a null bundle and a
		// bundle of blank strings give the same request.
		Bundle b = getArguments();
		if(b!=null){
			uid = !TextUtils.isEmpty(b.getString("uid"))?b.getString("uid"):"";
			start = !TextUtils.isEmpty(b.getString("start"))?b.getString("start"):"0";
			end = !TextUtils.isEmpty(b.getString("end"))?b.getString("end"):String.valueOf(System.currentTimeMillis() / 1000);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.saved_location_map_layout,
				container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		/**
		 * Every time activity created
		 * create fragment transaction 
		 * show the proper screen
		 */
		if(!isPopped){
			// Only currentFrag comes from the bundle. The filter selection and top-bar visibility
			// come from the fields, so they carry over only when this same instance rebuilds its
			// view.
			if(savedInstanceState!=null){
				currentFrag = savedInstanceState.getString("currentFrag");
				isSavedInstance = true;
			}
			pref = MovtonPreferences.getPreferenceInstance(getActivity());
			FragmentManager fm = getChildFragmentManager();
			Fragment frag=null;
			if(currentFrag.equalsIgnoreCase("map")) {
				frag = fm.findFragmentByTag("map");
			} else if(currentFrag.equalsIgnoreCase("list")) {
				frag = fm.findFragmentByTag("list");
			}
			// When no child is found under the current tag, a new map fragment is placed under the
			// "map" tag, even if currentFrag is "list".
			if(frag == null){
				Fragment frag1 =  new TransparentSupportMapFragment();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.savedLocationParentContainer, frag1,"map");
				ft.commit();
			}

			// Views must be bound before listeners are set and before the selection states below
			// are applied.
			bindViews();
			setListeners();

			if(filterBtnResID == R.id.saveLocMapAllBtn){
				saveLocMapAllBtn.setSelected(true);
			}
			else if(filterBtnResID == R.id.saveLocMapTodayBtn){
				saveLocMapTodayBtn.setSelected(true);
			}
			else if(filterBtnResID == R.id.saveLocMapByDateBtn){
				saveLocMapByDateBtn.setSelected(true);
			}
			if(isTopBarVisible){
				saveLocTopbar.setVisibility(View.VISIBLE);
			}
			if(currentFrag.equalsIgnoreCase("map")) {
				saveLocMapMapBtn.setSelected(true);
			}else{
				saveLocMapListBtn.setSelected(true);
			}
		}
	}

	private void bindViews() {
		saveLocTopbar = (RelativeLayout) getView().findViewById(R.id.saveLocTopBar);
		saveLocTopbar2 = (LinearLayout) getView().findViewById(R.id.saveLocTopBar2);
		saveLocMapTodayBtn = (Button) getView().findViewById(R.id.saveLocMapTodayBtn);
		saveLocMapAllBtn = (Button) getView().findViewById(R.id.saveLocMapAllBtn);
		saveLocMapByDateBtn = (Button) getView().findViewById(R.id.saveLocMapByDateBtn);
		saveLocMapMapBtn = (ImageView) getView().findViewById(R.id.saveLocMapMapBtn);
		saveLocMapListBtn = (ImageView) getView().findViewById(R.id.saveLocMapListBtn);
		datePicker = (DatePicker) getView().findViewById(R.id.saveLocDatePicker);
		startDayEdt = (TextView) getView().findViewById(R.id.saveLocStartDay);
		endDayEdt = (TextView) getView().findViewById(R.id.saveLocEndDay);
		startDayBtn = (ImageView) getView().findViewById(R.id.saveLocStartDayBtn);
		endDayBtn = (ImageView) getView().findViewById(R.id.saveLocEndDayBtn);
		searchBtn = (Button) getView().findViewById(R.id.saveLocSearchBtn);
		// Re-marks which date field the picker is editing, so this highlight survives a rebuilt
		// view.
		if(currentSource.equals("start_date")){
			startDayBtn.setSelected(true);
			endDayBtn.setSelected(false);
		} else if(currentSource.equals("end_date")){
			startDayBtn.setSelected(false);
			endDayBtn.setSelected(true);
		}
	}
	private void setListeners() {
		saveLocMapTodayBtn.setOnClickListener(this);
		saveLocMapAllBtn.setOnClickListener(this);
		saveLocMapByDateBtn.setOnClickListener(this);
		saveLocMapMapBtn.setOnClickListener(this);
		saveLocMapListBtn.setOnClickListener(this);
		startDayBtn.setOnClickListener(datePickerRelatedListener);
		endDayBtn.setOnClickListener(datePickerRelatedListener);
		searchBtn.setOnClickListener(datePickerRelatedListener);
		startDayEdt.setOnClickListener(datePickerRelatedListener);
		endDayEdt.setOnClickListener(datePickerRelatedListener);
		// Start and end both reset to today on each view setup, so the picker always opens on the
		// current date.
		Calendar c = Calendar.getInstance();
		startDay = endDay = c.get(Calendar.DAY_OF_MONTH);
		startMonth = endMonth = c.get(Calendar.MONTH);
		startYear = endYear = c.get(Calendar.YEAR);
		datePicker.init(startYear, startMonth, startDay, this);

		startDayEdt.setText(new StringBuilder().append(startDay).append("/")
				.append(startMonth + 1).append("/").append(startYear));
		// Both labels show today's date because the start and end fields were just set to the same
		// values.
		endDayEdt.setText(new StringBuilder().append(startDay).append("/")
				.append(startMonth + 1).append("/").append(startYear));
	}

	/**
	 * Expects the container child to be a SupportMapFragment; a new or changed map instance is
	 * configured from scratch, while the same instance only has its markers cleared and redrawn.
	 */
	public void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		//Returns the TransparentSupportMapFragment which is in the savedLocationParentContainer
		Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.savedLocationParentContainer);
		// getMap can return null while the map is not ready, which ends in the toast below.
		GoogleMap map = ((SupportMapFragment) mapFragment).getMap();
		if (gMap == null || gMap != map) {
			gMap = map;
			// Check if we were successful in obtaining the map.
			if (gMap != null) 
				initializeMap();
			else
				Toast.makeText(getActivity(), "Map not ready", Toast.LENGTH_LONG).show();
		} else {
			gMap.clear();
			addMarkers();
		}
	}

	private void initializeMap() {
		gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		gMap.getUiSettings().setCompassEnabled(true);
		gMap.getUiSettings().setZoomControlsEnabled(true);
		gMap.setOnInfoWindowClickListener(this);
		// The first time through, this starts the network fetch. Later map instances reuse the
		// anchors already parsed.
		if(content == null){
			getMarkersLatLon();
		}else{
			addMarkers();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The map is only set up while map mode is active, because the list fragment is not a map
		// fragment.
		if(currentFrag.equalsIgnoreCase("map")) {
			setUpMapIfNeeded();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		FragmentManager fm =  getChildFragmentManager();
		FragmentTransaction ft;
		// Clicks are ignored while either date panel still has an animation attached, so a new
		// slide never starts halfway through another.
		if(saveLocTopbar2.getAnimation()!=null || datePicker.getAnimation()!=null){
			return;
		}
		switch (v.getId()) {
		case R.id.saveLocMapTodayBtn:

			// Re-tapping the active filter does nothing. Otherwise any open date panels slide away
			// and the by-date button loses its highlight.
			if(!v.isSelected()){
				if(saveLocTopbar2.getVisibility() == View.VISIBLE){
					UtilityFunctions.slideOutTop(saveLocTopbar2,null);
					saveLocMapByDateBtn.setSelected(false);
				}
				if(datePicker.getVisibility() == View.VISIBLE){
					UtilityFunctions.slideOutBottom(datePicker,null);
					saveLocMapByDateBtn.setSelected(false);
				}
				// Called only for its effect on the shared ParsedData; the redraw below reads the
				// result back through content's filtered view.
				parsedData.getSavedLocationDataTodaysData();
				if(currentFrag.equals("list")){
					Fragment f = getChildFragmentManager().findFragmentByTag("list");
					if(f!=null){
						((SavedLocationListFragment)f).updateList(content);
					}
				}else if(currentFrag.equals("map")){
					gMap.clear();
					addMarkers();
				}
				// The old filter button is unselected before filterBtnResID moves to the new one.
				changeFilterBtnColor(filterBtnResID,v.getId());
				filterBtnResID = v.getId();

			}

			break;
		case R.id.saveLocMapAllBtn:
			if(!v.isSelected()){
				if(saveLocTopbar2.getVisibility() == View.VISIBLE){
					UtilityFunctions.slideOutTop(saveLocTopbar2,null);
					saveLocMapByDateBtn.setSelected(false);
				}
				if(datePicker.getVisibility() == View.VISIBLE){
					UtilityFunctions.slideOutBottom(datePicker,null);
					saveLocMapByDateBtn.setSelected(false);
				}
				parsedData.getSavedLocationDataAllData();
				if(currentFrag.equals("list")){
					Fragment f = getChildFragmentManager().findFragmentByTag("list");
					if(f!=null){
						((SavedLocationListFragment)f).updateList(content);
					}
				}else if(currentFrag.equals("map")){
					gMap.clear();
					addMarkers();
				}
				changeFilterBtnColor(filterBtnResID,v.getId());
				filterBtnResID = v.getId();
			}

			break;
		case R.id.saveLocMapByDateBtn:
			// Only opens the date panels when they are hidden. filterBtnResID is not changed here;
			// that happens only when a search is run.
			if(saveLocTopbar2.getVisibility() == View.GONE){
				UtilityFunctions.slideInFromTop(saveLocTopbar2,null);
				UtilityFunctions.slideInFromBottom(datePicker,null);
			}
			changeFilterBtnColor(filterBtnResID,v.getId());
			break;
		case R.id.saveLocMapListBtn:
			if(!v.isSelected()){
				currentFrag = "list";
				saveLocMapMapBtn.setSelected(false);
				saveLocMapListBtn.setSelected(true);
				Fragment fragment  = fm.findFragmentByTag("list");
				// An existing list fragment is reused. A new one is told it shows anchors through
				// the "type" argument.
				if(fragment==null){
					fragment = new SavedLocationListFragment();
					Bundle b = new Bundle();
					b.putString("type", "anchor");
					fragment.setArguments(b);
				}
				ft = fm.beginTransaction();
				ft.replace(R.id.savedLocationParentContainer, fragment,"list");
				// Placed on the back stack so Back returns to the previous child view.
				ft.addToBackStack(null);
				ft.commit();
			}
			break;
		case R.id.saveLocMapMapBtn:
			if(!v.isSelected()){
				currentFrag = "map";
				saveLocMapMapBtn.setSelected(true);
				saveLocMapListBtn.setSelected(false);
				Fragment fragment  = fm.findFragmentByTag("map");
				if(fragment==null){
					fragment = new TransparentSupportMapFragment();
				}
				ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.grow_fade_in,R.anim.shrink_to_center);
				ft.replace(R.id.savedLocationParentContainer, fragment,"map");
				ft.addToBackStack(null);
				ft.commit();
				// Runs the replace right away so the map fragment is in the container before
				// setUpMapIfNeeded looks it up by container id.
				fm.executePendingTransactions();
				setUpMapIfNeeded();
				// On a restored instance the setup runs a second time. If the map is unchanged by
				// then, that call clears and redraws the markers.
				if(isSavedInstance){
					setUpMapIfNeeded();
				}
			}
			break;
		}
	}

	/**
	 * Both ids must belong to Buttons in this fragment's view.
	 */
	private void changeFilterBtnColor(int prevResId,int currentResId){
		Button prev = (Button) getView().findViewById(prevResId);
		Button current = (Button) getView().findViewById(currentResId);
		prev.setSelected(false);
		current.setSelected(true);
	}

	/**
	 * Posts a browser-compatible multipart form. uid is sent only when non-empty, while token,
	 * start and end are always sent. The loader starts before the request and is stopped by the
	 * handler on every result path.
	 */
	private void getMarkersLatLon() {
		pref = MovtonPreferences.getPreferenceInstance(getActivity());
		String token = pref.getToken();
		String url = "https://api.example/norrino/getanchors_timestamp.php";
		MultipartEntity mPartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			mPartEntity.addPart("token", new StringBody(token));
			if(!TextUtils.isEmpty(uid))
				mPartEntity.addPart("uid", new StringBody(uid));
			mPartEntity.addPart("start",new StringBody(start));
			mPartEntity.addPart("end",new StringBody(end));
			startLoader();
			new PostNetworkRequest(url, mPartEntity, getActivity(), handler)
			.execute();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs content and gMap to be non-null. Entries are walked from the last filtered index down
	 * to 0, so the camera ends on entry 0. For example, with 3 entries the indexes run 2, 1, 0 and
	 * the view centres on entry 0 at zoom 10.
	 */
	private void addMarkers() {
		LatLng latLng = null;
		int iconId = R.drawable.ic_marker_anchor;
		int size = content.sizeFiltered();
		markerData = new HashMap<Marker, HashMap<String,String>>();
		for (int i = size - 1; i >= 0; i--) {
			HashMap<String, String> savedData = content.getFiltered(i);
			// The marker title is the formatted timestamp followed by a trailing space.
			String name = UtilityFunctions.getDate(savedData.get("timestamp"));
			double lat = Double.parseDouble(savedData.get("lat"));
			double lon = Double.parseDouble(savedData.get("lon"));
			latLng = new LatLng(lat, lon);
			Marker marker = gMap.addMarker(new MarkerOptions().position(latLng)
					.title(new StringBuilder().append(name).append(" ").toString())
					.icon(BitmapDescriptorFactory.fromResource(iconId)));
			marker.showInfoWindow();
			markerData.put(marker,savedData);
		}
		// With no filtered entries, latLng stays null and the camera is left where it was.
		if (latLng != null) {
			// A fresh load animates to the position. A restored instance jumps there instead, and
			// only the first restored draw does this, because the flag is then cleared.
			if(!isSavedInstance)
				gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
			else{
				gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
				isSavedInstance = false;
			}
		}
	}

	/**
	 * Called by the handler once parsing is done. It applies the All filter before drawing, then
	 * shows the filter bar and records that in isTopBarVisible, so a rebuilt view shows the bar
	 * again.
	 */
	public void setUpAnchors(){
		content = parsedData.getSavedLocationData();
		parsedData.getSavedLocationDataAllData();
		addMarkers();
		stopLoader();
		UtilityFunctions.expandScale(saveLocTopbar,null);
		isTopBarVisible = true;
	}

	View.OnClickListener datePickerRelatedListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.saveLocStartDay:
			case R.id.saveLocStartDayBtn:
				currentSource = "start_date";
				// Reloading the picker with the stored date makes it show the field being edited;
				// passing this fragment keeps onDateChanged as the listener.
				datePicker.init(startYear, startMonth, startDay, DroppedAnchorFragment.this);
				endDayBtn.setSelected(false);
				startDayBtn.setSelected(true);
				break;
			case R.id.saveLocEndDay:
			case R.id.saveLocEndDayBtn:
				currentSource = "end_date";
				datePicker.init(endYear, endMonth, endDay, DroppedAnchorFragment.this);
				startDayBtn.setSelected(false);
				endDayBtn.setSelected(true);
				break;
			case R.id.saveLocSearchBtn:
				Calendar cal = Calendar.getInstance();
				// The range runs from the start day at 00:00:00 to the end day at 23:59:59. When
				// both are the same day, it covers that whole day.
				cal.set(startYear, startMonth,startDay, 0, 0, 0);
				long startTimeMilli = cal.getTimeInMillis();
				cal.set(endYear, endMonth,endDay, 23, 59, 59);
				long endTimeMilli = cal.getTimeInMillis();
				parsedData.getSavedLocationDataDataByDate(new Timestamp(startTimeMilli), new Timestamp(endTimeMilli));
				if(currentFrag.equals("list")){
					Fragment f = getChildFragmentManager().findFragmentByTag("list");
					if(f!=null){
						((SavedLocationListFragment)f).updateList(content);
					}
				}
				else if(currentFrag.equals("map")){
					gMap.clear();
					addMarkers();
				}
				UtilityFunctions.slideOutTop(saveLocTopbar2,null);
				UtilityFunctions.slideOutBottom(datePicker,null);
				// This is the only place the by-date filter becomes the applied one; opening the
				// panels alone does not record it.
				filterBtnResID = saveLocMapByDateBtn.getId();
				saveLocMapByDateBtn.setSelected(true);
				break;
			default:
				break;
			}
		}
	};


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("currentFrag", currentFrag);
	}

	/**
	 * Months from DatePicker start at 0, hence the +1 when the label is built. For example,
	 * monthOfYear 0 is shown as 1.
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		if(currentSource.equals("start_date")){
			startDay = dayOfMonth;
			startMonth = monthOfYear;
			startYear = year;
			startDayEdt.setText(new StringBuilder().append(dayOfMonth).append("/")
					.append(monthOfYear + 1).append("/").append(year));
		} else if(currentSource.equals("end_date")){
			endDay = dayOfMonth;
			endMonth = monthOfYear;
			endYear = year;
			endDayEdt.setText(new StringBuilder().append(dayOfMonth).append("/")
					.append(monthOfYear + 1).append("/").append(year));
		}

	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Expects the marker to come from the latest addMarkers call; the detail arguments are
		// copied from its saved row.
		HashMap<String,String> filteredData = markerData.get(marker);
		Fragment frag = new DroppedAnchorDetailFragment();
		Bundle b = new Bundle();
		b.putString("title","Lat: "+filteredData.get("lat")+" Long: "+filteredData.get("lon"));
		b.putString("time", filteredData.get("timestamp"));
		b.putString("lat", filteredData.get("lat"));
		b.putString("lon", filteredData.get("lon"));
		frag.setArguments(b);
		switchFragment(frag, DroppedAnchorDetailFragment.class.getName());
	}

	/**
	 * Does nothing when the fragment is detached or the host is not NorrinoMainActivity.
	 */
	private void switchFragment(Fragment fragment,String tag) {
		if (getActivity() == null)
			return;
		if (getActivity() instanceof NorrinoMainActivity) {
			NorrinoMainActivity mainActivity = (NorrinoMainActivity) getActivity();
			mainActivity.switchContent(fragment, true, false, tag);
		}
	}

	/**
	 * Marks this fragment so its next onActivityCreated skips setup.
	 */
	@Override
	public void fragmentPoppped() {
		isPopped = true;
	}
}
