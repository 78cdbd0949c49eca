/*
 * Keeps a running total of straight-line distances between consecutive taps: each onMapClick adds
 * the leg from lastPoint to the new point and shows the sum in km. The map fragment is added in
 * onActivityCreated but fetched only in onResume through setUpMapIfNeeded, which also installs the
 * click listener, so taps count only once gMap exists. After fragmentPoppped, a later
 * onActivityCreated skips its setup and reset.
 */
package com.norrino.norrino.maps;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;

import java.text.DecimalFormat;

/**
 * The distance tool: each tap on the map adds a point, and the length of the path through
 * the points is shown; Clear starts again.
 */
public class DistanceToolFragment extends BaseFragment implements View.OnClickListener, NorrinoConstants,
		GoogleMap.OnMapClickListener, MenuItemsFragment.BackStackInterface {

	private GoogleMap gMap;
	private TextView distanceTxt;
	private LatLng lastPoint;
	private float distance;
	private boolean isPopped = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.distance_tool, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!isPopped) {
			FragmentManager fm = getChildFragmentManager();
			// The check keeps a map fragment the child manager already holds, for example one
			// restored after recreation, instead of adding a second one.
			if (fm.findFragmentById(R.id.distance_tool_map_container) == null)
				fm.beginTransaction().replace(R.id.distance_tool_map_container, new TransparentSupportMapFragment())
						.commit();
			distanceTxt = (TextView) getView().findViewById(R.id.distance_tool_text);
			getView().findViewById(R.id.distance_tool_clear).setOnClickListener(this);
			// On first creation gMap is still null here, because onResume sets it afterwards;
			// clear checks for this.
			clear();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setUpMapIfNeeded();
	}

	private void setUpMapIfNeeded() {
		Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.distance_tool_map_container);
		if (gMap == null) {
			// getMap() returns null while the map is not ready; gMap then stays null, a toast is
			// shown, and the next onResume tries again.
			gMap = ((SupportMapFragment) mapFragment).getMap();
			if (gMap != null) {
				gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				gMap.getUiSettings().setZoomControlsEnabled(true);
				gMap.setOnMapClickListener(this);
				// Index 0 is read as latitude and index 1 as longitude; null leaves the camera
				// where it is.
				double[] latLon = MovtonPreferences.getPreferenceInstance(getActivity()).getuserCurrentLocation();
				if (latLon != null)
					gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latLon[0], latLon[1]), 12));
			} else {
				Toast.makeText(getActivity(), "Map not ready", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onMapClick(LatLng point) {
		gMap.addMarker(new MarkerOptions().position(point)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_flag_red)));
		if (lastPoint != null) {
			float[] results = new float[1];
			// results[0] receives the leg in metres. For example, legs of 1234.5 m and 800 m sum
			// to 2034.5, which is shown as "Distance: 2.03 km".
			Location.distanceBetween(lastPoint.latitude, lastPoint.longitude, point.latitude, point.longitude, results);
			distance += results[0];
			distanceTxt.setText("Distance: " + new DecimalFormat("0.00").format(distance / 1000) + " km");
		} else
			distanceTxt.setText("Tap the next point");
		lastPoint = point;
	}

	private void clear() {
		if (gMap != null)
			gMap.clear();
		lastPoint = null;
		distance = 0;
		distanceTxt.setText("Tap the map to add points");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.distance_tool_clear)
			clear();
	}

	@Override
	public void fragmentPoppped() {
		isPopped = true;
	}
}
