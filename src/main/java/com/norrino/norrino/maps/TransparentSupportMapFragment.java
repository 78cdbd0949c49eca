package com.norrino.norrino.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map fragment of the map screens: the map view under a transparent view, so that the
 * map does not leave a black area when it sits in a scrolling or animated layout.
 */
public class TransparentSupportMapFragment extends SupportMapFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View map = super.onCreateView(inflater, container, savedInstanceState);
		FrameLayout layout = new FrameLayout(getActivity());
		layout.addView(map);
		View overlay = new View(getActivity());
		overlay.setBackgroundColor(Color.TRANSPARENT);
		layout.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return layout;
	}
}
