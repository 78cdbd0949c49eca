// Stand-in for org.droidkit.image.app.crop.CropImage of DroidKit (not served by any registry).
package org.droidkit.image.app.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the image of the Intent's data Uri (content: or file:) to the largest centred rectangle of the
 * aspect given by the "aspectX" and "aspectY" extras, writes it as a JPEG file in the cache directory and
 * finishes with RESULT_OK and Uri.fromFile of that file, or RESULT_CANCELED when the image cannot be read.
 * Dialog DIALOG_CROPPING shows meanwhile; subclasses make it in onCreateDialog.
 */
public class CropImage extends Activity {
	protected static final int DIALOG_CROPPING = 834;
	private static final int MAX_SIZE = 2048;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Uri source = getIntent().getData();
		final int aspectX = getIntent().getIntExtra("aspectX", 0);
		final int aspectY = getIntent().getIntExtra("aspectY", 0);
		showDialog(DIALOG_CROPPING);
		new AsyncTask<Void, Void, Uri>() {
			@Override
			protected Uri doInBackground(Void... params) {
				try {
					return crop(source, aspectX, aspectY);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Uri result) {
				removeDialog(DIALOG_CROPPING);
				if (result != null)
					setResult(RESULT_OK, new Intent().setData(result));
				else
					setResult(RESULT_CANCELED);
				finish();
			}
		}.execute();
	}

	private Uri crop(Uri source, int aspectX, int aspectY) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(source, options);
		options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / MAX_SIZE);
		options.inJustDecodeBounds = false;
		Bitmap image = decode(source, options);
		if (image == null)
			return null;
		int width = image.getWidth();
		int height = image.getHeight();
		if (aspectX > 0 && aspectY > 0) {
			if (width * aspectY > height * aspectX)
				width = height * aspectX / aspectY;
			else
				height = width * aspectY / aspectX;
		}
		Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
		File file = File.createTempFile("crop", ".jpg", getCacheDir());
		OutputStream out = new FileOutputStream(file);
		try {
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
		return Uri.fromFile(file);
	}

	private Bitmap decode(Uri source, BitmapFactory.Options options) throws IOException {
		InputStream in = getContentResolver().openInputStream(source);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
