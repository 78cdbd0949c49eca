/*
 * Shows an inflated overlay on top of a given container and runs the frame animation that is its
 * image's background. The constructor inflates the overlay once, startLoader attaches that same
 * view and stopLoader detaches it. isLoaderRunning reports the animation's state, not whether the
 * view is attached.
 */
package com.norrino.norrino.utility;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrino.norrino.R;

/**
 * The full-screen loading animation: an overlay with the fish frame animation,
 * put on top of the container while loading.
 */
public class FishLoader {
	private ViewGroup container;
	private View loaderFrame;
	private AnimationDrawable loaderAnimation;

	public FishLoader(Context context, ViewGroup container) {
		this.container = container;
		// Passing false gives the view the container's layout params without attaching it; it is
		// attached only in startLoader.
		loaderFrame = LayoutInflater.from(context).inflate(R.layout.fish_loader, container, false);
		loaderAnimation = (AnimationDrawable) loaderFrame.findViewById(R.id.fishLoaderImage).getBackground();
	}

	public void startLoader() {
		// Removing first lets startLoader be called twice without adding a view that already has a
		// parent, which ViewGroup would reject.
		container.removeView(loaderFrame);
		container.addView(loaderFrame);
		loaderAnimation.start();
	}

	public void stopLoader() {
		loaderAnimation.stop();
		container.removeView(loaderFrame);
	}

	public boolean isLoaderRunning() {
		return loaderAnimation.isRunning();
	}
}
