/*
 * Feeds touches to a pinch detector and a gesture detector, which drive the base class's zoomTo
 * and panBy; those methods clamp the zoom and re-centre the image. canScrollHorizontally tells a
 * parent, such as a pager, whether part of the image is still off-screen in a given direction.
 */
package com.norrino.norrino.utility.imageviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A zoomable image: pinch or double tap to zoom, drag to pan.
 */
public class ImageViewTouch extends ImageViewTouchBase {
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The detector's factor is relative to the previous event, so multiplying by the
				// current zoom gives the new absolute zoom, which zoomTo then clamps.
				zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The distances point opposite to the finger's movement, so they are negated to
				// make the image follow the finger.
				panBy(-distanceX, -distanceY);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Switches between 1x and 2x around the tapped point: above 1x goes back to 1x,
				// otherwise to 2x.
				zoomTo(getScale() > 1f ? 1f : 2f, e.getX(), e.getY());
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		// While a pinch is in progress, its moves would also read as scrolls, so the gesture
		// detector is skipped.
		if (!mScaleDetector.isInProgress())
			mGestureDetector.onTouchEvent(event);
		// Returning true keeps this view receiving the rest of each gesture.
		return true;
	}

	/**
	 * A zoomed image scrolls before the pager does.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		// A negative direction asks about scrolling left, which is possible while the image's left
		// edge is past the view's left. The 1 px margin stops a rounding remainder from counting
		// as scrollable.
		if (direction < 0)
			return getBitmapRect().left < -1;
		return getBitmapRect().right > getWidth() + 1;
	}
}
