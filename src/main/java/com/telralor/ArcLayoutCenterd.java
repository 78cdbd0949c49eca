/*
 * Places each child on an arc around the view's centre while expanded, or stacks all children on
 * the centre while collapsed. onMeasure picks mRadius and a square size. onLayout reads mExpanded
 * and asks computeChildFrame for each child's rectangle. switchState animates the children toward
 * the other state's rectangles, flips mExpanded and, once the animation ends, clears it and lays
 * out again. The angle, size and padding setters each request a new measure and layout.
 */
package com.telralor;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Lays its children out on an arc around its centre when expanded, and at the
 * centre when not, and animates them between the two.
 */
public class ArcLayoutCenterd extends ViewGroup {

	private static final int ANIMATION_DURATION = 300;
	private static final int MIN_RADIUS = 100;
	private static final int LAYOUT_PADDING = 10;

	/**
	 * Side in pixels of the square each child is measured and laid out to; it is read from a
	 * dimension resource at construction.
	 */
	private int mChildSize;
	private int mChildPadding = 5;
	/**
	 * Arc angles are in degrees, with 0 pointing right and 90 pointing down because screen y grows
	 * downward, so the defaults run from straight up to straight right.
	 */
	private float mFromDegrees = 270.0f;
	private float mToDegrees = 360.0f;
	private int mRadius;
	private boolean mExpanded = false;
	private ArcMenuSwitchListener mListener;

	/**
	 * Menu Type USER/FRIEND/NON FRIEND/QUICK LAUNCH
	 */
	private int type;

	public ArcLayoutCenterd(Context context, AttributeSet attrs) {
		super(context, attrs);
		mChildSize = getResources().getDimensionPixelSize(R.dimen.arc_menu_child_size);
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();
		mRadius = MIN_RADIUS;
		if (count > 1) {
			// neighbours on the arc are a child and its padding apart
			double halfDegrees = Math.abs(mToDegrees - mFromDegrees) / (count - 1) / 2;
			// Example: four children over the default 90 degrees are 30 degrees apart, so
			// halfDegrees is 15; with a 48 px child and padding 5, integer division gives 53 / 2 =
			// 26, 26 / sin 15° gives 100, and the radius stays at the 100 minimum.
			mRadius = Math.max(MIN_RADIUS, (int) ((mChildSize + mChildPadding) / 2 / Math.sin(Math.toRadians(halfDegrees))));
		}
		// The square fits the radius on every side of the centre, plus one child, the padding and
		// the layout padding on both edges; in the example above that is 200 + 48 + 5 + 20 = 273.
		int size = mRadius * 2 + mChildSize + mChildPadding + LAYOUT_PADDING * 2;
		setMeasuredDimension(size, size);

		int childSpec = MeasureSpec.makeMeasureSpec(mChildSize, MeasureSpec.EXACTLY);
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(childSpec, childSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Collapsed children are laid out at radius 0, all stacked on the centre.
		int radius = mExpanded ? mRadius : 0;
		for (int i = 0; i < getChildCount(); i++) {
			Rect frame = computeChildFrame(radius, i);
			getChildAt(i).layout(frame.left, frame.top, frame.right, frame.bottom);
		}
	}

	/**
	 * The place of a child at the given distance from the centre; the children
	 * are spread evenly from the start to the end angle.
	 */
	private Rect computeChildFrame(int radius, int index) {
		int count = getChildCount();
		// A lone child sits at the start angle, which also keeps the (count - 1) divisor from
		// being zero; otherwise index 0 lands on the start angle and the last index on the end
		// angle.
		double degrees = count < 2 ? mFromDegrees : mFromDegrees + index * (mToDegrees - mFromDegrees) / (count - 1);
		int x = (int) (getWidth() / 2 + radius * Math.cos(Math.toRadians(degrees)));
		int y = (int) (getHeight() / 2 + radius * Math.sin(Math.toRadians(degrees)));
		// Example: at 270 degrees the cosine is 0 and the sine is -1, so the child is centred
		// radius pixels straight above the middle.
		return new Rect(x - mChildSize / 2, y - mChildSize / 2, x + mChildSize / 2, y + mChildSize / 2);
	}

	public boolean isExpanded() {
		return mExpanded;
	}

	public void switchState(boolean showAnimation) {
		if (showAnimation) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				// The target is the frame of the other state: radius 0 when collapsing and mRadius
				// when expanding; each offset is measured from the child's current laid-out
				// position.
				Rect frame = computeChildFrame(mExpanded ? 0 : mRadius, i);
				Animation animation = new TranslateAnimation(0, frame.left - child.getLeft(), 0, frame.top - child.getTop());
				animation.setDuration(ANIMATION_DURATION);
				// Expanding overshoots and collapsing accelerates; fill-after keeps each child at
				// its target until the delayed relayout moves it there for real.
				animation.setInterpolator(mExpanded ? new AccelerateInterpolator() : new OvershootInterpolator(1.5f));
				animation.setFillAfter(true);
				child.startAnimation(animation);
			}
		}
		// The flag is flipped before the runnable runs, so its requestLayout and the listener both
		// see the new state.
		mExpanded = !mExpanded;

		Runnable switchEnd = new Runnable() {

			@Override
			public void run() {
				for (int i = 0; i < getChildCount(); i++) {
					getChildAt(i).clearAnimation();
				}
				requestLayout();
				if (mListener != null) {
					mListener.onSwitch(mExpanded);
				}
			}
		};
		// With animation, the relayout waits out the animation's duration; without it, the new
		// state takes effect at once.
		if (showAnimation)
			postDelayed(switchEnd, ANIMATION_DURATION);
		else
			switchEnd.run();
	}

	public void setStartEndAngles(float start, float end) {
		mFromDegrees = start;
		mToDegrees = end;
		requestLayout();
	}

	public void setChildSize(int size) {
		mChildSize = size;
		requestLayout();
	}

	public void setChildPadding(int padding) {
		mChildPadding = padding;
		requestLayout();
	}

	public void setArcMenuSwitchListner(ArcMenuSwitchListener listener) {
		mListener = listener;
	}
}
