// Stand-in for com.google.android.gms.maps.Projection of the Google Maps Android API v2 (not served by any registry).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * A plain linear projection: the camera target is the centre of the view and each pixel spans
 * 360 / (256 * 2^zoom) degrees of latitude and longitude.
 */
public final class Projection {
	private final LatLng target;
	private final double degreesPerPixel;
	private final int width;
	private final int height;

	Projection(LatLng target, float zoom, int width, int height) {
		this.target = target;
		this.degreesPerPixel = 360 / (256 * Math.pow(2, zoom));
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(width / 2.0 + (location.longitude - target.longitude) / degreesPerPixel),
				(int) Math.round(height / 2.0 - (location.latitude - target.latitude) / degreesPerPixel));
	}

	LatLng fromScreenLocation(Point point) {
		return new LatLng(target.latitude - (point.y - height / 2.0) * degreesPerPixel,
				target.longitude + (point.x - width / 2.0) * degreesPerPixel);
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
				fromScreenLocation(new Point(width, 0))));
	}
}
