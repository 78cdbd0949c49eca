/*
 * Hosts a centered arc menu by inflating arc_menu_centered into this RelativeLayout and handing
 * item placement, angles, sizes and open or closed state to its ArcLayoutCenterd child. Tapping
 * the control view runs onClick, which for QUICK_LAUNCH menus alternates the control background
 * between two drawables. It then rotates the hint icon by 45 degrees and calls switchState(true)
 * on the arc layout. When that rotation ends, a Handler given through setHandler receives a
 * message 400 ms later. Items added through addItem get click wrappers that pass taps on to the
 * caller's listener.
 */
package com.telralor;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ArcMenuCentered extends RelativeLayout implements View.OnClickListener {

	private ImageView mHintView;
	private ArcLayoutCenterd mArcLayout;
	/**
	 * Flips on each quick-launch tap; true means the blue background was set last.
	 */
	private boolean clicked=false;
	/**
	 * Stays null until setHandler is called, and while null the end of the rotation sends nothing.
	 */
	private Handler handler;
	/**
	 * With a type this is the same control_hint view as mHintView; the AttributeSet constructor
	 * leaves it null and uses a local control_layout group instead.
	 */
	ImageView controlLayout;
	
	/**
	 * Menu Type USER/FRIEND/NON FRIEND
	 */
	private int type;

	
	public ArcMenuCentered(Context context, int type) {
		super(context);
		this.type=type;
		init(context, type);

	}

	public ArcMenuCentered(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.type=type;
		init(context);
	}
	
	
	/**
	 * Inflation must come first, because every findViewById below searches the views it adds; here
	 * control_hint is both the click target and the rotated icon.
	 */
	private void init(Context context, int type) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.arc_menu_centered, this);
		
		mArcLayout = (ArcLayoutCenterd) findViewById(R.id.item_layout);
		mArcLayout.setType(type);
		controlLayout=(ImageView) findViewById(R.id.control_hint);
		controlLayout.setClickable(true);
		
		switch (type) {
		
		case ArcMenuConstant.QUICK_LAUNCH:
			controlLayout.setImageResource(R.drawable.ic_norrino_waves_in_black_circle_map);
			break;

		default:
			break;
		}
	
		mHintView = (ImageView) findViewById(R.id.control_hint);

		
	
		
		controlLayout.setOnClickListener(this);

	}

	/**
	 * The click target here is the control_layout group with a camera background, while
	 * control_hint only rotates.
	 */
	private void init(Context context) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.arc_menu_centered, this);
		mArcLayout = (ArcLayoutCenterd) findViewById(R.id.item_layout);
		ViewGroup controlLayout = (ViewGroup) findViewById(R.id.control_layout);
		controlLayout.setClickable(true);
		controlLayout.setBackgroundResource(R.drawable.ic_camera_icon);
		controlLayout.setOnClickListener(this);

		mHintView = (ImageView) findViewById(R.id.control_hint);

		

	}
	
	

	public void addItem(View item, final OnClickListener listener) {
		mArcLayout.addView(item);

		item.setOnClickListener(getItemClickListener( listener));
	}

	/**
	 * Checks for null at tap time, so a null listener makes an item tap do nothing.
	 */
	private OnClickListener getItemClickListener(final OnClickListener listener) {
		return new OnClickListener() {

			@Override
			public void onClick(View viewClicked) {
				if (listener != null) {
					listener.onClick(viewClicked);
				}
			}
		};
	}

	private Animation bindItemAnimation(final View child, final boolean isClicked, final long duration) {
		Animation animation = createItemDisapperAnimation(duration, isClicked);
		child.setAnimation(animation);

		return animation;
	}

	/**
	 * Clears each item's animation so fill-after no longer holds it scaled and faded, then calls
	 * switchState(false).
	 */
	private void itemDidDisappear() {

		int itemCount = mArcLayout.getChildCount();
		for (int i = 0; i < itemCount; i++) {
			View item = mArcLayout.getChildAt(i);
			item.clearAnimation();
		}
		mArcLayout.switchState(false);
		
	}
	
	/**
	 * Scales around the item's center: a clicked item grows from 1x to 2x and the others shrink to
	 * 0, all fading from alpha 1 to 0, and fill-after keeps that end state.
	 */
	private static Animation createItemDisapperAnimation(final long duration, final boolean isClicked) {
		AnimationSet animationSet = new AnimationSet(true);

		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, isClicked ? 2.0f : 0.0f, 1.0f, isClicked ? 2.0f : 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(alphaAnimation);

		animationSet.setDuration(duration);
		animationSet.setInterpolator(new DecelerateInterpolator());
		animationSet.setFillAfter(true);

		return animationSet;
	}

	private static Animation createHintSwitchAnimation(final boolean isExpanded) {
		// When expanded the icon turns back from 45 to 0 degrees, otherwise from 0 to 45, about
		// its center over 100 ms.
		Animation animation = new RotateAnimation(isExpanded ? 45 : 0, isExpanded ? 0 : 45, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setStartOffset(0);
		animation.setDuration(100);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setFillAfter(true);

		return animation;
	}

	@Override
	public void onClick(View v) {
		
		
		
		
		// Only quick-launch menus change the background, and taps alternate it: the first tap sets
		// blue, the second black, the third blue.
		if(type == ArcMenuConstant.QUICK_LAUNCH){
			
			ViewGroup controlLayout = (ViewGroup) findViewById(R.id.control_layout);
			
			
			if(!clicked)
			{
				controlLayout.setBackgroundResource(R.drawable.ic_norrino_waves_in_blue_circle_map);
				clicked = !clicked;
			}
			else
			{
				controlLayout.setBackgroundResource(R.drawable.ic_norrino_waves_in_black_circle_map);
				clicked = !clicked;
			}
		}

	

		// Read before switchState(true) runs below, so the rotation direction follows the state
		// before this tap.
		Animation anim = createHintSwitchAnimation(mArcLayout.isExpanded());

		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(handler!=null){
					Message msg=handler.obtainMessage();
					msg.arg1 = 9901;
					// Sent with arg1 set to 9901, 400 ms after the rotation ends.
					handler.sendMessageDelayed(msg, 400);	
				}
				
				
			}
		});
		mHintView.startAnimation(anim);
		mArcLayout.switchState(true);
		
	}
	
	public void setHandler(Handler handler){
		this.handler= handler;
	}
	
	/**
	 * onClick never reads its view argument, so this gives the same result as tapping the control
	 * for any view passed in.
	 */
	public void callClick(View v){
		onClick(v);
	}
	
	
	public void setStartEndAngles(float start,float end){
		mArcLayout.setStartEndAngles(start, end);
	}
	
	public void setChildSize(int size){
		mArcLayout.setChildSize(size);
	}
	
	public void setControlLayoutSize(int size){
		// Sets a size by size square; the field is only assigned by the constructor that takes a
		// type.
		controlLayout.setLayoutParams(new LayoutParams(size,size));
	}
	
	public void setArcMenuSwitchListener(ArcMenuSwitchListener listener){
		mArcLayout.setArcMenuSwitchListner(listener);
	}
	
	
	

}
