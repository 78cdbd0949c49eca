// Stand-in for com.google.android.gms.maps.UiSettings of the Google Maps Android API v2 (not served by any registry).
package com.google.android.gms.maps;

/** The map draws no controls; the settings are only kept. */
public final class UiSettings {
	private boolean compassEnabled;
	private boolean zoomControlsEnabled = true;
	private boolean myLocationButtonEnabled = true;

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
