/*
 * Lets the user view or pick an event location on a Google map held in a nested
 * SupportMapFragment. The "where" argument selects the mode: "detail" shows a fixed marker with an
 * info panel, while any other value lets a map tap place a marker that can be confirmed.
 * Coordinates arrive as "lat"/"lon" string arguments and, outside detail mode, go back as strings
 * to the target fragment with code 334 when the view is destroyed. A background reverse-geocoding
 * task fills the details text for the chosen point when it is tapped.
 */
package com.norrino.norrino.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norrino.norrino.R;
import com.norrino.norrino.project.BaseFragment;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

public class EventMapFragment extends BaseFragment implements View.OnClickListener{

	private GoogleMap mMap;
	private ImageView confirm,cancel,info;
	/**
	 * Parsed from the arguments and set only when a non-empty "lat" argument was given.
	 */
	private double lat,lon;
	private LatLng position;
	private LinearLayout locationAlert;
	private Marker location;
	private TextView details,latLon,instruction;
	/**
	 * True when position holds a point to report, either from the arguments or after confirm.
	 */
	private boolean isLocation = false;
	private String where;
	ProgressBar progressbar;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// A non-empty "lat" means a location already exists; "lon" must then also hold a number,
		// since it is parsed in this branch as well.
		if(!(args.getString("lat") == null) && !(args.getString("lat").contentEquals("")))
		{
			lat = Double.parseDouble(args.getString("lat"));
			lon = Double.parseDouble(args.getString("lon"));
			isLocation = true;
		}
		where = args.getString("where");
	}

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.map, container, false);
		return root;    
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
			bindMyViews();
			initializeMyViews();
	}


	private void bindMyViews()
	{
		confirm = (ImageView) getView().findViewById(R.id.confirm);
		cancel = (ImageView) getView().findViewById(R.id.cancel);
		info = (ImageView) getView().findViewById(R.id.info);
		details = (TextView) getView().findViewById(R.id.details);
		latLon = (TextView) getView().findViewById(R.id.lat_lon);
		locationAlert = (LinearLayout) getView().findViewById(R.id.get_location_alert);
		progressbar = (ProgressBar) getView().findViewById(R.id.progress);
		instruction = (TextView) getView().findViewById(R.id.instruction);

		confirm.setOnClickListener(this);
		cancel.setOnClickListener(this);
		details.setOnClickListener(this);
		info.setOnClickListener(this);
	}

	/**
	 * Detail mode shows the info button and hides the instruction and confirm controls; pick mode
	 * does the reverse.
	 */
	private void initializeMyViews()
	{if(where.contentEquals("detail"))
	{
		info.setVisibility(View.VISIBLE);
		instruction.setVisibility(View.GONE);
		confirm.setVisibility(View.GONE);
	}
	else
	{
		info.setVisibility(View.GONE);
		instruction.setVisibility(View.VISIBLE);
		confirm.setVisibility(View.VISIBLE);
	}

	setUpMapIfNeeded();
	}



	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.cancel:
			locationAlert.setVisibility(View.GONE);
			break;

		case R.id.details:
			details.setVisibility(View.GONE);
			progressbar.setVisibility(View.VISIBLE);
			progressbar.setIndeterminate(true);
			// Geocoding runs off the main thread; the progress bar replaces the details text until
			// onPostExecute shows it again.
			new ReverseGeocodingTask().execute(position);
			break;

		case R.id.confirm:
			// Confirming marks the tapped point as the result; the result itself is sent by
			// onfinish from onDestroyView once removeFragment takes this screen away.
			isLocation = true;
			locationAlert.setVisibility(View.GONE);
			removeFragment();
			break;

		case R.id.info:
			locationAlert.setVisibility(View.VISIBLE);
			// The pattern keeps at most four decimals, so 12.345678 shows as 12.3457.
			DecimalFormat twoDForm = new DecimalFormat("#.####");
			String latD = twoDForm.format(lat);
			String lonD = twoDForm.format(lon);
			latLon.setText("Lat/Lon: "+latD+"/"+lonD);
			break;
		}
	}


	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map))
					.getMap();
			// Map setup goes ahead only when the Maps app is installed; otherwise a dialog that
			// can't be cancelled offers to install it, and its button also closes this screen.
			if(isGoogleMapsInstalled())
			{
				
				if (mMap != null) {
					setUpMap();				
				}		
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("installGoogleMaps");
			       builder.setCancelable(false);
			       builder.setPositiveButton("install", getGoogleMapsListener());
				
				AlertDialog dialog = builder.create();
			     dialog.show();
			}
		}
	}


	/**
	 * With an initial location, places a marker, jumps to zoom 15 at that point, then animates to
	 * zoom 5 over 2000 ms.
	 */
	private void setUpMap() {

		if(isLocation)
		{
			position = new LatLng(lat,lon);
			location = mMap.addMarker(new MarkerOptions()
					.position(position)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_flag_red))
					.snippet(""));
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
			mMap.animateCamera(CameraUpdateFactory.zoomTo(5), 2000, null);
		}
		mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {


			public void onMapClick(LatLng latlon) {
				// Taps do nothing in detail mode; otherwise a tap hides an open alert, or, when
				// the alert is hidden, replaces the marker with one at the tapped point and shows
				// its coordinates.
				if(!(where.contentEquals("detail")))
				{
					if(locationAlert.getVisibility() == View.GONE)
					{
						DecimalFormat twoDForm = new DecimalFormat("#.####");
						String latD = twoDForm.format(latlon.latitude);
						String lonD = twoDForm.format(latlon.longitude);
						locationAlert.setVisibility(View.VISIBLE);
						latLon.setText("Lat/Lon: "+latD+"/"+lonD);
						// clear drops the previous marker, so only the newly tapped point is
						// marked.
						mMap.clear();
						position = latlon;
						location = mMap.addMarker(new MarkerOptions()
						.position(position)
						.title("event")
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_flag_red))
						.snippet(""));
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
						mMap.animateCamera(CameraUpdateFactory.zoomTo(5), 2000, null);
						details.setText("Click to get details");
					}
					else
						locationAlert.setVisibility(View.GONE);
				}
			}
		});

	}

	/**
	 * Asks PackageManager for the Maps app's info; a NameNotFoundException means it is not
	 * installed.
	 */
	public boolean isGoogleMapsInstalled()
	{
	    try
	    {
	        getActivity().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
	        return true;
	    } 
	    catch(PackageManager.NameNotFoundException e)
	    {
	        return false;
	    }
	}

