/*
 * Rounds the loaded bitmap's corners by roundPixels, using the image loader's
 * RoundedBitmapDisplayer helper, then hands the rounded bitmap to the parent displayer for its own
 * display step.
 */
package com.norrino.norrino.utility;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * NorrinoBitmapDisplayer's fade and scale, with the corners of the bitmap
 * rounded.
 */
public class NorrinoRoundedBitmapDisplayer extends NorrinoBitmapDisplayer {
	private final int roundPixels;

	public NorrinoRoundedBitmapDisplayer(int roundPixels) {
		this.roundPixels = roundPixels;
	}

	@Override
	public Bitmap display(Bitmap bitmap, ImageView imageView, LoadedFrom loadedFrom) {
		// Rounding comes first, so the parent shows the rounded bitmap rather than the one that
		// was loaded.
		Bitmap roundBitmap = RoundedBitmapDisplayer.roundCorners(bitmap, imageView, roundPixels);
		return super.display(roundBitmap, imageView, loadedFrom);
	}
}
