/*
 * Shows the user's stored current location on a map and posts it as an "anchor" with a chosen
 * privacy level. onActivityCreated places a map child fragment and wires the click handlers.
 * onResume then fetches the GoogleMap, and once it exists, initialize rounds and displays the
 * coordinates and marks them on the map. The drop button sends a multipart request whose results
 * arrive at saveHandler, which chains the parse step and finally shows a popup that pops this
 * screen. The isPopped flag, set through the back-stack callback, stops the setup from running
 * again.
 */
package com.norrino.norrino.maps;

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
import com.google.android.gms.maps.model.MarkerOptions;
import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.parser.AddLocationDataParser;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.CustomListener;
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

public class DropAnchorFragment extends BaseFragment implements View.OnClickListener, NorrinoConstants,MenuItemsFragment.BackStackInterface
{
	private TextView latTxt,lonTxt,privacyTxt;
	private RelativeLayout privacyContainer,privateContainer,friendsContainer,publicContainer;
	private LinearLayout privacyListContainer;
	private Button dropAnchorBtn;
	public GoogleMap gMap;
	private MovtonPreferences pref;
	private ProgressDialog dialog;
	/**
	 * Privacy level sent with the anchor: 0 is Public, 1 is Only me, 2 is Friends; it starts at 2,
	 * so Friends is preselected.
	 */
	private int privacy = 2;
	/**
	 * Rounded coordinates; both stay null until initialize succeeds, and the drop button does
	 * nothing while either is null.
	 */
	Double latD=null;
	Double lonD=null;
	private boolean isPopped = false;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
			{
				View root = inflater.inflate(R.layout.drop_anchor_layout, container, false);
				return root;
			}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Once fragmentPoppped has run, neither the map child nor the view binding and listeners
		// are set up here.
		if(!isPopped)
		{
		FragmentManager fm = getChildFragmentManager();
		    Fragment fragment = (Fragment) fm.findFragmentById(R.id.dropAnchorContainer);
		    // A map child is created only when none is in the container, so a child restored by
		    // the framework is not duplicated.
		    if (fragment == null) {
		        fragment = new TransparentSupportMapFragment();
		        FragmentTransaction ft = fm.beginTransaction();
		        ft.replace(R.id.dropAnchorContainer, fragment);
		        ft.commit();
		    }
		    
			bindViews();
			setListeners();
		}
	}

	// Result codes: 9000 response received, 9001 network failure, 9002 parsed, 9003 parsing failed
	Handler saveHandler = new Handler(){
		// Works as a small state machine: the network request posts 9000 or 9001 here, and the
		// parser started on 9000 reports back to this same handler.
		public void handleMessage(android.os.Message msg)
		{
			int result = msg.arg1;
			// A message can arrive after the fragment has left its activity; in that case it is
			// dropped, so no null context is used.
			if(getActivity() != null)
			{
				if(result == 9000){
					//Parses the response string
					String response = msg.getData().getString("response");
					new AddLocationDataParser(saveHandler).execute(response);
				}else if(result == 9001){
					// dialog is created in dropAnchor, so every result code here assumes a request
					// was started from there first.
					dialog.dismiss();
					showNetworkAlert("9001");
				}
				
				else if(result == 9002){

					String message = msg.getData().getString("message");
					// Only the "anchorAdded" message shows the success popup; any other parsed
					// message just closes the progress dialog.
					if("anchorAdded".equalsIgnoreCase(message))
					{
						PopupMessage pm = new PopupMessage(getActivity(), 2000, "Anchor Dropped Successfully",R.drawable.ic_check_white);
						pm.setListener(new CustomListener(){

							@Override
							public void onCancel(View v){}

							@Override
							public void onOk(View v)
							{
								// Confirming the popup pops this screen off the main activity's
								// stack.
								if(getActivity() != null && getActivity() instanceof NorrinoMainActivity)
								{
									((NorrinoMainActivity)getActivity()).poponbackpress();
								}
							}
						});
					pm.show();
					}
					dialog.dismiss();
					
				}else if(result == 9003){
					dialog.dismiss();
					
					
				}
			}
		};
	};
	
	private void bindViews()
	{
		latTxt  = (TextView) getView().findViewById(R.id.dropAnchorLatTxt);
		lonTxt = (TextView) getView().findViewById(R.id.dropAnchorlonTxt);
		privacyContainer = (RelativeLayout) getView().findViewById(R.id.privacyContainer);
		privacyListContainer = (LinearLayout) getView().findViewById(R.id.privacyListContainer);
		privateContainer = (RelativeLayout) getView().findViewById(R.id.privateContainer);
		friendsContainer = (RelativeLayout) getView().findViewById(R.id.friendsContainer);
		publicContainer = (RelativeLayout) getView().findViewById(R.id.publicContainer);
		privacyTxt = (TextView) getView().findViewById(R.id.privacyTxt);
		dropAnchorBtn = (Button) getView().findViewById(R.id.dropAnchorBtn);	
 	}
	private void setListeners()
	{
		privacyContainer.setOnClickListener(this);
		privateContainer.setOnClickListener(this);
		friendsContainer.setOnClickListener(this);
		publicContainer.setOnClickListener(this);
		dropAnchorBtn.setOnClickListener(this);
	}
	
	private void initialize()
	{
		// pref is assigned only here; onClick reads the token only after latD is set, which
		// happens later in this method, so pref is set by then.
		pref = MovtonPreferences.getPreferenceInstance(getActivity());
		double[] latLan = pref.getuserCurrentLocation();
		// Returning here leaves latD and lonD null, which keeps the drop button inactive.
		if ( (latLan == null) ) {
			showNetworkAlert("Location is not Available", true);
			return;
		}
		
		int resId = R.drawable.ic_marker_anchor;
		// Rounds to at most three decimals, for example 12.34567 becomes "12.346" and 12.5 stays
		// "12.5". Locale.US forces a '.' separator so Double.valueOf can parse the text back.
		DecimalFormat twoDForm = new DecimalFormat("#.###", new DecimalFormatSymbols(Locale.US));
		latD= Double.valueOf(twoDForm.format(latLan[0]));
		lonD = Double.valueOf(twoDForm.format(latLan[1]));
		latTxt.setText("Latitude: " + latD
			);
		lonTxt.setText("Longitude: " + lonD);
		gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		// The camera and marker use the unrounded location, while the labels and the request use
		// the rounded values.
		LatLng latLang = new LatLng(latLan[0], latLan[1]);
		gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLang, 12));
		gMap.addMarker(new MarkerOptions().position(latLang)
									  .icon(BitmapDescriptorFactory.fromResource(resId)));
		
		 // Syncs the option indicators and label with the current privacy, Friends on first load.
		 setPrivacy(privacy);
	}
	
	 /**
	  * Works only while gMap is null. If getMap returns null, a toast is shown and the next
	  * onResume tries again; once a map is obtained, initialize runs a single time.
	  */
	 public void setUpMapIfNeeded() 
	 {		
		 Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.dropAnchorContainer);
		if (gMap == null) 
		{
	        gMap = ((SupportMapFragment) mapFragment).getMap();
	        if (gMap != null) 
	        {
	        	initialize();
	        } else {
	            Toast.makeText(getActivity(), "Map not ready", Toast.LENGTH_LONG).show();
	        }
	    }
	}
	 
	 
    @Override
	public void onResume() 
    {
		super.onResume();
		// Calling this on every resume lets map setup finish on a later resume if the map was not
		// ready earlier.
		setUpMapIfNeeded();
	}
    
    @Override
	public void onSaveInstanceState(Bundle outState) 
    {
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onClick(View v)
	{
		 switch(v.getId())
		  {
		  
		  	case R.id.dropAnchorBtn:
		  						
		  							if(latD != null && lonD != null)
		  							{
		  								String token = pref.getToken();
		  								dropAnchor(token,latD,lonD);
		  							}
		  						
		  						break;
		  						
		  	case R.id.privacyContainer:
		  									// Toggles the option list open or shut and flips the
		  									// arrow icon to match its new state.
		  									if(privacyListContainer.getVisibility() == View.GONE)
											  				{
							  									UtilityFunctions.expand(privacyListContainer,null);
							  									((ImageView)privacyContainer.findViewById(R.id.privacyListBtn)).setImageResource(R.drawable.ic_privacy_up);
											  				}
		  									else if(privacyListContainer.getVisibility() == View.VISIBLE)
		  															{
		  																UtilityFunctions.collapse(privacyListContainer,null);
		  																((ImageView)privacyContainer.findViewById(R.id.privacyListBtn)).setImageResource(R.drawable.ic_privacy_down);
		  															}		  		
		  								break;
		  			
		  	case R.id.privateContainer:
		  			// Each privacy option stores its level, closes the list and resets the arrow
		  			// to the closed icon.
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
		  				}
		  
		  
	}
	
	/**
	 * Shows only the selected option's indicator and updates the label. A value outside 0 to 2
	 * changes neither the field nor the views.
	 */
	public void setPrivacy(int p)
	  {
	    switch(p)
	    {
	    case 0:privacy = 0;
	    		friendsContainer.findViewById(R.id.friendsBtn).setVisibility(View.INVISIBLE);
	    		publicContainer.findViewById(R.id.publicBtn).setVisibility(View.VISIBLE);
	    		privateContainer.findViewById(R.id.privateBtn).setVisibility(View.INVISIBLE);
	    		privacyTxt.setText("Public");
		break;
		
	    case 1:privacy = 1;
	    		friendsContainer.findViewById(R.id.friendsBtn).setVisibility(View.INVISIBLE);
	    		publicContainer.findViewById(R.id.publicBtn).setVisibility(View.INVISIBLE);
	    		privateContainer.findViewById(R.id.privateBtn).setVisibility(View.VISIBLE);
	    		privacyTxt.setText("Only me");
	    break;
	    
	    case 2:privacy = 2;
	    		friendsContainer.findViewById(R.id.friendsBtn).setVisibility(View.VISIBLE);
		    	publicContainer.findViewById(R.id.publicBtn).setVisibility(View.INVISIBLE);
		    	privateContainer.findViewById(R.id.privateBtn).setVisibility(View.INVISIBLE);
		    	privacyTxt.setText("Friends");
		break;
		
	    default:
	     break;
	    } 
	  }
	
	/**
	 * Posts the token, rounded coordinates and privacy as string parts. The progress dialog cannot
	 * be cancelled and stays up until saveHandler dismisses it.
	 */
	public void dropAnchor(String token,double lat,double lon)
	{
		MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try 
			{
				mPartEntity.addPart("token", new StringBody(token));
				// String.valueOf writes the rounded double as is, so 12.346 is sent as "12.346".
				mPartEntity.addPart("lat", new StringBody(String.valueOf(lat)));
				mPartEntity.addPart("lon", new StringBody(String.valueOf(lon)));
				mPartEntity.addPart("privacy", new StringBody(Integer.toString(privacy)));

			    dialog = new ProgressDialog(getActivity());	    		
		    		dialog.setCancelable(false);
		    		dialog.setMessage("please wait...");
		   	  	    dialog.show();
		    		new PostNetworkRequest("https://backend.example/norrino/addanchor.php",mPartEntity, getActivity(), saveHandler).execute();
			} 
			catch (UnsupportedEncodingException e)
			{
			// If a part cannot be built, no dialog is shown and no request is sent.
			e.printStackTrace();
			}
	}
	@Override
	public void fragmentPoppped() 
	{
		// This flag is read by onActivityCreated when the fragment's view is recreated.
		isPopped = true;		
	}
}
