/*
 * Listens for fixes from the location providers, saves each fix's coordinates in the preferences
 * and broadcasts the Location inside the app under the action "location_changed". startUpdates
 * registers this listener with each provider, and stopUpdates removes all of those registrations
 * at once.
 */
package com.norrino.norrino.utility;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import com.norrino.norrino.data.MovtonPreferences;

/**
 * Location updates: each fix is stored as the user's current location and
 * broadcast locally with the Location in extra "message".
 */
public class GetLocationGoogle implements LocationListener {
	/**
	 * A provider reports at most once per 10 000 ms and only after a move of 10 m.
	 */
	private static final long MIN_TIME = 10000;
	private static final float MIN_DISTANCE = 10;

	private Context mContext;
	private LocationManager locationManager;

	public GetLocationGoogle(Context context) {
		mContext = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void startUpdates() {
		// getProviders(true) lists only enabled providers, so a provider enabled after this call
		// gets no request.
		for (String provider : locationManager.getProviders(true)) {
			locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
		}
	}

	public void stopUpdates() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// The preferences are written before the broadcast, so receivers that read them see the
		// new fix.
		MovtonPreferences.getPreferenceInstance(mContext).setUserCurrentLocation(location.getLatitude(), location.getLongitude());
		Intent intent = new Intent("location_changed");
		intent.putExtra("message", location);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
}