/**
 *  Creates a listener that opens the Google Maps store page
 * @return the dialog button listener
 */
public DialogInterface.OnClickListener getGoogleMapsListener()
{

    DialogInterface.OnClickListener ret = new DialogInterface.OnClickListener() 
    {
        public void onClick(
                DialogInterface dialog, 
                int which)
        {
        	// Opens the store listing for the Maps app through the market scheme, then closes this
        	// fragment.
        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
        	startActivity(intent);
        	removeFragment();
        }
    };
    return ret;
}
	
	public void onDestroyView()
	{
		super.onDestroyView();
		// The nested map fragment is removed only when this fragment itself is being removed;
		// commitAllowingStateLoss lets the commit go through even if the activity's state has
		// already been saved.
		Fragment fragment = (getFragmentManager().findFragmentById(R.id.map));
		if (fragment != null && isRemoving()) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.remove(fragment);
			ft.commitAllowingStateLoss();
		}
		// Outside detail mode, the target gets a result whenever the view goes away, whether or
		// not a point was confirmed.
		if(!(where.contentEquals("detail")))
		onfinish();
	}
	
	public void onfinish()
	{
		Intent intent = new Intent();
		// Coordinates are sent as strings, or as empty strings when no point was chosen, the same
		// form onCreate reads, where an empty "lat" means no location.
		if(isLocation)
		{
			intent.putExtra("lat", position.latitude+"");
			intent.putExtra("lon", position.longitude+"");
		}
		else
		{
			intent.putExtra("lat", "");
			intent.putExtra("lon", "");
		}
		getTargetFragment().onActivityResult(334, Activity.RESULT_OK, intent);
	}
	
	
	/**
	 * Turns a LatLng into "address line, country" text using the first of up to five Geocoder
	 * results; it returns null when the fragment is detached, when nothing is found or on
	 * IOException.
	 */
	private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {

		protected String doInBackground(LatLng... params) {
			String addressText = null;
			
			if(getActivity()== null)
				return addressText;
			
			Geocoder geocoder = new Geocoder(getActivity());
			
			

			double latitude = params[0].latitude;
			double longitude = params[0].longitude;
			addressText = null;
			
			
			try
			{
				List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 5);

				if (addresses != null && addresses.size() > 0 ) {
					Address address = addresses.get(0);
					// The first address line is used only when the address has at least one line;
					// otherwise that part of the text is empty.
					addressText = String.format("%s, %s",
							address.getMaxAddressLineIndex() >= 0 ? checkNullString(address.getAddressLine(0)) : "",
									checkNullString(address.getCountryName()));

				}
			
			} catch (IOException e) {
				e.printStackTrace();
			}
			return addressText;		


		}
		
		
		
		protected void onPostExecute(String addressText) {

			// Skips the view updates if the fragment was detached while the lookup ran.
			if(getActivity()== null)
				return;
			// A null result, from any failure path in doInBackground, shows a fixed error text
			// instead of an address.
			if(!(addressText == null))
			{
				progressbar.setIndeterminate(false);
				progressbar.setVisibility(View.GONE);
				details.setVisibility(View.VISIBLE);
				details.setText(addressText);
			}
			else
			{
				progressbar.setIndeterminate(false);
				progressbar.setVisibility(View.GONE);
				details.setVisibility(View.VISIBLE);
				details.setText("Error getting location detail");
			}
		}
	}

}
