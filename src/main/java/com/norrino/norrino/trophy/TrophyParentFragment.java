/*
 * Fetches a user's trophies from the server and shows them either in a child list fragment or as
 * Google map markers, with filters for all, today or a picked date range. The first setup clears
 * cached photo data, posts a multipart request and installs the list child. The shared handler
 * sends the reply to PhotosDataParser and, on later messages, fills the list and stops the loader.
 * Every filter reads a subset from the ParsedData singleton and sends it to
 * TrophyListFragment.updateList or redraws the markers, depending on currentFrag. The map path
 * expects a map fragment to already sit in the container before setUpMapIfNeeded runs.
 */
package com.norrino.norrino.trophy;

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
import com.norrino.norrino.maps.TransparentSupportMapFragment;
import com.norrino.norrino.parser.PhotosDataParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.utility.ParceableSparseArray;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.UtilityFunctions;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class TrophyParentFragment extends BaseFragment implements
		View.OnClickListener, NorrinoConstants, DatePicker.OnDateChangedListener,
		GoogleMap.OnInfoWindowClickListener, MenuItemsFragment.BackStackInterface {
	GoogleMap gMap;
	/**
	 * Says which bound the date picker edits, "start_date" or "end_date"; onDateChanged writes
	 * only into that set of fields.
	 */
	private String currentSource = "start_date";
	/**
	 * Id of the filter button shown as selected; onActivityCreated reads it to restore the
	 * highlight when the view is rebuilt.
	 */
	private int filterBtnResID = R.id.saveLocMapAllBtn;
	private ParsedData data;
	private DatePicker datePicker;
	private MovtonPreferences pref;
	/**
	 * Each marker added in map mode, keyed to the row map it was drawn from; addMarkers replaces
	 * the whole map on every non-null call.
	 */
	private HashMap<Marker, HashMap<String, Object>> markerData;
	private TextView startDayEdt;
	private TextView endDayEdt;
	Button btnToday;
	Button btnAll;
	Button btnByDate;
	ImageView btnMapFragment;
	ImageView btnListFragment;
	private ImageView startDayBtn;
	private ImageView endDayBtn;
	private int startYear;
	private int startMonth;
	private int startDay;
	private int endYear;
	private int endMonth;
	private int endDay;
	private Button searchBtn;
	public boolean isMapView = true;

	RelativeLayout saveLocTopbar;
	LinearLayout saveLocTopbar2;

	boolean isTopBarVisible = false;

	/**
	 * Tag of the visible child, "list" or "map"; every refresh branch checks it to choose between
	 * updating the list and redrawing markers.
	 */
	private String currentFrag = "list";
	private String uid = "";
	/**
	 * Range bounds sent to the server as strings of epoch seconds; "0" means no lower bound. For
	 * example, 12345678 ms divided by 1000 gives "12345".
	 */
	private String start = "0";
	private String end = String.valueOf(System.currentTimeMillis() / 1000);

	private boolean isSavedInstance;
	private boolean isPopped = false;

	/**
	 * msg.arg1 selects the branch. 9000 passes the response string to a new PhotosDataParser built
	 * on this same handler. 9001 shows a network alert with the code as text. 9002 reveals the top
	 * bar and loads the full set into the list. Every branch except 9000 stops the loader.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int result = msg.arg1;
			if (result == 9000) {
				String response = msg.getData().getString("response");
				new PhotosDataParser(handler).execute(response);
			} else if (result == 9001) {
				showNetworkAlert(String.valueOf(9001));
				stopLoader();
			} else if (result == 9002) {
				isTopBarVisible = true;
				UtilityFunctions.expandScale(saveLocTopbar, null);
				ParceableSparseArray updatedData = data
						.getTrophiesDataAllData();
				// Only the list child is refreshed here; in map mode the markers are drawn later
				// by setUpMapIfNeeded.
				if (currentFrag.equals("list")) {
					Fragment f = getChildFragmentManager().findFragmentByTag(
							"list");
					if (f != null)
						((TrophyListFragment) f).updateList(updatedData);
				}
				stopLoader();

			} else if (result == 9003) {
				stopLoader();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing or empty "start" and "end" arguments fall back to 0 and the current time in
		// seconds, so the request always sends both bounds.
		Bundle b = getArguments();
		if (b != null) {
			uid = b.getString("uid");
			start = TextUtils.isEmpty(b.getString("start")) ? "0" : b
					.getString("start");
			end = TextUtils.isEmpty(b.getString("end")) ? String
					.valueOf(System.currentTimeMillis() / 1000) : b.getString("end");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the child tag is saved; the filter choice, the dates and the top-bar flag start
		// again from their declared defaults when the fragment is recreated.
		outState.putString("currentFrag", currentFrag);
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
		// After fragmentPoppped has been called, the whole setup is skipped, so no new request is
		// sent and no views are rebound.
		if (!isPopped) {
			if (savedInstanceState != null) {
				currentFrag = savedInstanceState.getString("currentFrag");
				// Marks a restored state so the first marker pass moves the camera instantly
				// instead of animating it.
				isSavedInstance = true;
			}
			data = ParsedData.getInstance();
			pref = MovtonPreferences.getPreferenceInstance(getActivity());
			FragmentManager fm = getChildFragmentManager();
			Fragment frag = null;
			if (currentFrag.equalsIgnoreCase("map")) {
				frag = fm.findFragmentByTag("map");
			} else if (currentFrag.equalsIgnoreCase("list")) {
				frag = fm.findFragmentByTag("list");
			}
			// With no child under the current tag, the screen starts fresh: the cached data is
			// cleared, a new request is sent and the list is installed under the "list" tag,
			// whatever currentFrag holds.
			if (frag == null) {
				data.freePhotoData();
				getMarkersLatLon();
				frag = new TrophyListFragment();
				Bundle b = new Bundle();
				frag.setArguments(b);
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.savedLocationParentContainer, frag, "list");
				ft.commit();
			}
			// Binding must come after the view exists, because bindViews and setListeners call
			// getView().
			bindViews();
			setListeners();
			if (filterBtnResID == R.id.saveLocMapAllBtn) {
				btnAll.setSelected(true);
			} else if (filterBtnResID == R.id.saveLocMapTodayBtn) {
				btnToday.setSelected(true);
			} else if (filterBtnResID == R.id.saveLocMapByDateBtn) {
				btnByDate.setSelected(true);
			}
			// Only sets the bar visible; the bar is never hidden here, so its hidden state comes
			// from elsewhere.
			if (isTopBarVisible) {
				saveLocTopbar.setVisibility(View.VISIBLE);
			}
			if (currentFrag.equalsIgnoreCase("map")) {
				btnMapFragment.setSelected(true);
			} else {
				btnListFragment.setSelected(true);
			}
		}
	}

	private void bindViews() {
		saveLocTopbar = (RelativeLayout) getView().findViewById(
				R.id.saveLocTopBar);
		saveLocTopbar2 = (LinearLayout) getView().findViewById(
				R.id.saveLocTopBar2);
		btnToday = (Button) getView().findViewById(R.id.saveLocMapTodayBtn);
		btnAll = (Button) getView().findViewById(R.id.saveLocMapAllBtn);
		btnByDate = (Button) getView().findViewById(R.id.saveLocMapByDateBtn);
		btnMapFragment = (ImageView) getView().findViewById(
				R.id.saveLocMapMapBtn);
		btnListFragment = (ImageView) getView().findViewById(
				R.id.saveLocMapListBtn);
		datePicker = (DatePicker) getView().findViewById(R.id.saveLocDatePicker);
		startDayEdt = (TextView) getView().findViewById(R.id.saveLocStartDay);
		endDayEdt = (TextView) getView().findViewById(R.id.saveLocEndDay);
		startDayBtn = (ImageView) getView().findViewById(R.id.saveLocStartDayBtn);
		endDayBtn = (ImageView) getView().findViewById(R.id.saveLocEndDayBtn);
		searchBtn = (Button) getView().findViewById(R.id.saveLocSearchBtn);
		// The start or end icon is highlighted to match the bound the picker will edit.
		if (currentSource.equals("start_date")) {
			startDayBtn.setSelected(true);
			endDayBtn.setSelected(false);
		} else if (currentSource.equals("end_date")) {
			startDayBtn.setSelected(false);
			endDayBtn.setSelected(true);
		}
	}

	private void setListeners() {
		btnToday.setOnClickListener(this);
		btnAll.setOnClickListener(this);
		btnByDate.setOnClickListener(this);
		btnMapFragment.setOnClickListener(this);
		btnListFragment.setOnClickListener(this);
		endDayEdt.setOnClickListener(datePickerRelatedListener);
		startDayEdt.setOnClickListener(datePickerRelatedListener);
		startDayBtn.setOnClickListener(datePickerRelatedListener);
		endDayBtn.setOnClickListener(datePickerRelatedListener);
		searchBtn.setOnClickListener(datePickerRelatedListener);
		// The start and end fields are reset to today on every setup. The picker gets this
		// fragment as its listener, so onDateChanged starts editing the current bound.
		Calendar c = Calendar.getInstance();
		startDay = endDay = c.get(Calendar.DAY_OF_MONTH);
		startMonth = endMonth = c.get(Calendar.MONTH);
		startYear = endYear = c.get(Calendar.YEAR);
		datePicker.init(startYear, startMonth, startDay, this);
		startDayEdt
				.setText(new StringBuilder(String.valueOf(startDay))
						.append("-").append(startMonth + 1).append("-")
						.append(startYear));
		endDayEdt.setText(new StringBuilder(String.valueOf(startDay))
				.append("-").append(startMonth + 1).append("-")
				.append(startYear));
	}

	/**
	 * Casts whatever child is in the container to SupportMapFragment, so a map fragment must
	 * already be committed there. A new or changed map is configured from scratch; the same map is
	 * cleared and redrawn with the full photo list rather than the filtered subset.
	 */
	public void setUpMapIfNeeded() {
		Fragment mapFragment = getChildFragmentManager().findFragmentById(
				R.id.savedLocationParentContainer);
		GoogleMap map = ((SupportMapFragment) mapFragment).getMap();
		if (gMap == null || gMap != map) {
			gMap = map;
			if (gMap != null) {
				initializeMap();
			} else {
				// A null map leaves gMap null, so a later filter click in map mode would
				// dereference null.
				Toast.makeText(getActivity(), "Map not ready", Toast.LENGTH_LONG)
						.show();
			}
		} else {
			gMap.clear();
			addMarkers(data.getPhotoDataList());
		}
	}

	private void initializeMap() {
		gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		gMap.getUiSettings().setCompassEnabled(true);
		gMap.getUiSettings().setZoomControlsEnabled(true);
		gMap.setOnInfoWindowClickListener(this);
		addMarkers(data.getPhotoDataList());
	}

	/**
	 * Builds the list request: the token, "mobiletype", the uid only when it is non-empty, and the
	 * range bounds. The reply reaches the handler above.
	 */
	private void getMarkersLatLon() {
		pref = MovtonPreferences.getPreferenceInstance(getActivity());
		String token = pref.getToken();
		String url = "https://trophy-server.example/app/listtrophies.php";
		MultipartEntity mPartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			mPartEntity.addPart("token", new StringBody(token));
			mPartEntity.addPart("mobiletype", new StringBody("3"));
			if (!TextUtils.isEmpty(uid)) {
				mPartEntity.addPart("uid", new StringBody(uid));
			}
			mPartEntity.addPart("start", new StringBody(start));
			mPartEntity.addPart("end", new StringBody(end));
			// The loader starts only after every part has been added, so an
			// UnsupportedEncodingException from StringBody leaves no loader running.
			startLoader();
			new PostNetworkRequest(url, mPartEntity, getActivity(), handler)
					.execute();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null array shows "No trophies" and returns, leaving the old markerData and markers in
	 * place. An empty array resets markerData, and latLng stays null, so the camera does not move.
	 */
	private void addMarkers(ParceableSparseArray sparseArray) {
		LatLng latLng = null;
		int iconId = R.drawable.ic_map_trophy_marker;
		if (sparseArray == null) {
			showNetworkAlert("No trophies", true);
			return;
		} else {
			int size = sparseArray.size();
			markerData = new HashMap<Marker, HashMap<String, Object>>();
			// Markers are added only in map mode; in list mode the call only resets markerData.
			if (currentFrag.contentEquals("map")) {
			for (int i = 0; i < size; i++) {
				HashMap<String, Object> savedData = sparseArray.valueAt(i);
				String name = (String) savedData.get("name");
				// Coordinates arrive as strings; a non-numeric value makes Double.parseDouble
				// throw NumberFormatException.
				double lat = Double
						.parseDouble((String) savedData.get("lat"));
				double lon = Double
						.parseDouble((String) savedData.get("lon"));
				latLng = new LatLng(lat, lon);
				Marker marker = gMap.addMarker(new MarkerOptions()
						.position(latLng).title(name)
						.icon(BitmapDescriptorFactory.fromResource(iconId)));
				marker.showInfoWindow();
				markerData.put(marker, savedData);
			}
			// The camera centres on the last marker added, at zoom 10. Clearing isSavedInstance
			// means only the first pass after a restore jumps; later passes animate.
			if (latLng != null) {
				if (!isSavedInstance) {
					gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,
							10f));
				} else {
					gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,
							10f));
					isSavedInstance = false;
				}
			}
		}
		}
	}

	@Override
	public void onClick(View v) {
		FragmentManager fm = getChildFragmentManager();
		// Clicks are dropped while the date bar or the picker still has an animation set, so a
		// slide in progress is not started again.
		if (saveLocTopbar2.getAnimation() == null
				&& datePicker.getAnimation() == null) {
			switch (v.getId()) {
			case R.id.saveLocMapTodayBtn:
				// Clicking an already selected filter does nothing. Otherwise the date panel is
				// slid away if it is visible, and By date loses its highlight.
				if (!v.isSelected()) {
					if (saveLocTopbar2.getVisibility() == View.VISIBLE) {
						UtilityFunctions.slideOutTop(saveLocTopbar2, null);
						btnByDate.setSelected(false);
					}
					if (datePicker.getVisibility() == View.VISIBLE) {
						UtilityFunctions.slideOutBottom(datePicker, null);
						btnByDate.setSelected(false);
					}
					datePicker.setVisibility(View.GONE);
					ParceableSparseArray updatedData = data
							.getTrophiesDataTodaysData();
					if (currentFrag.equals("list")) {
						Fragment f = getChildFragmentManager()
								.findFragmentByTag("list");
						if (f != null)
							((TrophyListFragment) f).updateList(updatedData);
					} else if (currentFrag.equals("map")) {
						gMap.clear();
						addMarkers(updatedData);
					}
					changeFilterBtnColor(filterBtnResID, v.getId());
					filterBtnResID = v.getId();
				}
				break;
			case R.id.saveLocMapAllBtn:
				if (!v.isSelected()) {
					if (saveLocTopbar2.getVisibility() == View.VISIBLE) {
						UtilityFunctions.slideOutTop(saveLocTopbar2, null);
						btnByDate.setSelected(false);
					}
					if (datePicker.getVisibility() == View.VISIBLE) {
						UtilityFunctions.slideOutBottom(datePicker, null);
						btnByDate.setSelected(false);
					}
					ParceableSparseArray updatedData = data
							.getTrophiesDataAllData();
					if (currentFrag.equals("list")) {
						Fragment f = getChildFragmentManager()
								.findFragmentByTag("list");
						if (f != null)
							((TrophyListFragment) f).updateList(updatedData);
					} else if (currentFrag.equals("map")) {
						gMap.clear();
						addMarkers(updatedData);
					}
					changeFilterBtnColor(filterBtnResID, v.getId());
					filterBtnResID = v.getId();
				}
				break;
			case R.id.saveLocMapByDateBtn:
				v.isSelected();
				if (saveLocTopbar2.getVisibility() == View.GONE) {
					UtilityFunctions.slideInFromTop(saveLocTopbar2, null);
					UtilityFunctions.slideInFromBottom(datePicker, null);
				}
				// By date always moves the highlight, even when it is already selected. Passing
				// the same id twice deselects it and then selects it again, so it stays selected.
				changeFilterBtnColor(filterBtnResID, v.getId());
				filterBtnResID = v.getId();
				break;
			case R.id.saveLocMapListBtn:
				if (!v.isSelected()) {
					currentFrag = "list";
					btnMapFragment.setSelected(false);
					btnListFragment.setSelected(true);
					Fragment fragment = fm.findFragmentByTag("list");
					// The list fragment is reused by tag when present. Each switch is added to the
					// back stack, so Back returns to the previous child.
					if (fragment == null) {
						fragment = new TrophyListFragment();
						Bundle b = new Bundle();
						fragment.setArguments(b);
					}
					FragmentTransaction ft = fm.beginTransaction();
					ft.replace(R.id.savedLocationParentContainer, fragment,
							"list");
					ft.addToBackStack(null);
					ft.commit();
				}
				break;
			case R.id.saveLocMapMapBtn:
				if (!v.isSelected()) {
					ParceableSparseArray checkData = data.getPhotoDataList();
					// The map cannot be opened until trophy data exists, so the click is ignored
					// and the list stays.
					if (checkData == null || checkData.size() == 0) {
						return;
					}
					currentFrag = "map";
					btnMapFragment.setSelected(true);
					btnListFragment.setSelected(false);
					Fragment fragment = fm.findFragmentByTag("map");
					if (fragment == null) {
						fragment = new TransparentSupportMapFragment();
					}
					FragmentTransaction ft = fm.beginTransaction();
					ft.setCustomAnimations(R.anim.grow_fade_in,
							R.anim.shrink_to_center);
					ft.replace(R.id.savedLocationParentContainer, fragment,
							"map");
					ft.addToBackStack(null);
					ft.commit();
					// Running the pending transactions right away puts the map fragment in the
					// container, so findFragmentById in setUpMapIfNeeded does not return the list
					// and fail the cast.
					fm.executePendingTransactions();
					setUpMapIfNeeded();
				}
				break;
			}
		}	
	}

	/**
	 * Looks both buttons up by id in the current view and moves the selected state from the first
	 * to the second.
	 */
	private void changeFilterBtnColor(int prevResId, int currentResId) {
		Button prev = (Button) getView().findViewById(prevResId);
		Button current = (Button) getView().findViewById(currentResId);
		prev.setSelected(false);
		current.setSelected(true);
	}

	View.OnClickListener datePickerRelatedListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Calendar cal;
			long startTimeMilli, endTimeMilli;
			ParceableSparseArray updatedData;
			switch (v.getId()) {
			// Choosing the start or end control switches which bound the picker edits and reloads
			// the picker with that bound's stored date.
			case R.id.saveLocStartDay:
			case R.id.saveLocStartDayBtn:
				currentSource = "start_date";
				datePicker.init(startYear, startMonth, startDay,
						TrophyParentFragment.this);
				endDayBtn.setSelected(false);
				startDayBtn.setSelected(true);
				break;
			case R.id.saveLocEndDay:
			case R.id.saveLocEndDayBtn:
				currentSource = "end_date";
				datePicker.init(endYear, endMonth, endDay,
						TrophyParentFragment.this);
				startDayBtn.setSelected(false);
				endDayBtn.setSelected(true);
				break;
			case R.id.saveLocSearchBtn:
				// The start is set to 00:00:00 and the end to 23:59:59, so picking the same day
				// for both bounds still covers that whole day.
				cal = Calendar.getInstance();
				cal.set(startYear, startMonth, startDay, 00, 00, 00);
				startTimeMilli = cal.getTimeInMillis();
				cal.set(endYear, endMonth, endDay, 23, 59, 59);
				endTimeMilli = cal.getTimeInMillis();
				updatedData = data.getTrophiesDataDataByDate(new Timestamp(
						startTimeMilli), new Timestamp(endTimeMilli));
				if (currentFrag.equals("list")) {
					Fragment f = getChildFragmentManager().findFragmentByTag(
							"list");
					if (f != null)
						((TrophyListFragment) f).updateList(updatedData);
				} else if (currentFrag.equals("map")) {
					gMap.clear();
					addMarkers(updatedData);
				}

				// After a search, the panel slides away and By date stays as the selected filter.
				UtilityFunctions.slideOutTop(saveLocTopbar2, null);
				UtilityFunctions.slideOutBottom(datePicker, null);
				filterBtnResID = btnByDate.getId();
				btnByDate.setSelected(true);
				break;
			}
		}
	};

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		if (currentSource.equals("start_date")) {
			startDay = dayOfMonth;
			startMonth = monthOfYear;
			startYear = year;
			// DatePicker months are zero-based, so 1 is added for display. Day 5 in month 0 of
			// year y shows as "5-1-y".
			startDayEdt.setText(new StringBuilder(String.valueOf(dayOfMonth))
					.append("-").append(monthOfYear + 1).append("-")
					.append(year));
		} else if (currentSource.equals("end_date")) {
			endDay = dayOfMonth;
			endMonth = monthOfYear;
			endYear = year;
			endDayEdt.setText(new StringBuilder(String.valueOf(dayOfMonth))
					.append("-").append(monthOfYear + 1).append("-")
					.append(year));
		}
	}

	@Override
	public void fragmentPoppped() {
		isPopped = true;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returns to map mode rebuild or refresh the markers, since the map child may have a new
		// GoogleMap instance.
		if (currentFrag.equalsIgnoreCase("map")) {
			setUpMapIfNeeded();
		}
	}
}
