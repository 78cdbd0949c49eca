/*
 * Lets the user save a location with a title, description, privacy level and check-in flag, shows
 * it on an embedded map, and posts it to the server as a multipart form. onActivityCreated adds
 * the map child fragment, binds views and attaches listeners. onResume then obtains the GoogleMap
 * once and calls initialize, which places the marker from either the fragment arguments or the
 * stored current location. Clicks update the shared fields privacy and isCheckin, and saveLocation
 * sends them. saveHandler receives each result code and stops the loader where the flow ends.
 */
package com.norrino.norrino.maps;

import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.parser.AddLocationDataParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.CustomListener;
import com.norrino.norrino.utility.PopupMessage;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.UtilityFunctions;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class SaveLocationFragment extends BaseFragment implements View.OnClickListener, NorrinoConstants,MenuItemsFragment.BackStackInterface {

	private TextView latTxt, lonTxt,privacyTxt;
	private ToggleButton checkinTogBtn;
	private EditText titleEdt,descEdt;
	private RelativeLayout privacyContainer,publicContainer,privateContainer, friendsContainer;
	private LinearLayout privacyListContainer;
	private Button saveLocBtn;
	public GoogleMap gMap;
	LinearLayout saveLocCheckinContainer;
	private MovtonPreferences pref;
	/**
	 * isPopped is set by fragmentPoppped; once true, onActivityCreated skips creating the map and
	 * binding views.
	 */
	boolean isCheckin,isPopped=false;
	private int launchType;
	/**
	 * Privacy codes used by setPrivacy and sent to the server: 0 Public, 1 Only me, 2 Friends (the
	 * default).
	 */
	private int privacy = 2;
	/**
	 * Filled from the location_id field of a 9002 result.
	 */
	private String locationId;
	private boolean isLocationShared = false;
	/**
	 * Rounded coordinates set only in the argument branch of initialize; the save button sends
	 * them when arguments exist.
	 */
	Double latD=null,lonD=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.save_location_layout, container, false);
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(!isPopped){
			FragmentManager fm = getChildFragmentManager();
	        Fragment fragment = fm.findFragmentById(R.id.saveLocationMapContainer);
	        // Adds the map only if the child manager has none in the container, so a restored map
	        // fragment is not duplicated.
	        if (fragment == null) {
	        	Fragment newMapFragment = new TransparentSupportMapFragment();
	        	FragmentTransaction ft = fm.beginTransaction();
	            ft.replace(R.id.saveLocationMapContainer, newMapFragment);
	            // The commit does not run at once, so the map is looked up later in
	            // setUpMapIfNeeded from onResume.
	            ft.commit();
	        }
	        // Must run before setListeners and initialize, which dereference these view fields.
	        bindViews();
			setListeners();
		}
	}
	
	private void bindViews() {
		latTxt = (TextView) getView().findViewById(R.id.saveLocLatTxt);
		lonTxt = (TextView) getView().findViewById(R.id.saveLoclonTxt);
		titleEdt = (EditText)getView().findViewById(R.id.saveLocTitle);
		descEdt = (EditText)getView().findViewById(R.id.saveLocDescription);
		checkinTogBtn = (ToggleButton) getView().findViewById(R.id.saveLocCheckinToggle);
		privacyContainer = (RelativeLayout)getView().findViewById(R.id.privacyContainer);
		privacyListContainer = (LinearLayout)getView().findViewById(R.id.privacyListContainer);
		privateContainer = (RelativeLayout)getView().findViewById(R.id.privateContainer);
		friendsContainer = (RelativeLayout)getView().findViewById(R.id.friendsContainer);
		publicContainer = (RelativeLayout)getView().findViewById(R.id.publicContainer);
		saveLocCheckinContainer = (LinearLayout)getView().findViewById(R.id.saveLocCheckinContainer);
		privacyTxt = (TextView)getView().findViewById(R.id.privacyTxt);
		saveLocBtn = (Button) getView().findViewById(R.id.saveLocBtn);
	}

	private void setListeners() {
		checkinTogBtn.setOnClickListener(this);
		privacyContainer.setOnClickListener(this);
		privateContainer.setOnClickListener(this);
		friendsContainer.setOnClickListener(this);
		publicContainer.setOnClickListener(this);
		saveLocBtn.setOnClickListener(this);
	}

	private void initialize() {
		pref = MovtonPreferences.getPreferenceInstance(getActivity());
		Bundle b = getArguments();
		// With no arguments the device's stored current location is shown unrounded; with
		// arguments the passed lat/lon strings are used.
		if (b == null) {
			saveLocBtn.setText("Save Location");
			double[] latLan = pref.getuserCurrentLocation();
			if (latLan != null) {
				latTxt.setText("Latitude: "+ latLan[0]);
				lonTxt.setText("Longitude: "	+ latLan[1]);
				gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				LatLng latLang = new LatLng(latLan[0], latLan[1]);
				// Zoom level 12 centred on the point, with a flag marker added after.
				gMap.animateCamera(CameraUpdateFactory
						.newLatLngZoom(latLang, 12));
				int resId = R.drawable.ic_flag_in_black_circle_map;
				gMap.addMarker(new MarkerOptions()
						.position(latLang)
						.icon(BitmapDescriptorFactory.fromResource(resId)));
			} else {
				// With no stored location the map is left unmoved and no marker is added.
				showNetworkAlert("Location is not Available",true);
			}
		} else {
			saveLocBtn.setText("Save Location");
			String latS = b.getString("lat");
			String lonS = b.getString("lon");
			// Fixed '.' separator so the formatted text parses back as a double
			DecimalFormat twoDForm = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
			// Rounds to at most three decimals with DecimalFormat's default half-even mode, e.g.
			// "12.345678" formats to "12.346" and parses back to 12.346.
			if(latS!=null){
				latD = Double.valueOf(latS);
				latD =  Double.valueOf(twoDForm.format(latD));
				latTxt.setText("Lat: "+latD);
			}
			if(lonS!=null){
				lonD = Double.valueOf(lonS);
				lonD =  Double.valueOf(twoDForm.format(lonD));
				lonTxt.setText("Lon: "+lonD);
			}
			// Replaces the "Lat:"/"Lon:" labels set just above, so only the
			// "Latitude:"/"Longitude:" text is shown.
			latTxt.setText("Latitude: "+latD);
			lonTxt.setText("Longitude: "+lonD);
			gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			LatLng latLang = new LatLng(latD, lonD);
			gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLang, 12));
			int resId = R.drawable.ic_flag_in_black_circle_map;
			gMap.addMarker(new MarkerOptions().position(latLang).icon(BitmapDescriptorFactory.fromResource(resId)));
		}
		// Syncs the privacy indicators and label with the current privacy value, Friends on first
		// run.
		setPrivacy(privacy);
	}
	
	public void setUpMapIfNeeded() {
		Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.saveLocationMapContainer);
		// Obtain the map only if it hasn't been obtained yet.
		if (gMap == null) {
			// The cast requires the container's fragment to be a SupportMapFragment. If getMap
			// returns null, gMap stays null and the next onResume tries again; once it is set,
			// initialize never runs again for this instance.
			gMap = ((SupportMapFragment) mapFragment).getMap();
			if (gMap != null) {
				initialize();
			} else {
				Toast.makeText(getActivity(), "Map not ready",
						Toast.LENGTH_LONG).show();
			}
		}
	}
	

	@Override
	public void onResume() {
		super.onResume();
		setUpMapIfNeeded();
	}
	


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing extra is stored, so privacy, isCheckin, latD and lonD are not carried across
		// recreation.
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.privacyContainer:
			// A list in the INVISIBLE state matches neither branch and is left unchanged.
			if (privacyListContainer.getVisibility() == View.GONE) {
				UtilityFunctions.expand(privacyListContainer, null);
				((ImageView)privacyContainer.findViewById(R.id.privacyListBtn)).setImageResource(R.drawable.ic_privacy_up);
			} else if (privacyListContainer.getVisibility() == View.VISIBLE) {
				UtilityFunctions.collapse(privacyListContainer, null);
				((ImageView)privacyContainer.findViewById(R.id.privacyListBtn)).setImageResource(R.drawable.ic_privacy_down);
			}
			break;
		case R.id.privateContainer:
			// Each option sets its privacy code, collapses the list and resets the arrow to the
			// down icon.
			setPrivacy(1);
			UtilityFunctions.collapse(privacyListContainer, null);
			((ImageView)privacyContainer.findViewById(R.id.privacyListBtn)).setImageResource(R.drawable.ic_privacy_down);
			break;
		case R.id.friendsContainer:
			setPrivacy(2);
			UtilityFunctions.collapse(privacyListContainer, null);
			((ImageView)privacyContainer.findViewById(R.id.privacyListBtn)).setImageResource(R.drawable.ic_privacy_down);
			break;
		case R.id.publicContainer:
			setPrivacy(0);
			UtilityFunctions.collapse(privacyListContainer, null);
			((ImageView)privacyContainer.findViewById(R.id.privacyListBtn)).setImageResource(R.drawable.ic_privacy_down);
			break;
		case R.id.saveLocCheckinToggle:
			// The ToggleButton has already flipped its state before onClick runs, so isChecked
			// gives the new value, which isCheckin mirrors.
			if (checkinTogBtn.isChecked()) {
				isCheckin = true;
				checkinTogBtn.setChecked(true);
			} else {
				isCheckin = false;
				checkinTogBtn.setChecked(false);
			}
			break;
		case R.id.saveLocBtn:
			// pref is set in initialize, which has not run if the map never became ready.
			if (pref == null) {
				pref = MovtonPreferences.getPreferenceInstance(getActivity());
			}
			String token = pref.getToken();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			if(getArguments()==null){
				// Without arguments the location is re-read at save time, so it may differ from
				// the point shown on the map.
				double latLon[] = pref.getuserCurrentLocation();
				if (latLon == null) {
					showNetworkAlert("Location is not Available",true);
					break;
				}
				String title = titleEdt.getText().toString();
				String desc =descEdt.getText().toString();
				saveLocation(token, latLon[0], latLon[1], title, desc);
			}else{
				String title = titleEdt.getText().toString();
				String desc =descEdt.getText().toString();
				saveLocation(token,latD,lonD, title, desc);
			}
			break;
		default:
			break;
		}
	}

	public void setPrivacy(int p) {
		// Exactly one of the three indicators is made visible. Any code other than 0, 1 or 2
		// changes nothing, including the privacy field.
		switch (p) {
		case 0:
			privacy = 0;
			friendsContainer.findViewById(R.id.friendsBtn).setVisibility(
					View.INVISIBLE);
			publicContainer.findViewById(R.id.publicBtn).setVisibility(
					View.VISIBLE);
			privateContainer.findViewById(R.id.privateBtn).setVisibility(
					View.INVISIBLE);
			privacyTxt.setText("Public");
			break;
		case 1:
			privacy = 1;
			friendsContainer.findViewById(R.id.friendsBtn).setVisibility(
					View.INVISIBLE);
			publicContainer.findViewById(R.id.publicBtn).setVisibility(
					View.INVISIBLE);
			privateContainer.findViewById(R.id.privateBtn).setVisibility(
					View.VISIBLE);
			privacyTxt.setText("Only me");
			break;
		case 2:
			privacy = 2;
			friendsContainer.findViewById(R.id.friendsBtn).setVisibility(
					View.VISIBLE);
			publicContainer.findViewById(R.id.publicBtn).setVisibility(
					View.INVISIBLE);
			privateContainer.findViewById(R.id.privateBtn).setVisibility(
					View.INVISIBLE);
			privacyTxt.setText("Friends");
			break;

		default:
			break;
		}
	}
	public void saveLocation(String token, double lat, double lon,String title, String desc) {
		MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		CustomAlertDialog dg = new CustomAlertDialog(getActivity(), 1);
		dg.setCancelText("OK");
		dg.setIcon(R.drawable.ic_location_flag_black);
		dg.setTitle("Message");
		// Title is checked before description, so only the first empty field is reported and no
		// request is sent.
		if(TextUtils.isEmpty(title)){
			dg.setText("Please enter title of the location");
			dg.showDialog();
			
		}else if(TextUtils.isEmpty(desc)){
			dg.setText("Please enter description of the location");
			dg.showDialog();
		}else{
		try {
			// The StringBody constructors can throw UnsupportedEncodingException. Because
			// startLoader comes after them, a failure here leaves no loader running.
			mPartEntity.addPart("token", new StringBody(token));
			mPartEntity.addPart("lat", new StringBody(String.valueOf(lat)));
			mPartEntity.addPart("lon", new StringBody(String.valueOf(lon)));
			mPartEntity.addPart("name", new StringBody(title, Charset.forName("UTF-8")));
			mPartEntity.addPart("desc", new StringBody(desc, Charset.forName("UTF-8")));
			mPartEntity.addPart("privacy", new StringBody(Integer.toString(privacy)));
			// The server receives "1" or "0" for allowcheckin, taken from isCheckin.
			if (isCheckin) {
				mPartEntity.addPart("allowcheckin", new StringBody("1"));
			} else {
				mPartEntity.addPart("allowcheckin", new StringBody("0"));
			}
			// The loader is stopped only in saveHandler's 9001, 9002 and 9003 branches.
			startLoader();
			new PostNetworkRequest( "https://app-server.example/norrino/addlocation.php", mPartEntity, getActivity(),saveHandler).execute();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	}
	Handler saveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Results that arrive after the fragment is detached are ignored.
			if (getActivity()!=null) {
				String response, message, status;
				int result = msg.arg1;
				// 9000 carries the raw response, which goes to AddLocationDataParser with this
				// same handler. The loader stays on, since parsing continues the flow.
				if (result == 9000) {
					response = msg.getData().getString("response");
					new AddLocationDataParser(saveHandler).execute(response);
				} else if (result == 9001) {
					showNetworkAlert("9001");
					stopLoader();
				} else if (result == 9002) {
					message =msg.getData().getString("message");
					status = msg.getData().getString("status");
					locationId =msg.getData().getString("location_id");
					// The popup is shown only when message is "addlocation" and status is
					// "success", ignoring case; the loader is stopped either way.
					if ("addlocation".equalsIgnoreCase(message)&& "success".equalsIgnoreCase(status)) {
						PopupMessage pm = new PopupMessage(getActivity(),2000,"Location saved", R.drawable.ic_check_white);
						pm.setListener(new CustomListener() {
							
							@Override
							public void onOk(View v) {
								if(getActivity()!=null){
									// Confirming the popup pops back through the main activity;
									// inside any other activity it does nothing.
									if(getActivity() instanceof NorrinoMainActivity){
										((NorrinoMainActivity)getActivity()).poponbackpress();
									}
								}
							}
							
							@Override
							public void onCancel(View v) {
							}
						});
						pm.show();
					}
					stopLoader();
				} else if (result == 9003) {
					// Any code other than 9000 to 9003 is ignored and leaves the loader running.
					stopLoader();
				}
			}
		}
	};

	@Override
	public void fragmentPoppped() {
		// Called through MenuItemsFragment.BackStackInterface.
		isPopped=true;
	}
}
