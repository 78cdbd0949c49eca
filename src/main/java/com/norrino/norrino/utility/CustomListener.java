/*
 * Receives a CustomAlertDialog's OK and Cancel clicks, together with the view that was clicked.
 */
package com.norrino.norrino.utility;

import android.view.View;

public interface CustomListener {

	public void onOk(View v);

	public void onCancel(View v);
}
