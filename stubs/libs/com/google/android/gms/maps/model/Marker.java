// Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps Android API v2 (not served by any registry).
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on a GoogleMap; the map hands out the same instance to its listeners. */
public final class Marker {
	private final String id;
	private final List<Marker> markers;
	private LatLng position;
	private boolean visible = true;
	private boolean infoWindowShown;

	/** Made by GoogleMap.addMarker, which owns the list of markers. */
	public Marker(String id, MarkerOptions options, List<Marker> markers) {
		this.id = id;
		this.position = options.position;
		this.markers = markers;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	/** Only one info window is open at a time. */
	public void showInfoWindow() {
		for (Marker marker : markers)
			marker.infoWindowShown = false;
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public void remove() {
		markers.remove(this);
	}
}
