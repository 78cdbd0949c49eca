/*
 * Shows an existing saved location on a map, with an editable title, description, privacy level
 * and check-in flag, and posts the changes to the server. When the activity is created, a map
 * fragment is placed in the child container and the views are wired. Each resume tries to get the
 * GoogleMap, and only once it exists are the fields filled from the fragment arguments and the
 * marker drawn. Pressing save sends a multipart request whose replies arrive in updateHandler,
 * which passes the raw response to a parser that reports back to the same handler. On a successful
 * update the cached entry in ParsedData is replaced, the fragment is popped and the target
 * fragment is notified with request code 1007.
 */
package com.norrino.norrino.maps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.parser.AddLocationDataParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.UtilityFunctions;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class UpdateSavedLocFragment extends BaseFragment implements View.OnClickListener,NorrinoConstants,MenuItemsFragment.BackStackInterface{

	/**
	 * Stays null until setUpMapIfNeeded gets a map from the child map fragment; once it is
	 * non-null, initialize is not run again on later resumes.
	 */
	public GoogleMap gMap;
	private TextView latTxt,lonTxt,privacyTxt;
	private EditText titleEdt,descEdt;
	private ToggleButton checkinTogBtn;
	private RelativeLayout privacyContainer,friendsContainer,privateContainer,publicContainer;
	private LinearLayout privacyListContainer;
	private Button saveLocBtn;
	/**
	 * Set through fragmentPoppped; once true, onActivityCreated skips adding the map fragment and
	 * rebinding views and listeners.
	 */
	private boolean isPopped=false;
	private ProgressDialog dialog;
	private MovtonPreferences pref;
	/**
	 * Mirrors the check-in toggle and decides whether "allowcheckin" is sent as "1" or "0" and
	 * what is cached after success.
	 */
	boolean isCheckin;
	/**
	 * Privacy code shared by setPrivacy, the request and the cache: 0 is Public, 1 Only me, 2
	 * Friends, with 2 held until the arguments or a tap change it.
	 */
	private int privacy=2;
	private String allowCheckIn;
	/**
	 * Taken from the "locId" argument; it is sent as "locationid" and parsed as an int to key the
	 * ParsedData entry, so it must hold a decimal number.
	 */
	private String locationId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Passing false leaves attaching the view to the fragment manager; the container only
		// supplies layout parameters.
		View root=inflater.inflate(R.layout.save_location_layout, container,false);
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(!isPopped){ 
			FragmentManager fm=getChildFragmentManager();
			Fragment fragment=fm.findFragmentById(R.id.saveLocationMapContainer);
			// Only adds a map when the child manager has none in the container, so a fragment that
			// already restored its child does not get a second map.
			if(fragment==null){
				fragment=new TransparentSupportMapFragment();
				FragmentTransaction ft= fm.beginTransaction();
				ft.replace(R.id.saveLocationMapContainer, fragment);
				ft.commit();
			}
			bindViews();
			setListeners();
		}
	}
	
	
	/**
	 * Must run after onCreateView has produced the layout, since every lookup goes through
	 * getView(); the other methods rely on these fields being set.
	 */
	private void bindViews(){
		latTxt=(TextView) getView().findViewById(R.id.saveLocLatTxt);
		lonTxt=(TextView) getView().findViewById(R.id.saveLoclonTxt);
		titleEdt=(EditText) getView().findViewById(R.id.saveLocTitle);
		descEdt=(EditText) getView().findViewById(R.id.saveLocDescription);
		checkinTogBtn=(ToggleButton) getView().findViewById(R.id.saveLocCheckinToggle);
		privacyContainer=(RelativeLayout) getView().findViewById(R.id.privacyContainer);
		privacyListContainer=(LinearLayout) getView().findViewById(R.id.privacyListContainer);
		privateContainer=(RelativeLayout) getView().findViewById(R.id.privateContainer);
		friendsContainer=(RelativeLayout) getView().findViewById(R.id.friendsContainer);
		publicContainer=(RelativeLayout) getView().findViewById(R.id.publicContainer);
		privacyTxt=(TextView) getView().findViewById(R.id.privacyTxt);
		saveLocBtn=(Button) getView().findViewById(R.id.saveLocBtn);
		
	}
	
	private void setListeners(){
		checkinTogBtn.setOnClickListener(this);
		privacyContainer.setOnClickListener(this);
		privateContainer.setOnClickListener(this);
		friendsContainer.setOnClickListener(this);
		publicContainer.setOnClickListener(this);
		saveLocBtn.setOnClickListener(this);
	}
	
	/**
	 * Fills the form from the arguments bundle, which must contain "locId", "privacy" as an
	 * integer string, "checkin", "lat" and "lon" as numbers, plus "title" and "detail". It is
	 * reached only from setUpMapIfNeeded after gMap is set, because it ends by moving the camera
	 * and adding a marker.
	 */
	private void initialize() {
		
		saveLocBtn.setText("Update Location");
		Bundle b=getArguments();
		locationId=b.getString("locId");
		
		// privacy already holds the parsed value before setPrivacy runs, so a number other than 0,
		// 1 or 2 is kept and sent, with no check mark or label changed.
		privacy=Integer.parseInt(b.getString("privacy"));
		setPrivacy(privacy);
		allowCheckIn=b.getString("checkin");
		String latS=b.getString("lat");
		String lonS=b.getString("lon");
		
		// Locale.US keeps the decimal separator as '.', so the formatted text parses back with
		// Double.valueOf; for example 12.345678 becomes "12.346" and shows as "Latitude: 12.346",
		// while 12.5 stays "12.5" because # drops trailing zeros.
		DecimalFormat twoDForm = new DecimalFormat("#.###", new DecimalFormatSymbols(Locale.US));
		if(latS!=null){
			Double latD=Double.valueOf(latS);
			latD=Double.valueOf(twoDForm.format(latD));
			latTxt.setText("Latitude: "+latD);
		}
		if(lonS!=null){
			Double lonD=Double.valueOf(lonS);
			lonD=Double.valueOf(twoDForm.format(lonD));
			lonTxt.setText("Longitude: "+lonD);
		}
		titleEdt.setText(b.getString("title"));
		descEdt.setText(b.getString("detail"));
		
		// Only the string "1" (any case) changes the toggle; toggle() flips the layout's current
		// state rather than setting it, and isCheckin becomes true.
		if(!allowCheckIn.equalsIgnoreCase("0")){
			if (allowCheckIn.equalsIgnoreCase("1")) {
				checkinTogBtn.toggle();
				isCheckin = true;
			}
		}
		
		gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		// The marker uses the unrounded bundle values, so the map shows the full stored position
		// while the labels show three decimals.
		LatLng latLang=new LatLng(Float.parseFloat(b.getString("lat")), Float.parseFloat(b.getString("lon")));
		gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLang, 12));
		int resId=R.drawable.ic_flag_in_black_circle_map;
		gMap.addMarker(new MarkerOptions().position(latLang).icon(BitmapDescriptorFactory.fromResource(resId)));
		
		
	};
	
	/**
	 * Receives every stage of the update request on the main thread, with arg1 selecting the
	 * stage; the getActivity() check drops replies that arrive after the fragment has left its
	 * activity.
	 */
	Handler updateHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int result=msg.arg1;
			if(getActivity()!=null){
				if(result==9000){
					String response= msg.getData().getString("response");
					// The parser is given this same handler, so its parsed result comes back here
					// as another message carrying "message" and "status".
					new AddLocationDataParser(updateHandler).execute(response);
					
				}else if(result==9001){
					// dialog is created in updateLocation before the request starts, so these
					// branches assume a save was issued first.
					dialog.dismiss();
					
				}else if(result==9002){
					String message=msg.getData().getString("message");
					String status=msg.getData().getString("status");
					dialog.dismiss();
					// Only the pair "updatelocation" and "success" counts as done; any other
					// result just closes the dialog and leaves the form open.
					if("updatelocation".equalsIgnoreCase(message) && "success".equalsIgnoreCase(status)){	
						if(getActivity()!=null){
							if(getActivity() instanceof NorrinoMainActivity){
								ParsedData pData=ParsedData.getInstance();
								// The entry is taken out, patched with the edited fields and
								// stored again under the same id; the timestamp is in whole
								// seconds, so 12345678 ms gives "12345".
								HashMap<String, String> data=pData.removeSaveLocationData(Integer.parseInt(locationId));
								data.put("timestamp", String.valueOf(System.currentTimeMillis()/1000));
								data.put("name", titleEdt.getText().toString());
								data.put("desc", descEdt.getText().toString());
								data.put("privacy", String.valueOf(privacy));
								data.put("checkin", isCheckin ? "1" : "0");
								pData.updateSaveLocationData(Integer.parseInt(locationId), data);
								((NorrinoMainActivity)getActivity()).poponbackpress();
								Fragment frag=getTargetFragment();
								if(frag!=null)
									frag.onActivityResult(1007, Activity.RESULT_OK, null);
							}
						}
						
	
					}
				}else if(result==9003){
					//Error occured dismiss the dialog
					dialog.dismiss();
				}
			}
			
			
		}
	};
	
	
	
	/**
	 * Called from each onResume; the container's fragment is cast to SupportMapFragment.
	 * initialize runs once, on the first non-null map, while a null map shows a toast and is
	 * retried on the next resume.
	 */
	public void setUpMapIfNeeded() {
		Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.saveLocationMapContainer);
		if (gMap == null) {
			gMap = ((SupportMapFragment) mapFragment).getMap();
			if (gMap != null)
				initialize();
			else
				Toast.makeText(getActivity(), "Map not ready", Toast.LENGTH_LONG)
						.show();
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
		// Each of the three privacy rows sets its level and collapses the list; the header row
		// opens or closes the list and swaps the arrow icon.
		switch (v.getId()) {
		case R.id.privacyContainer:
			// Visibility is compared with GONE and VISIBLE explicitly, so an INVISIBLE list is
			// left unchanged.
			if(privacyListContainer.getVisibility()==View.GONE){
				UtilityFunctions.expand(privacyListContainer,null);
				((ImageView)privacyContainer.findViewById(R.id.privacyListBtn)).setImageResource(R.drawable.ic_privacy_up);
			}
			else if(privacyListContainer.getVisibility()==View.VISIBLE){
				UtilityFunctions.collapse(privacyListContainer,null);
				((ImageView)privacyContainer.findViewById(R.id.privacyListBtn)).setImageResource(R.drawable.ic_privacy_down);
			}
			break;
		case R.id.privateContainer:
			setPrivacy(1);
			UtilityFunctions.collapse(privacyListContainer,null);
			((ImageView)privacyContainer.findViewById(R.id.privacyListBtn)).setImageResource(R.drawable.ic_privacy_down);
			break;
		case R.id.friendsContainer:
			setPrivacy(2);
			UtilityFunctions.collapse(privacyListContainer,null);
			((ImageView)privacyContainer.findViewById(R.id.privacyListBtn)).setImageResource(R.drawable.ic_privacy_down);
			break;
		case R.id.publicContainer:
			setPrivacy(0);
			UtilityFunctions.collapse(privacyListContainer,null);
			((ImageView)privacyContainer.findViewById(R.id.privacyListBtn)).setImageResource(R.drawable.ic_privacy_down);
			break;
		// The ToggleButton has already flipped its own state when the click arrives, so isChecked
		// reports the new value; isCheckin copies it and setChecked writes back the same state.
		case R.id.saveLocCheckinToggle:
			if(checkinTogBtn.isChecked()){
				isCheckin=true;
				checkinTogBtn.setChecked(true);
			}else{
				isCheckin=false;
				checkinTogBtn.setChecked(false);
			}
			break;
			
		// The session token is read at tap time and sent with the current text of both fields.
		case R.id.saveLocBtn:
			pref=MovtonPreferences.getPreferenceInstance(getActivity());
			String token=pref.getToken();
			String title=titleEdt.getText().toString();
			String desc=descEdt.getText().toString();
			updateLocation(token,title,desc);
			break;
		}
	}
	
	/**
	 * Stores p in privacy and shows exactly one of the three check marks with a matching label;
	 * any other value of p changes nothing.
	 */
	public void setPrivacy(int p){
		switch (p) {
		case 0:
			privacy=0;
			friendsContainer.findViewById(R.id.friendsBtn).setVisibility(View.INVISIBLE);
			publicContainer.findViewById(R.id.publicBtn).setVisibility(View.VISIBLE);
			privateContainer.findViewById(R.id.privateBtn).setVisibility(View.INVISIBLE);
			privacyTxt.setText("Public");
			break;
		case 1:
			privacy=1;
			friendsContainer.findViewById(R.id.friendsBtn).setVisibility(View.INVISIBLE);
			publicContainer.findViewById(R.id.publicBtn).setVisibility(View.INVISIBLE);
			privateContainer.findViewById(R.id.privateBtn).setVisibility(View.VISIBLE);
			privacyTxt.setText("Only me");
			break;
		case 2:
			privacy=2;
			friendsContainer.findViewById(R.id.friendsBtn).setVisibility(View.VISIBLE);
			publicContainer.findViewById(R.id.publicBtn).setVisibility(View.INVISIBLE);
			privateContainer.findViewById(R.id.privateBtn).setVisibility(View.INVISIBLE);
			privacyTxt.setText("Friends");
		default:
			break;
		}
	}
	
	/**
	 * Builds the multipart body and starts the request; progress and the result come back through
	 * updateHandler.
	 */
	public void updateLocation(String token,String title,String desc){
		
		MultipartEntity mPartEntity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			mPartEntity.addPart("token", new StringBody(token));
			mPartEntity.addPart("locationid", new StringBody(locationId));
			// Title and description are encoded as UTF-8 so that non-ASCII characters typed by the
			// user are kept; the other parts are numbers or the token.
			mPartEntity.addPart("name", new StringBody(title, Charset.forName("UTF-8")));
			mPartEntity.addPart("desc", new StringBody(desc, Charset.forName("UTF-8")));
			mPartEntity.addPart("privacy", new StringBody(String.valueOf(privacy)));
			if(isCheckin){
				mPartEntity.addPart("allowcheckin", new StringBody("1"));
			}else{
				mPartEntity.addPart("allowcheckin", new StringBody("0"));
			}
			// Created only after every part is added, so an encoding failure neither shows the
			// dialog nor sends the request.
			dialog=new ProgressDialog(getActivity());
			dialog.setMessage("please wait...");
			dialog.show();
			new PostNetworkRequest("https://server.example/norrino/updatelocation.php", mPartEntity, getActivity(), updateHandler).execute();
			
			} catch (UnsupportedEncodingException e) {
				// On this failure nothing is sent and the user sees no message; the form stays as
				// it was.
				e.printStackTrace();
			}
	}


	/**
	 * Called through BackStackInterface; the flag makes the next onActivityCreated skip its setup.
	 */
	@Override
	public void fragmentPoppped() {
		isPopped=true;
	}
	
}
