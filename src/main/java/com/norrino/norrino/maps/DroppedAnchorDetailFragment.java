/*
 * Shows one dropped anchor from the fragment arguments: its title, its formatted time, and a map
 * centred on its coordinates with a single marker. onActivityCreated binds the views, adds a map
 * fragment to the child container if none is there yet, and copies the argument strings into
 * fields. onResume then fetches the GoogleMap and, once it is available, sets it up and places the
 * marker using those fields. The save button hands the same arguments to a SaveLocationFragment
 * through the hosting NorrinoMainActivity.
 */
package com.norrino.norrino.maps;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.UtilityFunctions;

public class DroppedAnchorDetailFragment extends Fragment implements View.OnClickListener,NorrinoConstants
{
	TextView anchorDetailTitle,anchorDetailTime ;
	Button saveAnchorBtn;
	GoogleMap gMap;
	ProgressDialog dialog;
	/**
	 * latS and lonS are filled in by initializeView and must be set before setUpMapIfNeeded parses
	 * them in onResume.
	 */
	String latS,lonS,currentTimeStamp,privacy;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View root = inflater.inflate(R.layout.dropped_anchor_detail_layout, container, false);
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		bindViews();
		setListeners();
		FragmentManager fm = getChildFragmentManager();
	    Fragment frag = fm.findFragmentById(R.id.anchorDetailMapContainer);
	    // After recreation the child fragment manager already holds the map fragment, so this
	    // check stops a second one being added.
	    if (frag == null) {
	         frag = new TransparentSupportMapFragment();
	        FragmentTransaction ft = fm.beginTransaction();
	        ft.replace(R.id.anchorDetailMapContainer, frag);
	        ft.commit();
	    }

	    initializeView();
	    
		
	}
	
	private void bindViews()
	{
		anchorDetailTitle = (TextView) getView().findViewById(R.id.anchorDetailTitle);
		anchorDetailTime = (TextView) getView().findViewById(R.id.anchorDetailTime);
		saveAnchorBtn = (Button) getView().findViewById(R.id.saveAnchorBtn);
	}
	private void setListeners()
	{
		saveAnchorBtn.setOnClickListener(this);
	}
	
	private void initializeView()
	{
		// The arguments must be present and must hold "title", "time", "lat" and "lon". If the
		// bundle is null, the first getString call throws.
		Bundle b = getArguments();
		anchorDetailTitle.setText(b.getString("title"));
		// Integer division turns milliseconds into whole seconds, so 1,700,000,000,999 ms becomes
		// "1700000000".
		currentTimeStamp = String.valueOf(System.currentTimeMillis()/1000);
		String date = UtilityFunctions.getTimeAsDateAndTime(b.getString("time"));
		anchorDetailTime.setText(date);
		latS = b.getString("lat");
		lonS = b.getString("lon");
		}
	
		 public void setUpMapIfNeeded() 
		 {
			 Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.anchorDetailMapContainer);
			// Caching gMap means the map is set up and the marker added only on the first
			// successful fetch, so later resumes add no duplicate markers. If the map is not
			// ready, a toast is shown and the fetch is tried again on the next resume.
			if (gMap == null) {
		        gMap = ((SupportMapFragment) mapFragment).getMap();
		        if (gMap != null) {
		        	initializeMap();
		        	addMarkers(latS,lonS);
		        } else {
		            Toast.makeText(getActivity(), "Map not ready", Toast.LENGTH_LONG).show();
		        }
		    }
		}
		 
		
	  private void initializeMap()
	  {
				gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				gMap.getUiSettings().setCompassEnabled(true);
				gMap.getUiSettings().setZoomControlsEnabled(true);
	  }
			
		private void addMarkers(String lat,String lon)
		{
			// A null or non-numeric argument throws here. Float keeps only about seven significant
			// digits of each coordinate.
			float latF = Float.parseFloat(lat);
			float lonF = Float.parseFloat(lon);
			LatLng latLng = new LatLng(latF, lonF);
			
					gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
					gMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory
										.fromResource(R.drawable.ic_marker_anchor)));
		}

		@Override
		public void onResume() 
		{
			super.onResume();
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
		case R.id.saveAnchorBtn:
			  		
		Fragment frag = new SaveLocationFragment();
		// The same bundle is passed on, so the save screen receives the title, time and
		// coordinates.
		frag.setArguments(getArguments());
		switchFragment(frag);
			
			break;
		}
			
	}

	private void switchFragment(Fragment fragment)
	{
		    
		// When the fragment is detached or hosted by another activity, the click does nothing.
		if(getActivity() != null && getActivity() instanceof NorrinoMainActivity)
		{
				((NorrinoMainActivity)getActivity()).switchContent(fragment,true,false,null);
			
		}
	
	}
	
}
