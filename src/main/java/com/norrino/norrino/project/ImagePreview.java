/*
 * Loads the image at the "url" intent extra with the shared ImageLoader into a zoomable
 * ImageViewTouch, showing a progress bar while it loads. The status bar is tinted black to match
 * the full-screen viewer.
 */
package com.norrino.norrino.project;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.norrino.norrino.R;
import com.norrino.norrino.utility.SystemBarTintManager;
import com.norrino.norrino.utility.imageviewer.ImageViewTouch;
import com.norrino.norrino.utility.imageviewer.ImageViewTouchBase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * Shows the single image of the "url" extra full screen, zoomable.
 */
public class ImagePreview extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_viewer_item);
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintColor(getResources().getColor(android.R.color.black));

		final ImageViewTouch image = (ImageViewTouch) findViewById(R.id.photoViewerImg);
		image.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		final ProgressBar loader = (ProgressBar) findViewById(R.id.loading);
		// IN_SAMPLE_INT with RGB_565 decodes a downsampled bitmap at 2 bytes per pixel instead of
		// 4, which keeps large photos within memory. The result is cached on disc.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.resetViewBeforeLoading().cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// A missing extra gives a null URI, which the showImageForEmptyUri option covers with
		// ic_empty.
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("url"), image, options,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						loader.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// On failure the bar is hidden, and the view, which was reset before
						// loading, stays empty.
						loader.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						image.setImageBitmap(loadedImage, null, -1, -1);
						loader.setVisibility(View.INVISIBLE);
					}
				});
	}
}
