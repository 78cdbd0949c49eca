/*
 * Shows nearby users as markers on a map, with a switch to a list of the users inside the visible
 * region, a tap-driven arc menu for each marker, and a panel for GPS privacy settings. Lifecycle
 * callbacks drive setup: onActivityCreated places the child map fragment and binds views, onResume
 * obtains the map, and initializeMap starts the user fetch whose handler rebuilds the markers.
 * Parsed server data is read from the shared ParsedData instance, while markersList and
 * mapUserList tie each map marker back to a MapUser. Network calls go through PostNetworkRequest
 * and report back on Handlers that switch on msg.arg1.
 */
package com.norrino.norrino.maps;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telralor.ArcMenuCentered;
import com.telralor.ArcMenuSwitchListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norrino.norrino.R;
import com.norrino.norrino.adapters.UserOnMapListAdapter.FragmentInterface;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.feeds.FeedFragment;
import com.norrino.norrino.friends.FriendNonFriendProfileFragment;
import com.norrino.norrino.messages.ComposeMessageFragment;
import com.norrino.norrino.parser.MapDataParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment.BackStackInterface;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.CustomListener;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.UtilityFunctions;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own touch, click, marker-click and info-window listener, and as the callback target
 * for the list adapter and the back stack, so many entry points share the fields below.
 */
