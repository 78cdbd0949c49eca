// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the Google Maps Android API v2 (not served by any registry).
package com.google.android.gms.maps.model;

/** A marker icon: the drawable resource it is made from. */
public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
