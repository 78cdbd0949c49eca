/*
 * Adds a view, as tall as the system status_bar_height dimension, to the top of the window's decor
 * view, hidden at first. The tint can be shown only if the window had FLAG_TRANSLUCENT_STATUS when
 * the manager was built; its colour is the view's background.
 */
package com.norrino.norrino.utility;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Tints the status bar: a coloured view under it, shown when the window's
 * status bar is translucent (KitKat and later).
 */
public class SystemBarTintManager {
	private View mStatusBarTintView;
	private boolean mStatusBarAvailable;

	public SystemBarTintManager(Activity activity) {
		Window win = activity.getWindow();
		// The flag is read only here, so setting it on the window later does not make the tint
		// available.
		mStatusBarAvailable = (win.getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;

		Resources res = activity.getResources();
		int heightId = res.getIdentifier("status_bar_height", "dimen", "android");
		// If the system dimension is not found, the tint view has zero height.
		int height = heightId > 0 ? res.getDimensionPixelSize(heightId) : 0;
		mStatusBarTintView = new View(activity);
		// TOP gravity pins the view to the top edge of the decor view.
		mStatusBarTintView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
		mStatusBarTintView.setVisibility(View.GONE);
		((ViewGroup) win.getDecorView()).addView(mStatusBarTintView);
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		// Enabling has no visible effect when the status bar was not translucent.
		mStatusBarTintView.setVisibility(enabled && mStatusBarAvailable ? View.VISIBLE : View.GONE);
	}

	public void setStatusBarTintColor(int color) {
		mStatusBarTintView.setBackgroundColor(color);
	}
}
