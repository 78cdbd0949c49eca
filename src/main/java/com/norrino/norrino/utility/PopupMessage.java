/*
 * Shows a non-cancelable, title-less dialog with a message and an icon, and closes it after a set
 * delay. The constructor builds and fills the dialog right away. show() displays it and posts a
 * delayed task on the root view. That task dismisses the dialog and then calls onOk with the root
 * view on whatever listener is set at that moment.
 */
package com.norrino.norrino.utility;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrino.norrino.R;

public class PopupMessage {
	Dialog dialog;
	View root;
	Context mContext;
	int time;
	ImageView ivIcon;
	TextView tvMessase;
	String message;
	int icon;
	CustomListener listener;

	public PopupMessage(Context context, int timeInMillies, String message, int iconResId) {
		mContext = context;
		time = timeInMillies;
		this.message = message;
		this.icon = iconResId;
		root = LayoutInflater.from(context).inflate(R.layout.custom_popup_message, null, false);

		dialog = new Dialog(context, R.style.CustomDialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(root);
		dialog.setCancelable(false);

		tvMessase = (TextView) dialog.findViewById(R.id.pop_up_message);
		ivIcon = (ImageView) dialog.findViewById(R.id.pop_up_icon);

		tvMessase.setText(message);
		ivIcon.setImageResource(iconResId);
	}

	public void show() {
		dialog.show();

		root.postDelayed(new Runnable() {

			@Override
			public void run() {
				dialog.dismiss();
				if (listener != null) {
					listener.onOk(root);
				}
			}
		}, time);
	}
	
	public void setListener(CustomListener cList) {
		this.listener = cList;
	}
}
