// Stand-in for com.google.android.gms.maps.GoogleMap of the Google Maps Android API v2 (not served by any registry).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * No tiles are drawn: the map keeps its markers, circles and camera, maps LatLng to the points of its
 * plain view with a linear Projection, and turns taps on the view into marker, info window and map clicks.
 */
public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final UiSettings uiSettings = new UiSettings();
	private int nextMarkerId;
	private LatLng target = new LatLng(0, 0);
	private float zoom = 2;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private LocationSource locationSource;
	private View view;
	private OnMapClickListener onMapClickListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;

	/** The plain view of the map, made by SupportMapFragment. */
	View createView(Context context) {
		view = new View(context) {
			private float downX, downY;

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downX = event.getX();
					downY = event.getY();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
					if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop)
						onTap(new Point((int) event.getX(), (int) event.getY()));
				}
				return true;
			}
		};
		return view;
	}

	/**
	 * A tap within 24dp of a marker clicks it; a tap within 24dp of the point 48dp above a marker whose
	 * info window is shown clicks the info window; any other tap closes the info window and clicks the map.
	 */
	private void onTap(Point tap) {
		Projection projection = getProjection();
		int radius = (int) (24 * view.getResources().getDisplayMetrics().density);
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			if (!marker.isVisible())
				continue;
			Point point = projection.toScreenLocation(marker.getPosition());
			if (marker.isInfoWindowShown() && Math.hypot(tap.x - point.x, tap.y - point.y + 2 * radius) <= radius) {
				if (onInfoWindowClickListener != null)
					onInfoWindowClickListener.onInfoWindowClick(marker);
				return;
			}
			if (Math.hypot(tap.x - point.x, tap.y - point.y) <= radius) {
				if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker))
					marker.showInfoWindow();
				return;
			}
		}
		for (Marker marker : markers)
			marker.hideInfoWindow();
		if (onMapClickListener != null)
			onMapClickListener.onMapClick(projection.fromScreenLocation(tap));
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextMarkerId++, options, markers);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		circles.add(circle);
		return circle;
	}

	public void clear() {
		markers.clear();
		circles.clear();
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null)
			target = update.target;
		zoom = update.zoom;
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null)
			callback.onFinish();
	}

	public Projection getProjection() {
		return new Projection(target, zoom, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight());
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}
}
