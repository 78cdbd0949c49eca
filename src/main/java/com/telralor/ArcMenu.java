/*
 * Inflates the arc_menu layout into itself and keeps its arc layout and control image. Tapping the
 * control toggles the arc with animation and swaps the control's icon. Each added item, when
 * tapped, toggles the arc before its own listener runs. onLayout re-centres the arc layout on the
 * control on every pass. The angle, size and padding setters pass straight through to the arc
 * layout.
 */
package com.telralor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A button at the bottom whose items open on an arc around it (the quick
 * launch menu).
 */
public class ArcMenu extends RelativeLayout implements View.OnClickListener {

	private ArcLayoutCenterd mArcLayout;
	private ImageView controlLayout;

	public ArcMenu(Context context, int type) {
		super(context);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.arc_menu, this);

		mArcLayout = (ArcLayoutCenterd) findViewById(R.id.item_layout);
		mArcLayout.setType(type);
		controlLayout = (ImageView) findViewById(R.id.control_hint);
		controlLayout.setOnClickListener(this);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// RelativeLayout places its children first, so the control's bounds read below are final;
		// the arc layout's position is then overridden.
		super.onLayout(changed, l, t, r, b);
		// the arc is centred on the button
		int centerX = (controlLayout.getLeft() + controlLayout.getRight()) / 2;
		int centerY = (controlLayout.getTop() + controlLayout.getBottom()) / 2;
		// The arc layout measures itself square, so its measured width serves for both sides.
		int size = mArcLayout.getMeasuredWidth();
		mArcLayout.layout(centerX - size / 2, centerY - size / 2, centerX + size / 2, centerY + size / 2);
	}

	public void addItem(View item, final OnClickListener listener) {
		mArcLayout.addView(item);

		item.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View viewClicked) {
				// the menu closes as the item opens its screen
				ArcMenu.this.onClick(controlLayout);
				// A null listener is allowed; the item then only toggles the menu.
				if (listener != null) {
					listener.onClick(viewClicked);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		mArcLayout.switchState(true);
		// switchState has already flipped the flag, so isExpanded gives the new state: the blue
		// icon while open and the black one while closed.
		controlLayout.setImageResource(mArcLayout.isExpanded() ? R.drawable.ic_norrino_waves_in_blue_circle_map
				: R.drawable.ic_norrino_waves_in_black_circle_map);
	}

	public void setStartEndAngles(float start, float end) {
		mArcLayout.setStartEndAngles(start, end);
	}

	public void setChildSize(int size) {
		mArcLayout.setChildSize(size);
	}

	public void setChildPadding(int padding) {
		mArcLayout.setChildPadding(padding);
	}
}
