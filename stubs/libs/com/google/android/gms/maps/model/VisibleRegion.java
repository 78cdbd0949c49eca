// Stand-in for com.google.android.gms.maps.model.VisibleRegion of the Google Maps Android API v2 (not served by any registry).
package com.google.android.gms.maps.model;

public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
