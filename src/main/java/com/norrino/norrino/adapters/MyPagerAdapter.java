/*
 * Supplies full-screen, zoomable photo pages to a ViewPager. A page's URL comes from the list
 * given to setFeedData when that list is non-empty; otherwise it is the "fullimage" entry of the
 * ParsedData photo at that position. Either way the page count is the size given to the
 * constructor, so it must match the source in use. instantiateItem inflates a page, shows its
 * progress bar while the image loads, and returns the page view itself as the key that
 * isViewFromObject and destroyItem rely on.
 */
package com.norrino.norrino.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.norrino.norrino.R;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.utility.imageviewer.ImageViewTouch;
import com.norrino.norrino.utility.imageviewer.ImageViewTouchBase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;

public class MyPagerAdapter extends PagerAdapter {

	private LayoutInflater inflater;
	private Context context;
	/**
	 * Fixed at construction; nothing here changes it later.
	 */
	private int noPages;
	private ParsedData data;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private String imageUrl;
	/**
	 * Starts empty, so photo data is used until setFeedData supplies URLs.
	 */
	private ArrayList<String> imageUrls = new ArrayList<String>();
	/**
	 * Shared by all pages: null until the first image finishes loading, after which it holds a
	 * display matrix.
	 */
	Matrix imageMatrix = null;
	
	public MyPagerAdapter(Context context, int size) {
		this.context = context;
		this.noPages = size;
		data = ParsedData.getInstance();
		this.inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
		// RGB_565 uses two bytes per pixel instead of four, and IN_SAMPLE_INT downsamples by an
		// integer factor; both keep large photos smaller in memory. resetViewBeforeLoading clears
		// any previous image first.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.resetViewBeforeLoading().cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return this.noPages;

	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself, so a page matches its key only when they
		// are the same view.
		return view.equals(object);
	}

	/**
	 * Removes the page view that instantiateItem returned as the key.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {

	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Feed image URLs take precedence over the parsed photo data
		if(imageUrls.size() > 0){
			// Position indexes the feed list directly, so it must be below that list's size.
			imageUrl = imageUrls.get(position);
		}else{
			imageUrl = (String) data.getPhotoDataByPosition(position).get("fullimage");
		}
		
		// Inflate the layout to a view from the layout xml.
		View view = inflater.inflate(R.layout.photo_viewer_item, null);
		final ImageViewTouch image = (ImageViewTouch) view
				.findViewById(R.id.photoViewerImg);
		// FIT_TO_SCREEN scales the photo to fit the page when it is shown.
		image.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		final ProgressBar loader = (ProgressBar) view.findViewById(R.id.loading);

		imageLoader.displayImage(imageUrl, image, options,
				new SimpleImageLoadingListener() {
					// When the image starts to load
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						super.onLoadingStarted(imageUri, view);
						// The spinner appears when loading starts and is hidden again in
						// onLoadingComplete.
						loader.setVisibility(View.VISIBLE);
					}

					// When the image failed to load
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);
						switch (failReason.getType()) {
						case IO_ERROR:
							break;
						case DECODING_ERROR:
							break;
						case NETWORK_DENIED:
							break;
						case OUT_OF_MEMORY:
							break;
						case UNKNOWN:
							break;
						}
					}

					// When the image loaded successfully
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						// The first completed load across all pages gets a fresh identity Matrix;
						// each later one takes the current display matrix of the image that just
						// loaded.
						if (imageMatrix == null) {
							imageMatrix = new Matrix();
						}
						else
							imageMatrix = image.getDisplayMatrix();
						
						// An identity matrix is passed as null, so the first load uses
						// ImageViewTouch's default placement; a non-identity display matrix is
						// passed on to keep that image's current transform.
						image.setImageBitmap(loadedImage,
								imageMatrix.isIdentity() ? null
										: imageMatrix, -1, -1);
						// Hides the spinner once the bitmap is set.
						loader.setVisibility(View.INVISIBLE);
					}

					// When loading is cancelled
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						super.onLoadingCancelled(imageUri, view);
					}
				});

		// Add the inflated view to the view pager at a given position.
		((ViewPager) container).addView(view, 0);

		// Return the inflated view to instantiate it in the view pager.
		return view;
	}
	
	/**
	 * The list is kept as given, not copied, and every page instantiated afterwards uses it; it
	 * should hold at least getCount entries.
	 */
	public void setFeedData(ArrayList<String> imageUrls){
		this.imageUrls = imageUrls;
	}

}
