/*
 * Measures as ImageView does, then replaces the height with twice the measured width, ignoring the
 * height spec; a width of 150 px gives a height of 300 px.
 */
package com.norrino.norrino.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView twice as tall as it is wide.
 */
public class DoubleHeightImageView extends ImageView {

	public DoubleHeightImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth() * 2);
	}
}
