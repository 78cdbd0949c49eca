/*
 * Lets the user pick a feed radius in kilometres on a seek bar, drawn as a circle on a map around
 * the location stored in preferences, and sends it to the server. onActivityCreated reads the
 * current radius from the shared ParsedData, binds the views and, if a location is stored, builds
 * the marker and circle. Slider moves update the label, `radiusStr` and the circle. Saving posts
 * the token and `radiusStr`, and the handler commits the radius back to ParsedData and removes the
 * fragment only when the server reports success. `isPopped`, set through fragmentPoppped, stops
 * the views from being set up again.
 */
package com.norrino.norrino.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.UtilityFunctions;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedRadiusFragment extends BaseFragment implements
		View.OnClickListener, MenuItemsFragment.BackStackInterface, NorrinoConstants {

	ParsedData data;
	SeekBar feedRadius;
	TextView radius, saveRadius;
	String radiusStr;
	CircleOptions circleOptions;
	Circle circle;
	PostNetworkRequest postNetworkRequest;
	/**
	 * Once true, later onActivityCreated calls skip binding and initialising the views.
	 */
	private boolean isPopped = false;
	private GoogleMap mMap;
	private double lat, lon;
	private LatLng position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		data = ParsedData.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.feed_radius_setting, container,
				false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!isPopped) {
			data = ParsedData.getInstance();
			radiusStr = data.getStringData("radius");
			bindMyViews();
			initializeMyViews();
		}
	}

	private void initializeMyViews() {
		saveRadius.setOnClickListener(this);
		radius.setText(radiusStr + " km");
		double[] latLon = MovtonPreferences.getPreferenceInstance(getActivity())
				.getuserCurrentLocation();
		// With no stored location, only an alert is shown. The map, circle, seek bar range and
		// listener are then never set up.
		if (latLon == null) {
			showNorrinoAlert("Unable to find current location");
		} else {
			lat = latLon[0];
			lon = latLon[1];
			/** Defining Map **/
			setUpMapIfNeeded();
			// The range is 0 to 5000 km, and `radiusStr` must hold a whole number here. Progress
			// is set before the listener is attached, so this first value does not resize the
			// circle that setUpMap already drew.
			feedRadius.setMax(5000);
			feedRadius.setProgress(Integer.parseInt(radiusStr));
			feedRadius.incrementProgressBy(1);
			feedRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					radius.setText(String.valueOf(progress) + " km");
					radiusStr = String.valueOf(progress);
					// Converts kilometres to the metres the map circle uses, so progress 12 gives
					// a radius of 12000 m.
					circle.setRadius(progress * 1000);

				}
			});
		}
	}

	private void bindMyViews() {
		feedRadius = (SeekBar) getView().findViewById(R.id.radius_seek_bar);
		radius = (TextView) getView().findViewById(R.id.radius);
		saveRadius = (TextView) getView().findViewById(R.id.save_radius);
	}

	private void setUpMapIfNeeded() {
		// Caching `mMap` means the marker and circle are added once per fragment instance, however
		// often this is called.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getActivity()
					.getSupportFragmentManager().findFragmentById(
							R.id.map_save_radius)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			} else {
				// When no map can be obtained, a dialog that cannot be cancelled offers only the
				// install button, which opens the store listing and removes this fragment.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage("installGoogleMaps");
				builder.setCancelable(false);
				builder.setPositiveButton("install", getGoogleMapsListener());
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}

	private void setUpMap() {
		position = new LatLng(lat, lon);
		mMap.addMarker(new MarkerOptions().position(position).title("event")
				.snippet("")
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.ic_map_user_self)));
		// Jumps to zoom 15 on the user's position, then animates out to zoom 10 over 2000 ms.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
		mMap.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);

		// The stored radius is in kilometres, so a `radiusStr` of "25" draws a circle of 25000 m.
		circleOptions = new CircleOptions()
				.center(position)
				.radius(Double.parseDouble(radiusStr) * 1000)
				.fillColor(getActivity().getResources().getColor(
						R.color.translucent))
				.strokeColor(getActivity().getResources().getColor(R.color.red))
				.strokeWidth(UtilityFunctions.d2p(getActivity(), 1));
		circle = mMap.addCircle(circleOptions);
	}

	public DialogInterface.OnClickListener getGoogleMapsListener() {
		return (new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.google.android.apps.maps"));
				startActivity(intent);
				removeFragment();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save_radius:
			saveRadius();
			break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Fragment fragment = (getFragmentManager()
				.findFragmentById(R.id.map_save_radius));
		// The map fragment is removed only when this fragment itself is being removed. Committing
		// with state loss allowed lets this run even after the activity's state has been saved.
		if (isRemoving()) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager()
					.beginTransaction();
			ft.remove(fragment);
			ft.commitAllowingStateLoss();
		}
		// Cancels a request still in flight when the view goes away.
		if (postNetworkRequest != null && !postNetworkRequest.isCancelled()) {
			postNetworkRequest.cancel(true);
		}
	}

	/**
	 * Sends whatever `radiusStr` holds at the moment, which the slider keeps current. The loader
	 * started here is stopped by the handler when a result arrives.
	 */
	public void saveRadius() {
		MultipartEntity mPartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			mPartEntity.addPart(
					"token",
					new StringBody(MovtonPreferences.getPreferenceInstance(
							getActivity()).getToken()));
			mPartEntity.addPart("radius", new StringBody(radiusStr));
			startLoader();
			postNetworkRequest = new PostNetworkRequest(
					"https://api.example/norrino/updateradius.php", mPartEntity,
					getActivity(), handler);
			postNetworkRequest.execute();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// `arg1` carries the result code from PostNetworkRequest, and codes other than 9000
			// and 9001 are ignored.
			int result = msg.arg1;
			switch (result) {
			case 9000:
				stopLoader();
				String response = msg.getData().getString("response");
				JSONObject jsobject = null;
				try {
					// If the response is not valid JSON, `jsobject` stays null and nothing beyond
					// stopping the loader happens.
					jsobject = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (jsobject != null) {
					String message = jsobject.optString("message");
					// The radius is committed to ParsedData only when the message matches this
					// text exactly. Any other reply shows the server's "error" field instead.
					if (message.contentEquals("Radius has been updated")) {
						data.insertStringData("radius", radiusStr);
						removeFragment();
					} else {
						message = jsobject.optString("error");
						showNetworkAlert(message);
					}
				}
				break;
			case 9001:
				showNetworkAlert("9001");
				stopLoader();
				break;
			}
		}
	};

	@Override
	public void fragmentPoppped() {
		// Called when the fragment is popped, so onActivityCreated no longer rebuilds the views.
		isPopped = true;
	}
}
