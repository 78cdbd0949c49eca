package com.norrino.norrino.utility;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;

import com.norrino.norrino.R;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.network.NetworkManagement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

/**
 * Helpers shared by the screens: units, time text, media files, the saved profile reply,
 * notification types, the comment/like request bodies and the view animations.
 */
public class UtilityFunctions {

	private static final int DURATION = 300;

	/** The file in getFilesDir() holding the last profile reply (logout deletes it). */
	private static final String USER_FILE = "User";

	/** Server notification types; the index is the type number the screens switch on. */
	private static final String[] NOTIFICATION_TYPES = { "photo", "message", "like", "comment",
			"status", "anchor", "event", "friendrequest", "hotspot", "wallpost", "friendaccept",
			"subscribe", "tag", "location", "privacyfriends", "privacyprivate" };

	private static final int[] NOTIFICATION_DRAWABLES = { R.drawable.ic_photos_black,
			R.drawable.ic_menu_messages, R.drawable.ic_like_notification_settings,
			R.drawable.ic_comment_notification_settings,
			R.drawable.ic_status_updates_notification_settings,
			R.drawable.ic_on_drop_notification_settings, R.drawable.ic_events_black,
			R.drawable.ic_friend_requests_notification_settings,
			R.drawable.ic_hotspots_notification_settings,
			R.drawable.ic_status_updates_notification_settings, R.drawable.ic_friends_black,
			R.drawable.ic_friends_black, R.drawable.ic_photos_black,
			R.drawable.ic_menu_saved_locations, R.drawable.ic_settings_alert,
			R.drawable.ic_settings_alert };

