package com.norrino.norrino.utility.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose image is placed by a base matrix (from the display type)
 * and a zoom and pan matrix on top of it.
 */
public class ImageViewTouchBase extends ImageView {

	public enum DisplayType {
		/** the image at its own size, centred */
		NONE,
		/** the image scaled to fit the view */
		FIT_TO_SCREEN
	}

	private static final float DEFAULT_MIN_ZOOM = 1f;
	private static final float DEFAULT_MAX_ZOOM = 3f;

	private Matrix mBaseMatrix = new Matrix();
	private Matrix mSuppMatrix = new Matrix();
	private DisplayType mDisplayType = DisplayType.NONE;
	private float mMinZoom = DEFAULT_MIN_ZOOM;
	private float mMaxZoom = DEFAULT_MAX_ZOOM;

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setDisplayType(DisplayType type) {
		mDisplayType = type;
		updateBaseMatrix();
	}

	/**
	 * Shows the bitmap with the given zoom and pan matrix (null for none); -1
	 * for a zoom limit keeps the default.
	 */
	public void setImageBitmap(Bitmap bitmap, Matrix matrix, float minZoom, float maxZoom) {
		setImageBitmap(bitmap);
		mSuppMatrix.reset();
		if (matrix != null)
			mSuppMatrix.set(matrix);
		mMinZoom = minZoom == -1 ? DEFAULT_MIN_ZOOM : minZoom;
		mMaxZoom = maxZoom == -1 ? DEFAULT_MAX_ZOOM : maxZoom;
		updateBaseMatrix();
	}

	public Matrix getDisplayMatrix() {
		Matrix matrix = new Matrix(mBaseMatrix);
		matrix.postConcat(mSuppMatrix);
		return matrix;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateBaseMatrix();
	}

	private void updateBaseMatrix() {
		mBaseMatrix.reset();
		Drawable d = getDrawable();
		if (d != null && getWidth() > 0) {
			float w = d.getIntrinsicWidth();
			float h = d.getIntrinsicHeight();
			float scale = mDisplayType == DisplayType.FIT_TO_SCREEN ? Math.min(getWidth() / w, getHeight() / h) : 1f;
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate((getWidth() - w * scale) / 2, (getHeight() - h * scale) / 2);
		}
		setImageMatrix(getDisplayMatrix());
	}

	protected float getScale() {
		float[] values = new float[9];
		mSuppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	protected void zoomTo(float scale, float centerX, float centerY) {
		scale = Math.max(mMinZoom, Math.min(scale, mMaxZoom));
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, centerX, centerY);
		center();
	}

	protected void panBy(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		center();
	}

	protected RectF getBitmapRect() {
		Drawable d = getDrawable();
		if (d == null)
			return new RectF();
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getDisplayMatrix().mapRect(rect);
		return rect;
	}

	/**
	 * Keeps the image centred where it is smaller than the view, and without a
	 * gap at an edge where it is bigger.
	 */
	private void center() {
		RectF rect = getBitmapRect();
		float dx = 0;
		float dy = 0;
		if (rect.width() <= getWidth())
			dx = (getWidth() - rect.width()) / 2 - rect.left;
		else if (rect.left > 0)
			dx = -rect.left;
		else if (rect.right < getWidth())
			dx = getWidth() - rect.right;
		if (rect.height() <= getHeight())
			dy = (getHeight() - rect.height()) / 2 - rect.top;
		else if (rect.top > 0)
			dy = -rect.top;
		else if (rect.bottom < getHeight())
			dy = getHeight() - rect.bottom;
		mSuppMatrix.postTranslate(dx, dy);
		setImageMatrix(getDisplayMatrix());
	}
}
