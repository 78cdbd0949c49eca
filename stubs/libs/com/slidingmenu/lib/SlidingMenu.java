// Stand-in for com.slidingmenu.lib.SlidingMenu of the SlidingMenu library (not served by any registry).
package com.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the menu view behind the content view. When the menu is shown, the content moves right and
 * leaves the behind offset of it in sight. No drag gesture: the menu opens and closes through
 * toggle, showMenu and showContent. The touch, shadow, scroll scale and fade settings are kept.
 */
public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_FULLSCREEN = 1;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private View menu;
	private View content;
	private boolean menuShowing;
	private int behindOffset;
	private boolean slidingEnabled = true;
	private int touchModeAbove;
	private int shadowWidthRes;
	private int shadowDrawableRes;
	private float behindScrollScale;
	private float fadeDegree;
	private OnOpenListener onOpenListener;
	private OnCloseListener onCloseListener;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setContent(View view) {
		if (content != null)
			removeView(content);
		content = view;
		addView(view);
	}

	public void setMenu(View view) {
		if (menu != null)
			removeView(menu);
		menu = view;
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.rightMargin = behindOffset;
		view.setVisibility(menuShowing ? VISIBLE : GONE);
		addView(view, 0, params);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (menuShowing && content != null)
			content.offsetLeftAndRight(right - left - behindOffset);
	}

	public void toggle(boolean animate) {
		if (menuShowing)
			showContent();
		else
			showMenu();
	}

	public void showMenu() {
		if (!menuShowing)
			setMenuShowing(true);
	}

	public void showContent() {
		if (menuShowing)
			setMenuShowing(false);
	}

	private void setMenuShowing(boolean showing) {
		menuShowing = showing;
		if (menu != null)
			menu.setVisibility(showing ? VISIBLE : GONE);
		requestLayout();
		if (showing && onOpenListener != null)
			onOpenListener.onOpen();
		else if (!showing && onCloseListener != null)
			onCloseListener.onClose();
	}

	/** The width in pixels of the content that stays in sight when the menu is shown. */
	public void setBehindOffset(int offset) {
		behindOffset = offset;
		if (menu != null)
			((LayoutParams) menu.getLayoutParams()).rightMargin = offset;
		requestLayout();
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidthRes = resId;
	}

	public void setShadowDrawable(int resId) {
		shadowDrawableRes = resId;
	}

	public void setBehindScrollScale(float scale) {
		behindScrollScale = scale;
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		onOpenListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		onCloseListener = listener;
	}
}
