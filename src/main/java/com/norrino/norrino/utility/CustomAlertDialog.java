/*
 * Wraps a titleless Dialog in the app's dialog theme around custom_alert_dialog and exposes
 * setters for its views. Callers set the text, icon and listener, then call showDialog. The
 * buttons count given to the constructor decides which buttons exist and whether a tap outside
 * closes the dialog.
 */
package com.norrino.norrino.utility;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrino.norrino.R;

/**
 * The app's alert dialog: icon, title and text with 0 (an info popup), 1 (a
 * single dismiss button, the cancel one) or 2 (OK and Cancel) buttons.
 */
public class CustomAlertDialog implements View.OnClickListener {
	Dialog dialog;
	View root;
	ImageView ivIcon;
	TextView tvTitle;
	TextView tvText;
	Button btnOk;
	Button btnCancel;
	CustomListener listener;

	public CustomAlertDialog(Context context, int buttons) {
		root = LayoutInflater.from(context).inflate(R.layout.custom_alert_dialog, null, false);

		dialog = new Dialog(context, R.style.CustomDialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(root);
		// Only a dialog with no buttons closes on an outside tap, because it has no button to
		// close it with; setCancelOnTouchOutside can change this later.
		dialog.setCanceledOnTouchOutside(buttons == 0);

		ivIcon = (ImageView) root.findViewById(R.id.alert_icon);
		tvTitle = (TextView) root.findViewById(R.id.alert_title);
		tvText = (TextView) root.findViewById(R.id.alert_text);
		btnOk = (Button) root.findViewById(R.id.alert_ok);
		btnCancel = (Button) root.findViewById(R.id.alert_cancel);

		if (buttons == 0) {
			root.findViewById(R.id.alert_buttons).setVisibility(View.GONE);
		} else if (buttons == 1) {
			btnOk.setVisibility(View.GONE);
			// With one button, the cancel button stays and is relabelled, so its clicks go to
			// onCancel.
			btnCancel.setText(R.string.dismiss);
		}
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Without a listener, either button just dismisses. With a listener, nothing is dismissed
		// here, so the listener must call dismissDialog itself.
		if (listener == null) {
			dialog.dismiss();
		} else if (v == btnOk) {
			listener.onOk(v);
		} else {
			listener.onCancel(v);
		}
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}

	public void setText(String text) {
		tvText.setText(text);
	}

	public void setIcon(int drawableRes) {
		ivIcon.setImageResource(drawableRes);
		ivIcon.setVisibility(View.VISIBLE);
	}

	public void setOkText(String text) {
		btnOk.setText(text);
	}

	public void setCancelText(String text) {
		btnCancel.setText(text);
	}

	public void setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
	}

	public void setCancelOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
	}

	public void setListener(CustomListener cList) {
		this.listener = cList;
	}

	public void showDialog() {
		dialog.show();
	}

	public void dismissDialog() {
		dialog.dismiss();
	}
}
