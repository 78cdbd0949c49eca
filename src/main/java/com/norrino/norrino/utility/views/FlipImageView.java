package com.norrino.norrino.utility.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that turns over (a half turn about its vertical axis) when it
 * is flipped, and back when it is not.
 */
public class FlipImageView extends ImageView {
	private static final int FLIP_DURATION = 300;

	public FlipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFlipped(boolean flipped) {
		animate().rotationY(flipped ? 180 : 0).setDuration(FLIP_DURATION);
	}
}
