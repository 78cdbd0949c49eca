/*
 * Shows a loaded bitmap in an ImageView for the image loader, and animates the change unless the
 * bitmap came from the memory cache. An animated swap runs in two halves. First the view fades to
 * transparent while shrinking to 95%. When that ends, the bitmap is set and the view fades and
 * scales back to full size, each half lasting HALF_FADE_IN_TIME.
 */
package com.norrino.norrino.utility;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

public class NorrinoBitmapDisplayer implements BitmapDisplayer {
	public static final int ANIMATION_FADE_IN_TIME = 250;

	/**
	 * 250 / 2 = 125 ms, so the out and in halves add up to ANIMATION_FADE_IN_TIME.
	 */
	private static final int HALF_FADE_IN_TIME = ANIMATION_FADE_IN_TIME / 2;

	@Override
	public Bitmap display(Bitmap bitmap, ImageView imageView, LoadedFrom loadedFrom) {
		// Images served from the memory cache are shown without animation
		boolean animated = loadedFrom != LoadedFrom.MEMORY_CACHE;
		NorrinoBitmapDisplayer.setBitmap(bitmap, imageView, animated);
		return bitmap;
	}

	private static void setBitmap(final Bitmap bitmap, final ImageView imageView, final boolean animated) {
		if (animated) {
			ViewPropertyAnimator.animate(imageView).scaleY(0.95f).scaleX(0.95f).alpha(0f)
					.setDuration((imageView.getDrawable() == null) ? 0 : HALF_FADE_IN_TIME)
					.setListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator arg0) {

						}

						@Override
						public void onAnimationRepeat(Animator arg0) {

						}

						@Override
						public void onAnimationEnd(Animator arg0) {
							imageView.setImageBitmap(bitmap);

							ViewPropertyAnimator.animate(imageView).alpha(1f).scaleY(1f).scaleX(1f)
									.setDuration(HALF_FADE_IN_TIME).setListener(null);
						}

						@Override
						public void onAnimationCancel(Animator arg0) {

						}
					});
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}
}