	public static int d2p(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static boolean isConnected(Context context) {
		return new NetworkManagement(context).isConnected();
	}

	public static boolean validate(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** Offers to copy the text of a post, comment or message to the clipboard. */
	public static void showTextCopyDialog(final Context context, final String text) {
		final CustomAlertDialog dialog = new CustomAlertDialog(context, 2);
		dialog.setTitle("Copy text");
		dialog.setText(text);
		dialog.setOkText("Copy");
		dialog.setCancelText("Cancel");
		dialog.setListener(new CustomListener() {

			@Override
			public void onOk(View v) {
				ClipboardManager clipboard = (ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
				dialog.dismissDialog();
			}

			@Override
			public void onCancel(View v) {
				dialog.dismissDialog();
			}
		});
		dialog.showDialog();
	}

	/** Time since ts (unix seconds) as list text; now "0" means the device clock. */
	public static String getTime(String ts, String now) {
		long current = Long.parseLong(now);
		if (current == 0)
			current = System.currentTimeMillis() / 1000;
		long diff = current - Long.parseLong(ts);
		if (diff < 60)
			return "Just now";
		if (diff < 3600)
			return ago(diff / 60, "min");
		if (diff < 86400)
			return ago(diff / 3600, "hour");
		if (diff < 7 * 86400)
			return ago(diff / 86400, "day");
		return getDate(ts);
	}

	private static String ago(long n, String unit) {
		return n + " " + unit + (n == 1 ? "" : "s") + " ago";
	}

	public static String getTime2(String ts) {
		return format("hh:mm a", ts);
	}

	public static String getDate(String ts) {
		return format("MMM dd, yyyy", ts);
	}

	public static String getTimeAsDateAndTime(String ts) {
		return format("MMM dd, yyyy hh:mm a", ts);
	}

	private static String format(String pattern, String ts) {
		return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(ts) * 1000));
	}

	/** Date "MM-dd-yyyy" and time "HH:mm" as unix seconds. */
	public static String getTimestamp(String date, String time) {
		Calendar c = Calendar.getInstance();
		c.set(Integer.parseInt(date.substring(6)), Integer.parseInt(date.substring(0, 2)) - 1,
				Integer.parseInt(date.substring(3, 5)), Integer.parseInt(time.substring(0, 2)),
				Integer.parseInt(time.substring(3, 5)), 0);
		return c.getTimeInMillis() / 1000 + "";
	}

	/**
	 * Type 1: the camera image file, the same path on every call. Type 2: the audio folder.
	 * Null when there is no external storage.
	 */
	public static File getOutputMediaFile(int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		File dir = new File(Environment.getExternalStorageDirectory(), "Norrino");
		dir.mkdirs();
		if (type == 1)
			return new File(dir, "IMG_Norrino.jpg");
		else if (type == 2)
			return new File(dir, "Audio");
		return null;
	}

	public static int getProgressPercentage(long currentDuration, long totalDuration) {
		return (int) (100.0 * currentDuration / totalDuration);
	}

	public static int progressToTimer(int progress, int totalDuration) {
		return (int) (progress / 100.0 * totalDuration);
	}

	public static void writeToFile(Context context, String data) {
		try {
			FileOutputStream out = context.openFileOutput(USER_FILE, Context.MODE_PRIVATE);
			out.write(data.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The saved profile reply, or "" when there is none. */
	public static String getDataFromFile(Context context) {
		try {
			FileInputStream in = context.openFileInput(USER_FILE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String buildStringResponse(HttpResponse response) throws IOException {
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	/** The type number of a server notification type; -1 when unknown. */
	public static int getNotificationType(String type) {
		return Arrays.asList(NOTIFICATION_TYPES).indexOf(type);
	}

	public static int getNotificationDrawable(String type) {
		int index = getNotificationType(type);
		return index < 0 ? 0 : NOTIFICATION_DRAWABLES[index];
	}

	/**
	 * The body of comment.php (type 0: the comment text and address status) or like.php
	 * (type 1: the like type, 0 = unlike). timestamp and id name the last item shown, so
	 * that the reply holds the items after it.
	 */
	public static MultipartEntity getCommentLike(Context context, String timestamp, String cid,
			String id, String text, String locStatus, int type) {
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		MovtonPreferences pref = MovtonPreferences.getPreferenceInstance(context);
		try {
			entity.addPart("token", new StringBody(pref.getToken()));
			entity.addPart("mobiletype", new StringBody("3"));
			entity.addPart("cid", new StringBody(cid));
			entity.addPart("timestamp", new StringBody(timestamp));
			if (type == 0) {
				entity.addPart("commentid", new StringBody(id));
				entity.addPart("comment", new StringBody(text, Charset.forName("UTF-8")));
				entity.addPart("address_status", new StringBody(locStatus));
				double[] location = pref.getuserCurrentLocation();
				if (locStatus.equals("1") && location != null) {
					entity.addPart("lat", new StringBody(location[0] + ""));
					entity.addPart("lon", new StringBody(location[1] + ""));
				}
			} else {
				entity.addPart("likeid", new StringBody(id));
				entity.addPart("liketype", new StringBody(text));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return entity;
	}

	/**
	 * The body of listComment.php (type 0) or listLike.php (type 1): the items older
	 * (orderby "0") or newer ("1") than the item given by timestamp and id.
	 */
	public static MultipartEntity getCommentLikeList(Context context, Object timestamp,
			String cid, Object id, String orderby, int type) {
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			entity.addPart("token", new StringBody(MovtonPreferences.getPreferenceInstance(context)
					.getToken()));
			entity.addPart("mobiletype", new StringBody("3"));
			entity.addPart("cid", new StringBody(cid));
			entity.addPart("timestamp", new StringBody(String.valueOf(timestamp)));
			entity.addPart(type == 0 ? "commentid" : "likeid", new StringBody(String.valueOf(id)));
			entity.addPart("orderby", new StringBody(orderby));
			entity.addPart("limit", new StringBody("10"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return entity;
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		float roundPx = bitmap.getWidth() / 10f;
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	// View animations. Each runs with View.startAnimation and is cleared when it ends, so that
	// getAnimation() == null means "not animating"; the hiding ones set GONE only at the end.

	public static void expand(View v, AnimationListener listener) {
		expand(v, DURATION, listener);
	}

	/** Grows the view to its full height and shows it (from 1px: a 0 high view is not animated on old Androids). */
	public static void expand(View v, int duration, AnimationListener listener) {
		resize(v, 1, fullHeight(v), duration, View.VISIBLE, null, listener);
	}

	public static void expandList(View v, BaseAdapter adapter, AnimationListener listener) {
		resize(v, 1, fullHeight(v), DURATION, View.VISIBLE, adapter, listener);
	}

	public static void collapse(View v, AnimationListener listener) {
		collapse(v, DURATION, listener);
	}

	/** Shrinks the view to 0 height, then hides it. */
	public static void collapse(View v, int duration, AnimationListener listener) {
		resize(v, v.getHeight(), 0, duration, View.GONE, null, listener);
	}

	public static void collapseList(View v, AnimationListener listener) {
		resize(v, v.getHeight(), 0, DURATION, View.GONE, null, listener);
	}

	public static void expandScale(View v, AnimationListener listener) {
		v.setVisibility(View.VISIBLE);
		start(v, new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0), DURATION, View.VISIBLE, null, 0, null, listener);
	}

	public static void slideInFromTop(View v, AnimationListener listener) {
		slide(v, 0, 0, -1, 0, View.VISIBLE, listener);
	}

	public static void slideOutTop(View v, AnimationListener listener) {
		slide(v, 0, 0, 0, -1, View.GONE, listener);
	}

	public static void slideInFromBottom(View v, AnimationListener listener) {
		slide(v, 0, 0, 1, 0, View.VISIBLE, listener);
	}

	public static void slideOutBottom(View v, AnimationListener listener) {
		slide(v, 0, 0, 0, 1, View.GONE, listener);
	}

	public static void slideInRight(View v, AnimationListener listener) {
		slide(v, 1, 0, 0, 0, View.VISIBLE, listener);
	}

	public static void slideOutRight(View v, AnimationListener listener) {
		slide(v, 0, 1, 0, 0, View.GONE, listener);
	}

	/** Moves the view by fractions of its own size; a slide in shows the view first. */
	private static void slide(View v, float fromX, float toX, float fromY, float toY,
			int endVisibility, AnimationListener listener) {
		if (endVisibility == View.VISIBLE)
			v.setVisibility(View.VISIBLE);
		start(v, new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX,
				Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, fromY,
				Animation.RELATIVE_TO_SELF, toY), DURATION, endVisibility, null, 0, null, listener);
	}

	/** The height the view takes when shown: its set height, else its measured one. */
	private static int fullHeight(View v) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp != null && lp.height > 0)
			return lp.height;
		View parent = (View) v.getParent();
		int width = parent == null ? 0 : parent.getWidth() - parent.getPaddingLeft()
				- parent.getPaddingRight();
		v.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return v.getMeasuredHeight();
	}

	/** Animates the height of the view; at the end its own layout height is put back. */
	private static void resize(final View v, final int from, final int to, int duration,
			int endVisibility, BaseAdapter adapter, AnimationListener listener) {
		final ViewGroup.LayoutParams lp = v.getLayoutParams();
		int height = lp.height;
		lp.height = from;
		v.setVisibility(View.VISIBLE);
		v.requestLayout();
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float t, Transformation transformation) {
				lp.height = from + (int) ((to - from) * t);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		start(v, a, duration, endVisibility, lp, height, adapter, listener);
	}

	private static void start(final View v, Animation a, int duration, final int endVisibility,
			final ViewGroup.LayoutParams lp, final int height, final BaseAdapter adapter,
			final AnimationListener listener) {
		a.setDuration(duration);
		a.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (listener != null)
					listener.onAnimationStart(animation);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				if (listener != null)
					listener.onAnimationRepeat(animation);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				v.clearAnimation();
				v.setVisibility(endVisibility);
				if (lp != null) {
					lp.height = height;
					v.requestLayout();
				}
				if (adapter != null)
					adapter.notifyDataSetChanged();
				if (listener != null)
					listener.onAnimationEnd(animation);
			}
		});
		v.startAnimation(a);
	}
}
