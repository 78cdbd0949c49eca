/*
 * Shows a saved location on a map with its title, description and rounded coordinates, lets the
 * user pick a privacy level, and sends a share request to a server. onActivityCreated adds the map
 * child fragment and binds the views, then onResume calls setUpMapIfNeeded, which runs initialize
 * once a map is available to fill everything from the arguments bundle. The share button calls
 * shareLocation, which posts the token, location id and privacy as a multipart request whose
 * replies arrive in shareHandler. The isSharing flag, shared by shareLocation and the handler,
 * blocks a second request while one is pending. A SocialAuth adapter backs the share list, and its
 * listeners show a status-update dialog and report whether posting worked.
 */
package com.norrino.norrino.maps;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.sharing.CustomAdapter;
import com.norrino.norrino.utility.CustomListener;
import com.norrino.norrino.utility.ExtendedHeightListView;
import com.norrino.norrino.utility.PopupMessage;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.UtilityFunctions;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

/**
 * Handles its own clicks for the share button and for the privacy header and rows, dispatching on
 * view id in onClick.
 */
public class ShareSavedLocFragment extends BaseFragment implements View.OnClickListener,NorrinoConstants{

	public GoogleMap gMap;
	private TextView latTxt;
	private TextView lonTxt;
	private TextView privacyTxt;
	private TextView titleEdt;
	private TextView descEdt;
	private LinearLayout privacyListContainer;
	private RelativeLayout privacyContainer;
	private RelativeLayout privateContainer;
	private RelativeLayout friendsContainer;
	private RelativeLayout publicContainer;
	private Button saveLocBtn;
	/**
	 * Uses the codes from setPrivacy (0 public, 1 only me, 2 friends); the default 2 is replaced
	 * in initialize by the "privacy" argument.
	 */
	private int privacy = 2;
	/**
	 * Comes from the "locId" argument and is sent as the "locationid" part of the share request.
	 */
	private String locationId;
	private MovtonPreferences pref;
	ExtendedHeightListView shareList;
	SocialAuthAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.share_saved_loc_layout, container, false);
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pref = MovtonPreferences.getPreferenceInstance(getActivity());
		

		FragmentManager fm = getChildFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.shareSavedLocationMapContainer);
		// A map fragment is created only when none is attached, so a restored child fragment is
		// reused rather than a second one being added on top of it.
		if (fragment == null) {
			fragment = new TransparentSupportMapFragment();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.shareSavedLocationMapContainer, fragment);
			// The transaction is committed asynchronously, so the map is not read here but later
			// from onResume through setUpMapIfNeeded.
			ft.commit();
		}
		// Views must be bound before setListeners, because setListeners reads the view fields.
		bindViews();
		setListeners();
	}
	
	private void bindViews(){
		latTxt = (TextView) getView().findViewById(R.id.saveLocLatTxt);
		lonTxt = (TextView) getView().findViewById(R.id.saveLoclonTxt);
		titleEdt = (TextView) getView().findViewById(R.id.saveLocTitle);
		descEdt = (TextView) getView().findViewById(R.id.saveLocDescription);
		shareList = (ExtendedHeightListView) getView().findViewById(R.id.share_list);
		privacyContainer = (RelativeLayout) getView().findViewById(R.id.privacyContainer);
		privacyListContainer = (LinearLayout) getView().findViewById(R.id.privacyListContainer);
		privateContainer = (RelativeLayout) getView().findViewById(R.id.privateContainer);
		friendsContainer = (RelativeLayout) getView().findViewById(R.id.friendsContainer);
		publicContainer = (RelativeLayout) getView().findViewById(R.id.publicContainer);
		privacyTxt = (TextView) getView().findViewById(R.id.privacyTxt);
		saveLocBtn = (Button) getView().findViewById(R.id.shareLocBtn);
		shareList.setExpanded(true);
	}
	
	private void setListeners(){
		saveLocBtn.setOnClickListener(this);
		privacyContainer.setOnClickListener(this);
		privateContainer.setOnClickListener(this);
		friendsContainer.setOnClickListener(this);
		publicContainer.setOnClickListener(this);
	}
	
	/**
	 * Needs a non-null gMap and bound views, and expects arguments "locId", a numeric "privacy"
	 * string, "lat", "lon", "title" and "detail"; a non-numeric privacy makes parseInt throw
	 * NumberFormatException.
	 */
	private void initialize() {

		adapter = new SocialAuthAdapter(new ResponseListener());
		shareList.setAdapter(new CustomAdapter(getActivity(),adapter));
		saveLocBtn.setText("Share on Norrino");
		pref = MovtonPreferences.getPreferenceInstance(getActivity());
		Bundle args = getArguments();
		locationId = args.getString("locId");
		privacy = Integer.parseInt(args.getString("privacy"));
		// Routes the level through setPrivacy so the selected-row icon and label match the stored
		// value.
		setPrivacy(privacy);
		String latS = args.getString("lat");
		String lonS = args.getString("lon");
		// The pattern keeps at most three decimals, and US symbols force a dot separator so
		// Double.valueOf can parse the text back; for example "12.345678" formats to "12.346" and
		// "12.5000" to "12.5".
		DecimalFormat twoDForm = new DecimalFormat("#.###", new DecimalFormatSymbols(Locale.US));
		if (latS != null) {
			Double latD = Double.valueOf(latS);
			latD = Double.valueOf(twoDForm.format(latD));
			latTxt.setText("Latitude: " + latD);
		}
		if (lonS != null) {
			Double lonD = Double.valueOf(lonS);
			lonD = Double.valueOf(twoDForm.format(lonD));
			lonTxt.setText("Longitude: " + lonD);
		}
		titleEdt.setText(args.getString("title"));
		descEdt.setText(args.getString("detail"));
		gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		// The marker and camera use the unrounded coordinates; zoom 12 centres the camera on the
		// location.
		LatLng latLang = new LatLng(Float.parseFloat(args.getString("lat")),Float.parseFloat(args.getString("lon")));
		gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLang, 12));
		int resId = R.drawable.ic_flag_in_black_circle_map;
		gMap.addMarker(new MarkerOptions().position(latLang).icon(BitmapDescriptorFactory.fromResource(resId)));

	}
	
	/**
	 * Because gMap is checked for null first, initialize runs at most once per map; if getMap
	 * still returns null, the next onResume tries again. The child found in the container is cast
	 * to SupportMapFragment.
	 */
	public void setUpMapIfNeeded() {		
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.shareSavedLocationMapContainer);
		if (gMap == null) {
			gMap = ((SupportMapFragment) fragment).getMap();
			if (gMap != null) {
				initialize();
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
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.privacyContainer:
			// Only GONE and VISIBLE are handled, so an INVISIBLE list is neither expanded nor
			// collapsed on tap.
			if (privacyListContainer.getVisibility() == LinearLayout.GONE) {
				UtilityFunctions.expand(privacyListContainer, null);
				((ImageView) privacyContainer.findViewById(R.id.privacyListBtn)).setImageResource(R.drawable.ic_privacy_up);
			} else if (privacyListContainer.getVisibility() == LinearLayout.VISIBLE) {
				UtilityFunctions.collapse(privacyListContainer, null);
				((ImageView) privacyContainer.findViewById(R.id.privacyListBtn)).setImageResource(R.drawable.ic_privacy_down);
			}
			break;

		case R.id.privateContainer:
			// Each row saves its level, then collapses the list and resets the arrow icon to point
			// down.
			setPrivacy(1);
			UtilityFunctions.collapse(privacyListContainer, null);
			((ImageView) privacyContainer.findViewById(R.id.privacyListBtn)).setImageResource(R.drawable.ic_privacy_down);
			break;
		case R.id.friendsContainer:
			setPrivacy(2);
			UtilityFunctions.collapse(privacyListContainer, null);
			((ImageView) privacyContainer.findViewById(R.id.privacyListBtn)).setImageResource(R.drawable.ic_privacy_down);
			break;
		case R.id.publicContainer:
			setPrivacy(0);
			UtilityFunctions.collapse(privacyListContainer, null);
			((ImageView) privacyContainer.findViewById(R.id.privacyListBtn)).setImageResource(R.drawable.ic_privacy_down);

			break;
		case R.id.shareLocBtn:
			shareLocation();
			break;
		default:
			break;
		}
	}
	/**
	 * Exactly one of the three tick icons is shown for levels 0 to 2; any other level falls to
	 * default and leaves both privacy and the views unchanged.
	 */
	public void setPrivacy(int level) {
		switch (level) {
		case 0: // public
		privacy = 0;
			friendsContainer.findViewById(R.id.friendsBtn).setVisibility(View.INVISIBLE);
			publicContainer.findViewById(R.id.publicBtn).setVisibility(View.VISIBLE);
			privateContainer.findViewById(R.id.privateBtn).setVisibility(View.INVISIBLE);
			privacyTxt.setText("Public");
			break;

		case 1: // private
		privacy = 1;
			friendsContainer.findViewById(R.id.friendsBtn).setVisibility(View.INVISIBLE);
			publicContainer.findViewById(R.id.publicBtn).setVisibility(View.INVISIBLE);
			privateContainer.findViewById(R.id.privateBtn).setVisibility(View.VISIBLE);
			privacyTxt.setText("Only me");
			break;

		case 2: // friends
		privacy = 2;
			friendsContainer.findViewById(R.id.friendsBtn).setVisibility(View.VISIBLE);
			publicContainer.findViewById(R.id.publicBtn).setVisibility(View.INVISIBLE);
			privateContainer.findViewById(R.id.privateBtn).setVisibility(View.INVISIBLE);
			privacyTxt.setText("Friends");
			break;
		default:
			break;

		/*
		 * 0 == public 1 == private 2 == friends
		 */
		}
	}
	public void shareLocation(){
		// While a request is pending, further taps are ignored; the flag is cleared in
		// shareHandler on failure.
		if(!isSharing) {
			startLoader();
			isSharing = true;
			String token = pref.getToken();
			MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				// If StringBody throws UnsupportedEncodingException, the catch only prints the
				// trace and no request is sent.
				mPartEntity.addPart("token", new StringBody(token));
				mPartEntity.addPart("locationid",new StringBody(locationId));
				mPartEntity.addPart("privacy", new StringBody(String.valueOf(privacy)));
				// The results of PostNetworkRequest come back to shareHandler, with the outcome
				// given in msg.arg1.
				new PostNetworkRequest("https://api.server.example/norrino/sharelocation.php", mPartEntity, getActivity(), shareHandler).execute();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public static int pos;
	
	/**
	 * Receives SocialAuth dialog callbacks; onComplete lets the user edit a prefilled message and
	 * post it as a status update.
	 */
	private final class ResponseListener implements DialogListener {

		@Override
		public void onComplete(Bundle values) {
			final Dialog msgDialog = new Dialog(getActivity());
			msgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			msgDialog.setContentView(R.layout.share_dialog);
			TextView titleTxt = ((TextView) msgDialog.findViewById(R.id.dialogTitle));
			titleTxt.setText("Share Update");
			final EditText edit = (EditText) msgDialog.findViewById(R.id.editTxt);
			TextView update = (TextView) msgDialog.findViewById(R.id.update);
			edit.setText(getResources().getString(R.string.sharing_text));
			msgDialog.show();

			update.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					msgDialog.dismiss();
					// The result of the status update is delivered to MessageListener with the
					// provider's response code.
					adapter.updateStatus(edit.getText().toString(),
							new MessageListener(), false);
				}
			});

		}

		@Override
		public void onError(SocialAuthError error) {
			// A failed dialog only prints the error; onCancel and onBack do nothing.
			error.printStackTrace();
		}

		@Override
		public void onCancel() {

		}

		@Override
		public void onBack() {
		}
	}
	
	/**
	 * Reports a status post as sent only when the code is 200, 201 or 204; every other code shows
	 * the failure alert.
	 */
	private final class MessageListener implements SocialAuthListener<Integer> {

		@Override
		public void onExecute(String provider, Integer t) {
			Integer status = t;
			if (status.intValue() == 200 || status.intValue() == 201
					|| status.intValue() == 204)
				showNorrinoAlert("Message posted");
			else
				showNorrinoAlert("Message posting failed");

		}

		@Override
		public void onError(SocialAuthError e) {

		}

	}
	/**
	 * Receives both network and parser results, told apart by arg1: 9000 raw response, 9001
	 * network failure, 9002 parsed reply, 9003 ends loading with no message.
	 */
	Handler shareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the fragment has left its activity are dropped, since the
			// alerts and popup need an activity.
			if(getActivity() != null) {
				if (msg.arg1 == 9000) {
					String response = msg.getData().getString("response");
					// The parser gets this same handler, so its parsed result comes back here as
					// another message.
					AddLocationDataParser parser = new AddLocationDataParser(shareHandler);
					parser.execute(response);
				} else if (msg.arg1 == 9001) {
					stopLoader();
					isSharing = false;
					showNetworkAlert(String.valueOf(9001));
				
				} else if (msg.arg1 == 9002) {
					stopLoader();
					String message = msg.getData().getString("message");
					String status = msg.getData().getString("status");
					// After a successful share the flag stays true, so no second share can start
					// while the popup leads back; any other reply clears it so the user can retry.
					isSharing = "sharelocation".equalsIgnoreCase(message) && "success".equalsIgnoreCase(status);
					if ("sharelocation".equalsIgnoreCase(message) && "success".equalsIgnoreCase(status)) {
						PopupMessage pm = new PopupMessage(getActivity(), 2000, "Location Shared Successfully", R.drawable.ic_check_white);
						pm.setListener(new CustomListener() {
							@Override
							public void onOk(View v) {
								if(getActivity() != null) {
									// Going back on OK happens only when the host activity is
									// NorrinoMainActivity.
									if(getActivity() instanceof NorrinoMainActivity) {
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
				} else if (msg.arg1 == 9003) {
					stopLoader();
					isSharing = false;
				}
			}
		}
	};
	/**
	 * Declared after the handler, but as an instance field it is in scope throughout the class.
	 */
	boolean isSharing = false;
	
}
