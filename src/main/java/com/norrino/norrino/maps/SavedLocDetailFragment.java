/*
 * Shows one saved location passed in through the fragment's arguments and places it as a flagged
 * marker on an embedded child map. Share, edit and delete buttons are shown only when no "uid"
 * argument is given and a privacy value is present. Delete runs in stages: a confirmation dialog,
 * then a multipart POST, then one handler that receives the network result, sends it to a parser,
 * and gets the parsed status back. The map is set up in onResume, after onActivityCreated has
 * committed the child map fragment. The isPopped flag, set through the back-stack callback, stops
 * the view setup from running again.
 */
package com.norrino.norrino.maps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.CustomListener;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.UtilityFunctions;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class SavedLocDetailFragment extends BaseFragment implements View.OnClickListener, NorrinoConstants,MenuItemsFragment.BackStackInterface{

	TextView savedLocDetailTitle,savedLocDetailTime,savedLocDetailLatLon,savedLocDetailDetail;

	ImageView saveLocDetailShareBtn,saveLocDetailEditBtn,saveLocDetailDeleteBtn;


	GoogleMap gMap;

	/**
	 * Coordinates stay as the argument strings for the label and are parsed to floats only when
	 * the marker is placed; id holds the location id sent to and removed from the cache on delete.
	 */
	String lat,lon,id,privacy;

	CustomAlertDialog alertDialog;
	int position;

	ProgressDialog dialog;
	
	/**
	 * An empty uid means the location is shown with its action buttons; any other value hides
	 * them.
	 */
	String uid="";

	/**
	 * Reset to false in onCreate and set to true by fragmentPoppped; while true, onActivityCreated
	 * skips all binding and setup.
	 */
	boolean isPopped;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isPopped=false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root =  inflater.inflate(R.layout.saved_location_detail_layout, container, false);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(!isPopped){
			bindViews();
			setListeners();

			FragmentManager fm=getChildFragmentManager();
			Fragment frag=fm.findFragmentById(R.id.savedLocDetailMapContainer);
			// The child manager may already hold a restored map fragment, so a new one is added
			// only when none is found, which avoids stacking two maps in the container.
			if (frag == null) {
				frag=new TransparentSupportMapFragment();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.savedLocDetailMapContainer, frag);
				ft.commit();
			}
			initializeView();
		}


	}

	@Override
	public void fragmentPoppped() {
		isPopped=true;
	}

	private void bindViews() {
		
		saveLocDetailShareBtn=(ImageView)getView().findViewById(R.id.saveLocDetailShareBtn);
		saveLocDetailEditBtn=(ImageView)getView().findViewById(R.id.saveLocDetailEditBtn);
		saveLocDetailDeleteBtn=(ImageView)getView().findViewById(R.id.saveLocDetailDeleteBtn);
		savedLocDetailTitle=(TextView)getView().findViewById(R.id.savedLocDetailTitle);
		savedLocDetailTime=(TextView)getView().findViewById(R.id.savedLocDetailTime);
		savedLocDetailLatLon=(TextView)getView().findViewById(R.id.savedLocDetailLatLon);
		savedLocDetailDetail=(TextView)getView().findViewById(R.id.savedLocDetailDetail);


	}

	private void setListeners() {
		saveLocDetailShareBtn.setOnClickListener(this);
		saveLocDetailEditBtn.setOnClickListener(this);
		saveLocDetailDeleteBtn.setOnClickListener(this);
	}

	private void initializeView() {
		
		Bundle b=getArguments();
		
		// Both null and "" become "", so the visibility check below sees a single empty case.
		uid = TextUtils.isEmpty(b.getString("uid")) ? "": b.getString("uid");
		
		id=b.getString("locId");
		privacy=b.getString("privacy");
		savedLocDetailTitle.setText(b.getString("title"));
		String date= UtilityFunctions.getTimeAsDateAndTime(b.getString("time"));
		savedLocDetailTime.setText(date);
		savedLocDetailDetail.setText(b.getString("detail"));
		lat=b.getString("lat");
		lon=b.getString("lon");
		id=b.getString("locId");
		// Integer.parseInt throws if "position" is missing or not numeric, so callers must always
		// supply it as a digit string.
		position=Integer.parseInt(b.getString("position"));
		
		// For example, uid "" with privacy "public" keeps the buttons; uid "42", or a null
		// privacy, hides all three.
		if(!TextUtils.isEmpty(uid) || TextUtils.isEmpty(privacy)){
			
			saveLocDetailShareBtn.setVisibility(View.GONE);
			saveLocDetailEditBtn.setVisibility(View.GONE);
			saveLocDetailDeleteBtn.setVisibility(View.GONE);
		}

		savedLocDetailLatLon.setText("Latitude: "+lat+"  Longitude: "+lon);
	}

	/**
	 * Runs on every resume but only works while gMap is null, so the map is configured and marked
	 * once. If getMap returns null a toast is shown, gMap stays null, and the next onResume tries
	 * again.
	 */
	public void setUpMapIfNeeded() {
		Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.savedLocDetailMapContainer);
		if (gMap == null) {
			gMap = ((SupportMapFragment) mapFragment).getMap();
			if (gMap != null) {
				initializeMap();
				addMarkers(lat,lon);
			} 
			else{
				Toast.makeText(getActivity(), "Map not ready", Toast.LENGTH_LONG).show();
			}

		}

	}

	private void initializeMap(){
		gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		gMap.getUiSettings().setCompassEnabled(true);
		gMap.getUiSettings().setZoomControlsEnabled(true);

	}

	private void addMarkers(String lat, String lon) {

		// Float.parseFloat throws on a null or non-numeric string, so lat and lon must already be
		// set by initializeView before this runs.
		float latF=Float.parseFloat(lat);
		float lonF=Float.parseFloat(lon);

		LatLng latLng=new LatLng(latF, lonF);
		// The camera is moved to the point at zoom level 12 before the single marker is added
		// there.
		gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
		gMap.addMarker(new MarkerOptions()
		.position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_flag_in_black_circle_map)));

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
		case R.id.saveLocDetailDeleteBtn:

			alertDialog=new CustomAlertDialog(getActivity(), 2);

			alertDialog.setTitle("Confirmation");
			alertDialog.setText("Are you sure to delete this location ?");
			alertDialog.setCancelText("Cancel");
			alertDialog.setOkText("Delete");
			alertDialog.setIcon(R.drawable.ic_locator_phone_details);
			alertDialog.setListener(listener);
			alertDialog.showDialog();

			break;
		case R.id.saveLocDetailEditBtn:
			// The edit screen gets the same argument bundle, so it sees the same locId, title and
			// coordinates, and it is registered as a child with this fragment as target under
			// request code 101.
			UpdateSavedLocFragment frag=new UpdateSavedLocFragment();
			frag.setArguments(this.getArguments());
			frag.setTargetFragment(this, 101);
			switchFragment(frag, true, UpdateSavedLocFragment.class.getName());
			break;
		case R.id.saveLocDetailShareBtn:

			Fragment frag1=new ShareSavedLocFragment();
			frag1.setArguments(getArguments());
			switchFragment(frag1, true, ShareSavedLocFragment.class.getName());

			break;
		default:
			break;
		}
	}

	/**
	 * On confirmation the delete request starts before the dialog is dismissed; cancel only closes
	 * the dialog.
	 */
	CustomListener listener =new CustomListener() {

		@Override
		public void onOk(View v) {
			deleteLocation();
			alertDialog.dismissDialog();

		}

		@Override
		public void onCancel(View v) {
			alertDialog.dismissDialog();

		}
	};

	private void deleteLocation(){
		String token=MovtonPreferences.getPreferenceInstance(getActivity()).getToken();
		// The token and location id go up as browser-compatible multipart form fields.
		MultipartEntity mPartEntity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			// StringBody can throw before the progress dialog is created, so on an encoding error
			// no request is sent and no dialog is left open.
			mPartEntity.addPart("token", new StringBody(token));
			mPartEntity.addPart("locationid",new StringBody(getArguments().getString("locId")));
			dialog=new ProgressDialog(getActivity());
			dialog.setMessage("please wait...");
			// The dialog cannot be cancelled by the user; it closes only when the handler gets
			// result code 9001, 9002 or 9003.
			dialog.setCancelable(false);
			dialog.show();

			new PostNetworkRequest("https://server.example/app/deletelocation.php", mPartEntity, getActivity(), deleteHandler).execute();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	// arg1 codes: 9000 response received, 9001 request failed, 9002 parsed result, 9003 parsing failed
	Handler  deleteHandler=new Handler(){

		public void handleMessage(android.os.Message msg) {

			int what=msg.arg1;
			// Messages that arrive after the fragment has detached from its activity are ignored
			// entirely.
			if(getActivity()!=null){
			if(what==9000){
				String response=msg.getData().getString("response");

				// The parser is given this same handler, so its parsed result or failure comes
				// back here as 9002 or 9003.
				new AddLocationDataParser(deleteHandler).execute(response);
			}
			else if(what==9001){
				dialog.dismiss();
			}
			else if(what==9002){

				String message=msg.getData().getString("message");
				String status=msg.getData().getString("status");
				dialog.dismiss();

				// Both checks ignore case, so "DeleteLocation" with "SUCCESS" still counts as a
				// successful delete.
				if("deletelocation".equalsIgnoreCase(message) && "success".equalsIgnoreCase(status)){

					if(getActivity()!=null && getActivity() instanceof NorrinoMainActivity){
						
						// The id is parsed as an integer to remove the entry from the shared
						// cache; the activity then pops this detail screen.
						ParsedData.getInstance().removeSaveLocationData(Integer.parseInt(id));
						((NorrinoMainActivity)getActivity()).poponbackpress();
					}
				}
			}
			else if(what==9003){

				dialog.dismiss();
			}
			}
		};

	};

	
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// Only an OK result with request code 1007 closes this screen; any other result leaves it
		// open.
		if(resultCode==Activity.RESULT_OK && requestCode==1007){
			if(getActivity()!=null && getActivity() instanceof NorrinoMainActivity){
				((NorrinoMainActivity)getActivity()).poponbackpress();
			}
		}
	}

}
