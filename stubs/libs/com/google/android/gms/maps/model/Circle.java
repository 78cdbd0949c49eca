// Stand-in for com.google.android.gms.maps.model.Circle of the Google Maps Android API v2 (not served by any registry).
package com.google.android.gms.maps.model;

public final class Circle {
	private double radius;

	/** Made by GoogleMap.addCircle. */
	public Circle(CircleOptions options) {
		this.radius = options.radius;
	}

	/** Radius in metres. */
	public void setRadius(double radius) {
		this.radius = radius;
	}
}
