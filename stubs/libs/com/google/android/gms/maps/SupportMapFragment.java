// Stand-in for com.google.android.gms.maps.SupportMapFragment of the Google Maps Android API v2 (not served by any registry).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A support Fragment whose view is the plain view of its GoogleMap. Usable from a <fragment> tag and subclassable. */
public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return map.createView(inflater.getContext());
	}

	/** The map, once the fragment has been added; null before. */
	public GoogleMap getMap() {
		return isAdded() ? map : null;
	}
}
