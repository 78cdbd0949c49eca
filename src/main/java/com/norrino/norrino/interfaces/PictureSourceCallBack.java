/*
 * Callbacks reporting whether the camera or gallery option was tapped.
 */
package com.norrino.norrino.interfaces;

import android.view.View;

public interface PictureSourceCallBack {
	public void onCameraClick(View v);
	public void onGalleryClick(View v);
}