public class UsersMapFragment extends BaseFragment implements OnTouchListener,
		OnClickListener, OnMarkerClickListener, OnInfoWindowClickListener,
		NorrinoConstants, FragmentInterface, BackStackInterface {

	/**
	 * Copied from preferences in initialize; when false, a non-cancelable consent dialog is shown.
	 */
	private boolean isAgreed = false;
	private boolean isPopUpAdded = false;
	/**
	 * True from the start of onMarkerClick until the menu is placed or the tap is resolved; while
	 * true, onTouch swallows ACTION_DOWN events on the overlay.
	 */
	private boolean isMarkerClicked = false;
	/**
	 * Either "map" or "list"; decides which child fragment is looked up on creation and whether
	 * the user count badge may be shown.
	 */
	private String currentFrag = "map";
	/**
	 * Marker whose menu is being placed or is open; addViewHandler reads its screen position and
	 * onTouch hides its info window.
	 */
	Marker clickedMarker = null;
	FrameLayout mapOverlayLayout;
	private RelativeLayout usersMapTopBar;
	private LinearLayout usersMapGPSOptions;
	ImageView mapBtn, listBtn, btnCurrentLocation;
	ImageView loaderImage;
	private LinearLayout gpsOptions;

	private LinearLayout totalUserCountContainer;
	/**
	 * Guards startNetworkAccess against a second fetch; set before the request and cleared by
	 * MapDataHandler on results 9001, 9002 and 9003.
	 */
	private boolean isLoading = false;
	/**
	 * Keyed by the digits after "m" in a marker id, as built in addMarkers; set to null by
	 * removeMarkers until the next rebuild.
	 */
	private HashMap<String, MapUser> mapUserList;
	/**
	 * Index 0 is the self marker, followed by one entry per loop step in addMarkers; showUserOnMap
	 * indexes straight into it.
	 */
	private ArrayList<Marker> markersList;
	private Marker selfMarker;
	/**
	 * Users inside the visible bounds, rebuilt by getListData each time the list button is pressed
	 * and handed to the list fragment.
	 */
	private ArrayList<MapUser> listData;

	private GoogleMap gMap;
	private ArcMenuCentered menu;

	Bundle arg;

	private MovtonPreferences pref;
	private ParsedData data;
	private Dialog alert;
	/**
	 * Icons of the arc menu for the self or unmatched marker; the array position is the case
	 * number in its click switch, e.g. position 2 opens DistanceToolFragment.
	 */
	private final int[] ITEM_DRAWABLES = { R.drawable.ic_tides_normal_map_screen,
			R.drawable.ic_fan_of_options_anchor,
			R.drawable.ic_scale_normal_map_screen,
			R.drawable.ic_fan_of_options_saved_locations,
			R.drawable.ic_message_normal_map_screen,
			R.drawable.ic_weather_normal_map_screen };

	/**
	 * Icons of the arc menu for friend markers (status "1"); position 0 opens
	 * DroppedAnchorFragment for that user and position 5 opens message compose.
	 */
	private final int[] ITEM_DRAWABLES_FRD = {
			R.drawable.ic_fan_of_options_anchor,
			R.drawable.ic_fan_of_options_pictures,
			R.drawable.ic_user_normal_map_screen,
			R.drawable.ic_fan_of_options_saved_locations,
			R.drawable.ic_map_trophy_marker,
			R.drawable.ic_message_normal_map_screen };
	
	/**
	 * Non-cancelable progress dialog shown while the consent status is posted; updateHandler
	 * dismisses it whatever the result.
	 */
	ProgressDialog blocker;
	private PostNetworkRequest postNetworkRequest;
	/**
	 * Privacy value picked most recently; compared against prevPref to skip resending an unchanged
	 * setting, and restored from prevPref if the request fails.
	 */
	private String newPref;
	private String prevPref;
	/**
	 * Sent as go_invisible and toggled between "1" and "0" by the fourth GPS option; initialize
	 * overwrites this starting value with the parsed "24hrinvisible" data.
	 */
	private String hr24Status="1";
	private String prevhr24Status;

	/**
	 * Set when the fragment is recreated from saved state; pressing the map button then also calls
	 * setUpMapIfNeeded.
	 */
	private boolean isSavedInstance;

	/**
	 * Last user resolved by onMarkerClick; the menu item callbacks read this field when an item is
	 * tapped, not when the menu is built.
	 */
	private MapUser user;
	/**
	 * Set by fragmentPoppped; once true, onActivityCreated and onResume skip their setup.
	 */
	private boolean isPopped=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.activity_my_map, container, false);
		// The arguments may carry "lat" and "lon"; MapDataHandler zooms to them once after the
		// first successful load.
		arg=getArguments();
		((NorrinoMainActivity) getActivity()).hideMapButton();
		// Hiding the activity's map button here is undone by onDestroyView, which shows it again
		// and hides the quick launch bar.
		setQuickLaunchVisibility(View.VISIBLE);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		if(!isPopped){
			if (savedInstanceState != null) {
				currentFrag = savedInstanceState.getString("currentFrag");
				isSavedInstance = true;
			}
			FragmentManager fm = getChildFragmentManager();

			Fragment frag = null;

			// An empty restored value falls back to the map view.
			if (TextUtils.isEmpty(currentFrag)) {
				currentFrag = "map";
			}

			if (currentFrag.equalsIgnoreCase("map")) {
				frag = fm.findFragmentByTag("map");
			} else if (currentFrag.equalsIgnoreCase("list")) {
				frag = fm.findFragmentByTag("list");
			}

			// A new map fragment is only added when no child with the wanted tag exists, so
			// children that the child FragmentManager restored after recreation are reused rather
			// than added twice.
			if (frag == null) {
				Fragment frag1 = new TransparentSupportMapFragment();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.userMapContainer, frag1, "map");
				ft.commit();
			}

			// bindViews must run before setListeners and before the selection state below, since
			// both dereference the views it looks up.
			bindViews();
			setListeners();
			if (currentFrag.equalsIgnoreCase("map")) {
				mapBtn.setSelected(true);
			} else {
				listBtn.setSelected(true);
				btnCurrentLocation.setVisibility(View.GONE);
			}
			// initialize ends by drawing the privacy state, so it needs gpsOptions and
			// usersMapGPSOptions already bound.
			initialize();
		}
	}

	private void bindViews() {
		// The top bar, GPS controls, map and list buttons and loader are found through the
		// activity, while the overlay and the user count come from this fragment's own view.
		usersMapTopBar = (RelativeLayout) getActivity().findViewById(R.id.usersMapTopBar);
		usersMapGPSOptions = (LinearLayout) getActivity().findViewById(R.id.usersMapGPSOptions);
		gpsOptions = (LinearLayout) getActivity().findViewById(R.id.gpsOptions);
		mapBtn = (ImageView) getActivity().findViewById(R.id.usersMapMapBtn);
		listBtn = (ImageView) getActivity().findViewById(R.id.usersMapListBtn);
		loaderImage = (ImageView) getActivity().findViewById(R.id.norrinoLoaderImage);
		btnCurrentLocation = (ImageView) getActivity().findViewById(R.id.btn_map_movetocurrent_location);
		mapOverlayLayout = (FrameLayout) getView().findViewById(R.id.mapOverlayContainer);
		totalUserCount = (TextView) getView().findViewById(R.id.map_total_users_count);
		totalUserCountContainer = (LinearLayout) getView().findViewById(R.id.btn_map_total_users_count);

		// Drops any arc menu left in the overlay from before the view was rebuilt.
		if (mapOverlayLayout != null) {
			mapOverlayLayout.removeAllViews();
		}
	}

	private void setListeners() {
		// All four privacy rows share gpsOptionsClickListener, which tells them apart by view id.
		RelativeLayout option1 = (RelativeLayout) gpsOptions.findViewById(R.id.gpsOptionsOption1);
		RelativeLayout option2 = (RelativeLayout) gpsOptions.findViewById(R.id.gpsOptionsOption2);
		RelativeLayout option3 = (RelativeLayout) gpsOptions.findViewById(R.id.gpsOptionsOption3);
		RelativeLayout option4 = (RelativeLayout) gpsOptions.findViewById(R.id.gpsOptionsOption4);

		option1.setOnClickListener(gpsOptionsClickListener);
		option2.setOnClickListener(gpsOptionsClickListener);
		option3.setOnClickListener(gpsOptionsClickListener);
		option4.setOnClickListener(gpsOptionsClickListener);

		// Touches on the overlay go to onTouch, where an open menu is closed.
		mapOverlayLayout.setOnTouchListener(this);
		mapBtn.setOnClickListener(this);
		listBtn.setOnClickListener(this);
		btnCurrentLocation.setOnClickListener(this);

		usersMapGPSOptions.setOnClickListener(this);

	}

	private void initialize() {
		pref = MovtonPreferences.getPreferenceInstance(getActivity());
		data = ParsedData.getInstance();
		this.isAgreed = pref.isMapStatusAccepted();
		// Without prior acceptance the dialog appears; ticking the box and pressing OK posts the
		// acceptance, while leaving it unticked switches the main content to the feed.
		if (!this.isAgreed) {
			View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.map_custom_dialog, null, false);
			alert = new Dialog(getActivity(),R.style.CustomDialogTheme);
			alert.requestWindowFeature(Window.FEATURE_NO_TITLE);

			alert.setContentView(dialogView);
			alert.setCancelable(false);

			TextView title = (TextView) alert.findViewById(R.id.alertDialogTitle);
			title.setText(getActivity().getString(R.string.welcome));
			TextView text = (TextView) alert.findViewById(R.id.alertDialogTxt);
			text.setText(getActivity().getString(R.string.map_alert));
			ImageView alertIcon = (ImageView) alert.findViewById(R.id.alertDialogicon);
			alertIcon.setImageResource(R.drawable.ic_locator);


			final CheckBox chk = (CheckBox) alert.findViewById(R.id.accept_radio);
			Button okBtn = (Button) alert.findViewById(R.id.alernDialogOkBtn);
			
			
			
			okBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (chk.isChecked()) {
						// The request carries the session token with type "maps" and status "1";
						// updateHandler stops the loader, dismisses blocker and saves the map
						// status when the server answers with "updateviewstatus".
						MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
						MovtonPreferences pref = MovtonPreferences.getPreferenceInstance(getActivity());
						blocker = new ProgressDialog(getActivity());
						blocker.setCancelable(false);
						blocker.setMessage("Please Wait..");
						String token = pref.getToken();
						try {
							mPartEntity.addPart("token",new StringBody(token));
							mPartEntity.addPart("type", new StringBody("maps"));
							mPartEntity.addPart("status", new StringBody("1"));
							startLoader();
							blocker.show();
							postNetworkRequest = new PostNetworkRequest("https://server.example/norrino/updateviewstatus.php", mPartEntity,getActivity(), updateHandler);
							postNetworkRequest.execute();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

							// The consent dialog closes right away, without waiting for the
							// server's answer.
							alert.dismiss();

					} else {
						alert.dismiss();
						Fragment frag = new FeedFragment();
						((NorrinoMainActivity) getActivity()).switchContent(frag, false, false, FeedFragment.class.getName());
					}
				}
			});

			this.alert.show();
		}	

		// Shows the count of users without the self marker at index 0: five markers give a badge
		// of 4. This only runs when markers already exist from an earlier addMarkers on the same
		// instance.
		if (markersList != null && markersList.size() > 1 && !currentFrag.equalsIgnoreCase("list")) {
			totalUserCount.setText(String.valueOf(markersList.size() - 1));
			totalUserCountContainer.setVisibility(View.VISIBLE);
		}
		
		 newPref=data.getStringData("radar");
		 hr24Status=data.getStringData("24hrinvisible");
			 // Clearing both previous values means setInitialGpsViewsVisibility hides no option
			 // first and only marks the loaded ones, which then become the baseline for the
			 // unchanged check in setGPSPrivacy.
			 prevPref=null;
			 prevhr24Status=null;
			setInitialGpsViewsVisibility();
	}

	public void setUpMapIfNeeded() {
		Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.userMapContainer);
		// The map is fetched only while gMap is null; getMap can return null when the map is not
		// ready, and a later call tries again. The cast requires the container's child to be a
		// SupportMapFragment.
		if (this.gMap == null) {
			this.gMap = ((SupportMapFragment) mapFragment).getMap();
			if (this.gMap != null) {
				initializeMap();
			}
		}
	}

	private void initializeMap() {
		// The fetch starts before the map settings because it also moves the camera to the stored
		// location.
		startNetworkAccess();

		this.gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		this.gMap.getUiSettings().setCompassEnabled(true);
		this.gMap.getUiSettings().setZoomControlsEnabled(true);
		this.gMap.setOnMarkerClickListener(this);
		// The built-in location layer is on but its button is hidden; btnCurrentLocation calls
		// startNetworkAccess instead, which also recenters.
		this.gMap.setMyLocationEnabled(true);
		this.gMap.setOnInfoWindowClickListener(this);
		gMap.getUiSettings().setMyLocationButtonEnabled(false);
	}

	public void startNetworkAccess() {
		// Nothing happens while a fetch is running. Without a stored location an alert appears and
		// no request is sent; otherwise the camera moves there at zoom 15 and the user list
		// request is posted with the token, answered on MapDataHandler.
		if (!isLoading) {
			String token = pref.getToken();
			double[] latLan = pref.getuserCurrentLocation();

			if (latLan == null) {
				showNorrinoAlert("Unble to find current location", "Oops!", 0, false, true);
			} else {
				CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(latLan[0], latLan[1]), 15);
				gMap.animateCamera(cu);
				isLoading = true;

				MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

				try {
					mPartEntity.addPart("user_token_id", new StringBody(token));
					startLoader();
					new PostNetworkRequest("https://server.example/norrino/mapUserList.php", mPartEntity, getActivity(), MapDataHandler).execute();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

		}
	}

	public void addMarkers() {
		// Expects a stored location, since the self marker is drawn from it before any user
		// marker.
		double[] latLan = pref.getuserCurrentLocation();
		ParsedData data = ParsedData.getInstance();
		int size = data.getMapUserListSize();

		mapUserList = new HashMap<String, MapUser>();
		markersList = new ArrayList<Marker>();

		selfMarker = gMap.addMarker(new MarkerOptions().position(new LatLng(latLan[0], latLan[1])).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_user_self_small)));
		markersList.add(selfMarker);

		Marker markerTmp = null;

		// Each parsed user gets a marker whose icon follows friendstatus: "0", "1", "2" and "3"
		// each use their own icon, and "2" also zooms the camera to that user at level 12.
		for (int i = 0; i < size; i++) {
			HashMap<String, String> hashMap = data.getMapUser(i);
			MapUser mapUser = new MapUser();
			mapUser.uid = hashMap.get("uid");
			mapUser.friendStatus = hashMap.get("friendstatus");
			mapUser.uname = hashMap.get("uname");
			mapUser.fname = hashMap.get("fname");
			mapUser.lname = hashMap.get("lname");
			mapUser.lat = hashMap.get("user_token_lat");
			mapUser.lon = hashMap.get("user_token_lon");

			// Marker title is first plus last name when both exist, first name alone when only it
			// exists, or the user name when the first name is empty; fname "A" with lname "B"
			// gives "A B".
			String userName;
			if (TextUtils.isEmpty(mapUser.fname))
				userName = mapUser.uname;
			else {
				userName = mapUser.fname;
				if (!TextUtils.isEmpty(mapUser.lname))
					userName = userName + " " + mapUser.lname;
			}

			if (mapUser.friendStatus.equals("0")) {
				LatLng latLang = new LatLng(Double.parseDouble(mapUser.lat),
						Double.parseDouble(mapUser.lon));
				markerTmp = gMap.addMarker(new MarkerOptions()
						.title(userName)
						.position(latLang)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.ic_map_user_nonfriend_small)));
			} else if (mapUser.friendStatus.equals("1")) {
				LatLng latLang = new LatLng(Double.parseDouble(mapUser.lat),
						Double.parseDouble(mapUser.lon));
				markerTmp = gMap.addMarker(new MarkerOptions()
						.title(userName)
						.position(latLang)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.ic_map_user_friend_small)));
			} else if (mapUser.friendStatus.equals("2")) {
				LatLng latLang = new LatLng(Double.parseDouble(mapUser.lat),
						Double.parseDouble(mapUser.lon));
				markerTmp = gMap.addMarker(new MarkerOptions()
						.title(userName)
						.position(latLang)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.ic_map_user_self_small)));
				gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLang,12));
			} else if (mapUser.friendStatus.equals("3")) {
				LatLng latLang = new LatLng(Double.parseDouble(mapUser.lat),
						Double.parseDouble(mapUser.lon));
				markerTmp = gMap.addMarker(new MarkerOptions()
						.title(userName)
						.position(latLang)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.ic_map_user_subscriber_small)));
			}
			// Marker ids look like "m<number>"; the number keys the user map
			String id[] = markerTmp.getId().split("m");
			// For a marker id "m7" the split gives ["", "7"], so the user is stored under "7", the
			// same key onMarkerClick looks up.
			markersList.add(markerTmp);
			mapUserList.put(id[1], mapUser);
		}

	}

	public void removeMarkers() {
		// Clearing the map removes the self marker too, so addMarkers must run afterwards to
		// rebuild both lists.
		mapUserList = null;
		if (gMap != null) {
			gMap.clear();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The location receiver is registered in onResume and removed here, so self marker updates
		// only arrive while the fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(nBroadcastReceiver);
		
		if (gMap != null) {
			gMap.setLocationSource(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(nBroadcastReceiver, new IntentFilter("location_changed"));
		// Map setup is retried on each resume until gMap is set.
		if(!isPopped)
			setUpMapIfNeeded();
	}

	/**
	 * On each "location_changed" broadcast the self marker moves to the location now stored in
	 * preferences; before the first marker build there is nothing to move.
	 */
	private BroadcastReceiver nBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (selfMarker != null) {
				MovtonPreferences prefs = MovtonPreferences.getPreferenceInstance(getActivity());
				double[] loc = prefs.getuserCurrentLocation();
				selfMarker.setPosition(new LatLng(loc[0], loc[1]));
			}
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Only ACTION_DOWN is handled. With a menu in the overlay the touch closes it through the
		// menu's click handling and is consumed; during a marker tap it is consumed too; otherwise
		// an open GPS panel slides away unless it is already animating, and the touch passes on.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (mapOverlayLayout != null && mapOverlayLayout.getChildCount() > 0) {
				menu.onClick(menu);
				clickedMarker.hideInfoWindow();
				return true;
			} else if (isMarkerClicked) {
				return true;
			} else {
				if (gpsOptions.getVisibility() == View.VISIBLE
						&& gpsOptions.getAnimation() == null) {
					UtilityFunctions.slideOutTop(gpsOptions,null);
				}
			}
		}
		return false;
	}

	@Override
	public void onClick(final View v) {
		FragmentManager fm = getChildFragmentManager();
		// Any click first removes an open marker menu.
		if(mapOverlayLayout!=null && mapOverlayLayout.getChildCount()>0){
			mapOverlayLayout.removeAllViews();
		}
		switch (v.getId()) {
		case R.id.usersMapGPSOptions:
			// The panel toggles; while it slides out the button is disabled so a second tap cannot
			// restart the animation midway.
			if (gpsOptions.getVisibility() == View.GONE) {
				UtilityFunctions.slideInFromTop(gpsOptions,null);
			} else {
				UtilityFunctions.slideOutTop(gpsOptions,new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						v.setEnabled(false);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						v.setEnabled(true);
					}
				});
			}
			break;

		case R.id.usersMapListBtn:
			// Pressing an already selected button does nothing; the list holds only users inside
			// the region visible on the map at this moment.
			if (!v.isSelected()) {
				if (gpsOptions.getVisibility() == View.VISIBLE) {
					UtilityFunctions.slideOutTop(gpsOptions,null);
				}
				LatLngBounds bounds = gMap.getProjection().getVisibleRegion().latLngBounds;
				getListData(bounds);
				// An empty result, which includes the case with no stored location, shows a dialog
				// and keeps the map.
				if (listData.size() == 0) {

					final CustomAlertDialog dialog = new CustomAlertDialog(
							getActivity(), 1);
					dialog.setTitle("No User!");
					dialog.setText("There are no users in this area.");
					dialog.setCancelText("Cancel");
					dialog.setListener(new CustomListener() {

						@Override
						public void onOk(View v) {
						}

						@Override
						public void onCancel(View v) {
							dialog.dismissDialog();
						}
					});
					dialog.showDialog();

				} else {
					UtilityFunctions.slideOutBottom(
							getView().findViewById(
									R.id.btn_map_movetocurrent_location),
							null);
					UtilityFunctions.slideOutBottom(totalUserCountContainer, null);
					currentFrag = "list";
					mapBtn.setSelected(false);
					listBtn.setSelected(true);

					Fragment fragment = fm.findFragmentByTag("list");
					if (fragment == null) {
						fragment = new UserMapListFragment();
					}

					FragmentTransaction ft = fm.beginTransaction();
					ft.replace(R.id.userMapContainer, fragment, "list");
					ft.addToBackStack(null);
					ft.commit();
					// Running the transaction at once attaches the list fragment before
					// setViewBounds hands it the users.
					fm.executePendingTransactions();
					((UserMapListFragment) fragment).setViewBounds(listData);
				}

			}
			break;

		case R.id.usersMapMapBtn:
			if (!v.isSelected()) {
				// Returning to the map brings back the location button and, if any users were
				// loaded, the count badge that was hidden when the list opened.
				UtilityFunctions.slideInFromBottom(getView().findViewById(R.id.btn_map_movetocurrent_location), null);
				if (data.getMapUserListSize() > 0)
					UtilityFunctions.slideInFromBottom(totalUserCountContainer, null);
				currentFrag = "map";
				mapBtn.setSelected(true);
				listBtn.setSelected(false);

				Fragment fragment = fm.findFragmentByTag("map");
				if (fragment == null) {
					fragment = new TransparentSupportMapFragment();
				}

				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.grow_from_center,R.anim.shrink_to_center);
				ft.replace(R.id.userMapContainer, fragment, "map");
				ft.addToBackStack(null);
				ft.commit();
				fm.executePendingTransactions();
				// setUpMapIfNeeded only fetches the map while gMap is still null, so an existing
				// reference is kept.
				if (isSavedInstance) {
					setUpMapIfNeeded();
				}
			}
			break;

		case R.id.btn_map_movetocurrent_location:
			startNetworkAccess();
			break;

		default:
			break;
		}
	}

	/**
	 * Empty messages carry arg1 0, so the call from addViewHandler takes the else branch and
	 * triggers the menu's own click handling once it sits in the overlay; arg1 9901 instead clears
	 * the overlay when a popup is flagged.
	 */
	Handler animHanlder = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 9901) {

				if (isPopUpAdded) {
					mapOverlayLayout.removeAllViews();
					isPopUpAdded = false;
				}
			} else {
				menu.onClick(menu);

			}
		}

	};

	@Override
	public void onInfoWindowClick(Marker marker) {

	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		isMarkerClicked = true;
		// Ids such as "m4" split into two pieces; an id giving more pieces is left alone and the
		// tap falls through to the map's default handling.
		String[] idArr = marker.getId().split("m");

		if (idArr.length > 2) {
			isMarkerClicked = false;
		} else {
			if (mapUserList != null) {
				user = mapUserList.get(idArr[1]);
			}

			marker.hideInfoWindow();

			// Status "0" or "3" opens the profile screen at once, with this fragment as target
			// under request code 339; status "1" builds the friend menu; anything else, including
			// the self marker whose id has no entry in mapUserList, builds the own-tools menu.
			if ((user != null && user.friendStatus.equals("0")) || (user != null && user.friendStatus.equals("3"))) {

				mapOverlayLayout.removeAllViews();

				menu = new ArcMenuCentered(getActivity(), 103);
				menu.setStartEndAngles(90, -210);
				menu.setArcMenuSwitchListener(new ArcMenuSwitchListener() {

					@Override
					public void onSwitch(boolean expended) {
						if (!expended) {
							mapOverlayLayout.removeAllViews();
							if (isPopUpAdded) {
								isPopUpAdded = false;
							}
						}
					}
				});

				isMarkerClicked = false;
				Fragment frag = new FriendNonFriendProfileFragment();
				Bundle b = new Bundle();
				b.putString("uid", user.uid);
				b.putString("status", user.friendStatus);
				frag.setArguments(b);
				frag.setTargetFragment(this, 339);
				switchFragment(frag, FriendNonFriendProfileFragment.class.getName());

			} else if (user != null && user.friendStatus.equals("1")) {

				menu = new ArcMenuCentered(getActivity(), 102);
				menu.setStartEndAngles(90, -210);
				menu.setArcMenuSwitchListener(new ArcMenuSwitchListener() {

					@Override
					public void onSwitch(boolean expended) {
						if (!expended) {
							mapOverlayLayout.removeAllViews();
							if (isPopUpAdded) {
								isPopUpAdded = false;
							}
						}
					}
				});

				// Each item captures its loop index, which selects the action in the switch; the
				// user is read from the field when the item is tapped.
				for (int i = 0; i < ITEM_DRAWABLES_FRD.length; i++) {
					ImageView item = new ImageView(getActivity());

					item.setImageResource(ITEM_DRAWABLES_FRD[i]);

					final int position = i;
					menu.addItem(item, new OnClickListener() {

						@Override
						public void onClick(View v) {

							// Positions 1, 2 and 4 open the profile with type 1, 3 and 2
							// respectively; position 5 checks the friend status again before
							// composing.
							switch (position) {
							case 0:
								Bundle b=new Bundle();
								b.putString("uid", user.uid);
								Fragment frag= new DroppedAnchorFragment();
								frag.setArguments(b);
								switchFragment(frag, frag.getClass().getName());
								break;
							case 1:
								frag = new FriendNonFriendProfileFragment();
								b = new Bundle();
								b.putString("uid", user.uid);
								b.putString("status", user.friendStatus);
								b.putInt("type", 1);
								frag.setArguments(b);
								switchFragment(frag, frag.getClass().getName());
								break;
							case 2:
								frag = new FriendNonFriendProfileFragment();
								b = new Bundle();
								b.putString("uid", user.uid);
								b.putString("status", user.friendStatus);
								b.putInt("type", 3);
								frag.setArguments(b);
								switchFragment(frag, frag.getClass().getName());
								break;
							case 3:
								 b=new Bundle();
								b.putString("uid", user.uid);
								 frag= new SavedGPRSLocationFragment();
								frag.setArguments(b);
								switchFragment(frag, frag.getClass().getName());
								break;
							case 4:
								frag = new FriendNonFriendProfileFragment();
								b = new Bundle();
								b.putString("uid", user.uid);
								b.putString("status", user.friendStatus);
								b.putInt("type", 2);
								frag.setArguments(b);
								switchFragment(frag, frag.getClass().getName());
								break;
							case 5:
								b = new Bundle();
								b.putString("where","compose");
								if(user.friendStatus.equalsIgnoreCase("1")){
									b.putString("uid", user.uid);
									ComposeMessageFragment cmf= new ComposeMessageFragment();
									cmf.setArguments(b);
									switchFragment(cmf, ComposeMessageFragment.class.getName());
								}
								break;
							default:
								break;
							}

						}
					});
				}

				// The menu is added after 300 ms by addViewHandler, which needs clickedMarker set
				// first to place it.
				mapOverlayLayout.removeAllViews();
				clickedMarker = marker;
				addViewHandler.sendEmptyMessageDelayed(0, 300);

			} else {
				menu = new ArcMenuCentered(getActivity(), 101);
				menu.setStartEndAngles(90, -210);
				menu.setArcMenuSwitchListener(new ArcMenuSwitchListener() {

					@Override
					public void onSwitch(boolean expended) {
						if (!expended) {
							mapOverlayLayout.removeAllViews();
							if (isPopUpAdded) {
								isPopUpAdded = false;
							}
						}
					}
				});

				// Each item's index picks its action below: tides and weather only show a notice
				// dialog, the others open their screen without a user id.
				for (int i = 0; i < ITEM_DRAWABLES.length; i++) {
					ImageView item = new ImageView(getActivity());

					item.setImageResource(ITEM_DRAWABLES[i]);

					final int position = i;
					menu.addItem(item, new OnClickListener() {

						@Override
						public void onClick(View v) {

							switch (position) {
							case 0:
								enablePopupView("Check Tides","Out tides section is under construction, coming very soon a very easy to use tide  check and info from favourite locations.",
										R.drawable.ic_tidealert_white);
								break;
							case 1:
								Fragment frag = new DroppedAnchorFragment();
								switchFragment(frag, frag.getClass().getName());
								break;
							case 2:
								frag = new DistanceToolFragment();
								switchFragment(frag, frag.getClass().getName());
								break;
							case 3:

								frag = new SavedGPRSLocationFragment();
								switchFragment(frag, frag.getClass().getName());
								break;
							case 4:
								Bundle b=new Bundle();
								b.putString("where","compose");
								frag = new ComposeMessageFragment();
								frag.setArguments(b);
								switchFragment(frag, frag.getClass().getName());
								break;
							case 5:
								

								enablePopupView("Weather Report","Our weather section is nearly done, we are working really hard to bring you the ultimate weather features", 
										R.drawable.ic_weatheralert_white);

								break;

							default:
								break;
							}

						}
					});
				}

				mapOverlayLayout.removeAllViews();
				clickedMarker = marker;
				// Here the delay before placing the menu is 350 ms.
				addViewHandler.sendEmptyMessageDelayed(0, 350);

			}
		}
		// Returning false leaves the map's default marker handling in place.
		return false;
	}

	private void switchFragment(Fragment frag,String tag) {
		// Does nothing when the fragment is detached or hosted by another activity.
		if(getActivity()!=null && getActivity() instanceof NorrinoMainActivity){
			((NorrinoMainActivity)getActivity()).switchContent(frag, true, false,tag);
		}
	}
	/**
	 * Places the prepared menu on the overlay at the clicked marker's height; runs after the delay
	 * set in onMarkerClick.
	 */
	Handler addViewHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			Projection pr = gMap.getProjection();
			LatLng markerLocation = clickedMarker.getPosition();
			// Place the menu at the marker's screen height, lifted by 24dp and
			// half the overlay's height
			Point screenPosition = pr.toScreenLocation(markerLocation);
			mapOverlayLayout.setVisibility(View.VISIBLE);
			// A marker at screen y 800 with d2p giving 48 and an overlay 400 pixels high yields a
			// top margin of 800 - 48 - 200 = 552.
			lp.setMargins(
					0,
					screenPosition.y
							- UtilityFunctions.d2p(getActivity(), 24)
							- (mapOverlayLayout.getBottom() - mapOverlayLayout
									.getTop()) / 2, 0, 0);

			mapOverlayLayout.removeAllViews();
			mapOverlayLayout.addView(menu, lp);
			// The tap is resolved here, so onTouch stops swallowing touches, and animHanlder runs
			// next to trigger the menu.
			isMarkerClicked = false;
			animHanlder.sendEmptyMessageDelayed(0, 0);
		}
	};

	Handler MapDataHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int result = msg.arg1;
			if (getActivity() != null) {
				// Result 9000 passes the raw response to MapDataParser, which is given this same
				// handler; 9001 shows a network alert unless the consent dialog is up; 9002
				// rebuilds the markers from ParsedData; 9003 only ends loading.
				if (result == 9000) {
					String response = msg.getData().getString("response");
					new MapDataParser(MapDataHandler).execute(response);
				} else if (result == 9001) {
					isLoading = false;
					stopLoader();
					if (alert == null || !alert.isShowing()) {
						showNetworkAlert("9001");
					}
				} else if (result == 9002) {
					// Old markers are dropped first so addMarkers starts from an empty map.
					removeMarkers();
					int size = data.getMapUserListSize();

					totalUserCount.setText(String.valueOf(size));
					if ((getActivity() != null) && (currentFrag.equalsIgnoreCase("map"))) {
						totalUserCountContainer.setVisibility(View.VISIBLE);
						UtilityFunctions.slideInFromBottom(totalUserCountContainer, null);
						// Coordinates from the arguments are used for one zoom only; arg is
						// cleared so later refreshes leave the camera where the user put it.
						if (arg != null) {
							gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(arg.getString("lat")),
									Double.parseDouble(arg.getString("lon"))), 25));
							arg = null;
						}
					}

					addMarkers();
					isLoading = false;
					stopLoader();
				} else if (result == 9003) {
					isLoading = false;
					stopLoader();
				}
			}
		}

	};

	/**
	 * Handles the answer to the consent post started from the dialog's OK button.
	 */
	Handler updateHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int result = msg.arg1;
			// Loader and blocker end before the switch, so they stop on every result, including
			// unknown codes.
			stopLoader();
			if(blocker!=null && blocker.isShowing())
			{
				blocker.dismiss();
			}
			switch (result) {

			case 9000:
				String response = msg.getData().getString("response");
				JSONObject jsObject = null;
				try {
					jsObject = new JSONObject(response);
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
				
				// A response that is not valid JSON is only logged; message "error" shows the
				// server's error text.
				if(jsObject != null)
				{
					String message = jsObject.optString("message");
					if(message.contentEquals("updateviewstatus"))
					{
						MovtonPreferences pref = MovtonPreferences.getPreferenceInstance(getActivity());
						pref.saveMapStatus();
					}
					else if(message.contentEquals("error"))
					{
						message = jsObject.optString("error");
						showNetworkAlert(message);
					}
				}
				
				break;
				

			case 9001:

				showNetworkAlert("9001");
				break;
			default:
				break;
			}
		}
			
	};

	private void getListData(LatLngBounds bounds) {
		// listData starts empty and is only replaced when a stored location exists.
		listData = new ArrayList<MapUser>();
		data = ParsedData.getInstance();
		ArrayList<MapUser> usersList = new ArrayList<MapUser>();
		int size = data.getMapUserListSize();
		double[] latLan = pref.getuserCurrentLocation();

		if (latLan != null) {

			// The signed-in user is listed first, with status "2", only when their own location is
			// inside the bounds; their fields come from ParsedData's string data.
			if (bounds.contains(new LatLng(latLan[0], latLan[1]))) {

				MapUser mapUser = new MapUser();
				mapUser.uid = data.getStringData("uid");
				mapUser.friendStatus = String.valueOf(2);
				mapUser.uname = data.getStringData("username");
				mapUser.fname = data.getStringData("fname");
				mapUser.lname = data.getStringData("lname");
				mapUser.lat = String.valueOf(latLan[0]);
				mapUser.lon = String.valueOf(latLan[1]);
				mapUser.thumbnail = data.getStringData("userpic");
				mapUser.profilestatus = data.getStringData("status");
				usersList.add(mapUser);

			}

			// Users are kept by their parsed coordinates, so with bounds taken from the screen a
			// user just off-screen is left out.
			for (int i = 0; i < size; i++) {
				HashMap<String, String> hashMap = data.getMapUser(i);
				double lat, lon;
				lat = Double.parseDouble(hashMap.get("user_token_lat"));
				lon = Double.parseDouble(hashMap.get("user_token_lon"));

				if (bounds.contains(new LatLng(lat, lon))) {
					MapUser mapUser = new MapUser();
					mapUser.uid = hashMap.get("uid");
					mapUser.friendStatus = hashMap.get("friendstatus");
					mapUser.uname = hashMap.get("uname");
					mapUser.fname = hashMap.get("fname");
					mapUser.lname = hashMap.get("lname");
					mapUser.lat = String.valueOf(lat);
					mapUser.lon = String.valueOf(lon);
					mapUser.thumbnail = hashMap.get("userthumb");
					mapUser.profilestatus = hashMap.get("profilestatus");

					usersList.add(mapUser);
				}

			}

			listData = usersList;

		}

	}
	/**
	 * One user as received from the server, all fields kept as strings; lat and lon are parsed
	 * where positions are needed.
	 */
	public class MapUser {
		public String uid;
		public String uname;
		public String fname;
		public String lname;
		public String lat;
		public String lon;
		public String friendStatus;
		public String thumbnail;
		public String profilestatus;
	}

	TextView totalUserCount;
	/**
	 * Shows a notice dialog with icon, title and text; used by the tides and weather entries of
	 * the own-tools menu.
	 */
	private void enablePopupView(String titleStr, String descriptionStr,
			int drawable) {
		CustomAlertDialog dialog = new CustomAlertDialog(getActivity(),
				0);
		dialog.setIcon(drawable);
		dialog.setText(descriptionStr);
		dialog.setTitle(titleStr);
		dialog.showDialog();
	}
	OnClickListener gpsOptionsClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Option 1 sends "1", option 2 sends "0" and option 3 sends "2"; the panel slides away
			// for these three.
			switch (v.getId()) {
			case R.id.gpsOptionsOption1:
				UtilityFunctions.slideOutTop(gpsOptions,null);
				setGPSPrivacy("1");
				break;

			case R.id.gpsOptionsOption2:
				UtilityFunctions.slideOutTop(gpsOptions,null);
				setGPSPrivacy("0");
				break;

			case R.id.gpsOptionsOption3:
				UtilityFunctions.slideOutTop(gpsOptions,null);
				setGPSPrivacy("2");
				break;

			case R.id.gpsOptionsOption4:
				// The 24-hour switch flips locally and updates its icon at once, then the current
				// radar value is resent with the new flag; the panel stays open.
				if(hr24Status.equals("0")){
				((ImageView)v.findViewById(R.id.hr_24_status)).setImageResource(R.drawable.ic_yes);
					hr24Status="1";
				}else{
					((ImageView)v.findViewById(R.id.hr_24_status)).setImageResource(R.drawable.ic_no);
					hr24Status="0";
					}
					setGPSPrivacy(data.getStringData("radar"));

				break;

			default:
				break;
			}

		}
	};
	
	private void setGPSPrivacy(String privacy) {
		MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		String token = pref.getToken();
		newPref=privacy;
		// newPref is overwritten before this check, so gpsPrivacyHandler restores it from prevPref
		// on failure. Example: stored "1" with flag "1" and option 1 tapped again gives a toast
		// and no request.
		if(newPref.equals(prevPref) && hr24Status.equals(prevhr24Status)){
			Toast.makeText(getActivity(), "This GPS preference is already saved", Toast.LENGTH_SHORT).show();
		}else{
			try {
				mPartEntity.addPart("token",new StringBody(token));
				mPartEntity.addPart("under_radar", new StringBody(privacy));
				mPartEntity.addPart("go_invisible", new StringBody(hr24Status));
				startLoader();
				new PostNetworkRequest("https://server.example/norrino/gps_privacy.php", mPartEntity, getActivity(), gpsPrivacyHandler).execute();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	Handler gpsPrivacyHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(getActivity()!=null){
				int result = msg.arg1;

				// On 9000 only the reply "Settings have been Updated" commits the change: the
				// views are redrawn from newPref and hr24Status, and the returned radar and
				// 24hrinvisible values are stored. On 9001 both values roll back to the last
				// committed pair and the views are redrawn.
				switch (result) {
				case 9000:
					String response = msg.getData().getString("response");
					JSONObject jsObject;
					try {
						jsObject = new JSONObject(response);
						String message=jsObject.optString("message");
						if("Settings have been Updated".equalsIgnoreCase(message)){
							setInitialGpsViewsVisibility();
							data.insertStringData("24hrinvisible", jsObject.optString("24hrinvisible"));
							data.insertStringData("radar", jsObject.optString("radar"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					finally{
						stopLoader();

					}
					break;
				case 9001:
					stopLoader();
					newPref = prevPref;
					hr24Status = prevhr24Status;
					setInitialGpsViewsVisibility();
					showNetworkAlert("9001");
					break;
				}
			}
		}
	};
	  
	/**
	 * Each privacy row shows a mark in its child 1: the row for prevPref is hidden and the row for
	 * newPref shown, and the top bar icon follows newPref. "0" maps to option 2, "1" to option 1
	 * and "2" to option 3; other values change nothing. Afterwards the shown pair becomes the
	 * baseline in prevPref and prevhr24Status.
	 */
	private void setInitialGpsViewsVisibility() {
		if(prevPref!=null){
			if(prevPref.equals("0")){
			RelativeLayout gpsOptionsOption=(RelativeLayout)gpsOptions.findViewById(R.id.gpsOptionsOption2);
			gpsOptionsOption.getChildAt(1).setVisibility(View.GONE);
		}else if(prevPref.equals("1")){
			RelativeLayout gpsOptionsOption=(RelativeLayout)gpsOptions.findViewById(R.id.gpsOptionsOption1);
			gpsOptionsOption.getChildAt(1).setVisibility(View.GONE);
			}else if(prevPref.equals("2")){
			RelativeLayout gpsOptionsOption=(RelativeLayout)gpsOptions.findViewById(R.id.gpsOptionsOption3);
			gpsOptionsOption.getChildAt(1).setVisibility(View.GONE);
			}
		}
		
		if(newPref!=null){
			if(newPref.equals("0")){
			RelativeLayout gpsOptionsOption=(RelativeLayout)gpsOptions.findViewById(R.id.gpsOptionsOption2);
			gpsOptionsOption.getChildAt(1).setVisibility(View.VISIBLE);
			((TextView)usersMapGPSOptions.findViewById(R.id.usersMapGPSTxt)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_visible_to_all_after_selection_gps_screen, 0);
		}else if(newPref.equals("1")){
			RelativeLayout gpsOptionsOption=(RelativeLayout)gpsOptions.findViewById(R.id.gpsOptionsOption1);
			gpsOptionsOption.getChildAt(1).setVisibility(View.VISIBLE);
			((TextView)usersMapGPSOptions.findViewById(R.id.usersMapGPSTxt)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_invisible_icon_after_selection_gps_screen, 0);
			}else if(newPref.equals("2")){
			RelativeLayout gpsOptionsOption=(RelativeLayout)gpsOptions.findViewById(R.id.gpsOptionsOption3);
			gpsOptionsOption.getChildAt(1).setVisibility(View.VISIBLE);
			((TextView)usersMapGPSOptions.findViewById(R.id.usersMapGPSTxt)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_visible_to_friends_after_selection_gps_screen, 0);
			}
		}

		prevPref=newPref;
		
		// An empty flag leaves the icon as it was.
		if(!TextUtils.isEmpty(hr24Status)){
			if(hr24Status.equals("1")){
				((ImageView)gpsOptions.findViewById(R.id.hr_24_status)).setImageResource(R.drawable.ic_yes);
			}else{
				((ImageView)gpsOptions.findViewById(R.id.hr_24_status)).setImageResource(R.drawable.ic_no);
			}
		}
		prevhr24Status=hr24Status;
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((NorrinoMainActivity) getActivity()).showMapButton();
		setQuickLaunchVisibility(View.GONE);
	}
	@Override
	public void Updatemap(double lat, double lon) {
		UtilityFunctions.slideInFromBottom(getView().findViewById(
				R.id.btn_map_movetocurrent_location), null);
		if (data.getMapUserListSize() > 0)
			UtilityFunctions.slideInFromBottom(totalUserCountContainer, null);
		currentFrag = "map";
		mapBtn.setSelected(true);
		listBtn.setSelected(false);

		Fragment fragment = getChildFragmentManager().findFragmentByTag("map");
		if (fragment == null) {
			fragment = new TransparentSupportMapFragment();
		}

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.userMapContainer, fragment, "map");
		ft.addToBackStack(null);
		ft.commit();
		getChildFragmentManager().executePendingTransactions();
		gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 30));
	}

	@Override
	public void fragmentPoppped() {
	isPopped=true;
	}

	public void showUserOnMap(int position) {
		// Position 0 is the self marker, so positions count as addMarkers laid them out.
		Marker marker = markersList.get(position);
		marker.showInfoWindow();
		LatLng latLang = marker.getPosition();
		gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLang,25));
	}
}
