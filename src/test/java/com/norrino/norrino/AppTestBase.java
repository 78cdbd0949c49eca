package com.norrino.norrino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norrino.backend.BackendServer;
import com.norrino.backend.User;
import com.norrino.norrino.album.CropActivity;
import com.norrino.norrino.project.LoginActivity;
import com.norrino.norrino.project.NorrinoMainActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as a device would under Robolectric, against the backend stand-in on a loopback port
 * (the norrino.server setting points the app's requests at it).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected BackendServer server;

	/** The app's singletons, which outlive an activity (and, in one JVM, a test). */
	private static final String[][] SINGLETONS = { { "data.MovtonPreferences", "instance" },
			{ "data.ParsedData", "instance" }, { "data.FeedsGlobalDataNew", "instance" },
			{ "data.FriendFeedData", "instance" }, { "utility.FragmentsStack", "stackInstance" },
			{ "utility.MediaPlayerView", "instance" }, { "likecomment.CustomSmileys", "mInstance" } };

	@Before
	public void startBackend() throws Exception {
		// Nulls each singleton field so the state the last test left there does not carry over
		// into this one.
		for (String[] singleton : SINGLETONS) {
			// Looked up by name: renaming such a class or field in the app fails every test here
			// with ClassNotFoundException or NoSuchFieldException.
			Field field = Class.forName("com.norrino.norrino." + singleton[0]).getDeclaredField(singleton[1]);
			field.setAccessible(true);
			// set(null, ...) works only because these fields are static.
			field.set(null, null);
		}
		// so is the support library's LocalBroadcastManager, with the receivers of the last test's screens
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		server = new BackendServer();
		// Port 0 asks for any free port, so tests never clash over a fixed one.
		server.start(0);
		// Set only after start, so the address carries the port actually taken.
		System.setProperty("norrino.server", "http://127.0.0.1:" + server.port());
	}

	@After
	public void stopBackend() {
		System.clearProperty("norrino.server");
		server.stop();
	}

	/** Runs the main thread (and the time its animations and delays take) until the condition holds. */
	public static void waitUntil(BooleanSupplier condition) {
		// 400 rounds of 100 ms of main-thread time is up to 40 s of simulated time, plus about 4 s
		// of real sleep.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Checked after idling, so even a condition already true runs 100 ms first;
			// waitUntil(() -> true) relies on that to let the screen catch up.
			if (condition.getAsBoolean())
				return;
			try {
				// The looper's clock moves only the main thread; a real sleep gives AsyncTask
				// threads and the server time to answer.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("The app did not get there in time");
	}

	/** Whether every AsyncTask has ended and the main thread has handled what they posted. */
	public static boolean settled() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// A task queued but not yet picked up counts as unsettled, as does a running one.
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
	}

	/** Starts an activity of the app with its intent, as the system does. */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start, resume and visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for the activity to start another one, then starts that one. */
	@SuppressWarnings("unchecked")
	public static Activity next(Activity from) throws Exception {
		final Intent[] intent = new Intent[1];
		// The array lets the lambda store the intent. getNextStartedActivity takes it off the
		// list, so a later call sees the one after.
		waitUntil(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		// Only explicit intents work here: an implicit one has no component.
		return start((Class<Activity>) Class.forName(intent[0].getComponent().getClassName()), intent[0]);
	}

	/**
	 * Answers the picture picker the activity opened (an intent of this action) with a JPEG of this size from the
	 * gallery, then runs the crop screen it opens and hands the crop's result back (both taken off the list of started
	 * activities too, where Robolectric keeps them apart).
	 */
	public static void pickAndCrop(Activity activity, String pickerAction, int width, int height) throws Exception {
		// An intent started for a result is on both lists; the next line drops its copy so a later
		// next() does not start the picker.
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).getNextStartedActivity();
		assertEquals(pickerAction, picker.intent.getAction());
		File photo = new File(activity.getCacheDir(), "photo" + width + "x" + height + ".jpg");
		// RGB with no alpha, which the JPEG writer can write. The size in the name keeps photos of
		// different sizes apart.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// Answered with the picker's own intent, so the result matches the request the activity
		// made.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).getNextStartedActivity();
		assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
		Activity cropper = start(CropActivity.class, crop.intent);
		// The crop screen finishes itself once done; only then are its result code and intent set.
		waitUntil(cropper::isFinishing);
		shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
	}

	/** A user the stand-in already holds, with sign-up step two done. */
	protected User registered(String email, String username, String password) {
		// Uids follow the number of users held: 1 for the first, 2 for the second. An existing uid
		// would be overwritten by put.
		User user = new User(server.users.size() + 1, email, username, password);
		user.updatesignup2status = "1";
		server.users.put(user.uid, user);
		return user;
	}

	/** Makes two users friends now, as the stand-in's friendAccept.php does. */
	public static void befriend(User a, User b) {
		befriend(a, b, System.currentTimeMillis() / 1000);
	}

	/** Makes two users friends since this time (in seconds). */
	public static void befriend(User a, User b, long since) {
		a.friends.add(b.uid);
		b.friends.add(a.uid);
		a.friendSince.put(b.uid, since);
		b.friendSince.put(a.uid, since);
		// Kept equal to the number of friends held rather than counted up.
		a.friendcount = a.friends.size();
		b.friendcount = b.friends.size();
	}

	/** The app started with no saved token, then the public feed's log-in button: the sign-in screen. */
	public static Activity openSignIn() throws Exception {
		Activity publicFeed = next(start(SplashActivity.class, new Intent()));
		assertEquals(PublicFeed.class, publicFeed.getClass());
		publicFeed.findViewById(R.id.login).performClick();
		Activity login = next(publicFeed);
		assertEquals(LoginActivity.class, login.getClass());
		return login;
	}

	public static void signIn(Activity login, String name, String password) {
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.sign_in).performClick();
	}

	/** Signs the user in through the sign-in screen and returns the main screen the app opens. */
	public static NorrinoMainActivity mainScreenOf(User user) throws Exception {
		Activity login = openSignIn();
		signIn(login, user.username, user.pass);
		return (NorrinoMainActivity) next(login);
	}

	/** Taps the sliding menu's item at this position (project.MenuItemsFragment's list) and lets the screen open. */
	public static void menuItem(NorrinoMainActivity main, int position) {
		ListView menu = (ListView) main.findViewById(R.id.mListView);
		// A row built with no view to reuse; the id passed is the position.
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
		waitUntil(() -> true);
	}

	/** Opens the main screen's sliding menu, then taps its item at this position. */
	public static void openMenuItem(NorrinoMainActivity main, int position) {
		main.findViewById(R.id.toggle_left_menu).performClick();
		// The menu slides in with an animation, and its items are tapped only once it shows.
		waitUntil(() -> main.findViewById(R.id.mListView).isShown());
		menuItem(main, position);
	}

	/** Taps the quick-launch button, then its action at this index. */
	public static void quickLaunch(NorrinoMainActivity main, int index) {
		main.findViewById(R.id.control_hint).performClick();
		((ViewGroup) main.findViewById(R.id.item_layout)).getChildAt(index).performClick();
		waitUntil(() -> true);
	}

	/** Presses and releases the device's back key, and lets the app answer it. */
	public static void back(Activity activity) {
		// Both halves are needed: the activity answers the back key on its release after a tracked
		// press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitUntil(() -> true);
	}

	/** Taps the Dismiss button of the app's alert dialog now showing. */
	public static void dismissAlert() {
		// Assumes the latest dialog uses the app's alert layout; any other dialog gives a null
		// button here.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_cancel).performClick();
	}

	/** The fragment the main screen shows in its content area. */
	public static Fragment shown(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
	}

	/** The text of the app's alert dialog now showing, or null. */
	public static String alertText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// getLatestDialog still returns a dialog after it is dismissed, hence the isShowing check.
		return dialog == null || !dialog.isShowing() ? null
				: ((TextView) dialog.findViewById(R.id.alert_text)).getText().toString();
	}

	/** The texts a user sees on the screen: each shown TextView's text, top to bottom. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// A hidden view hides its children too, so a GONE or INVISIBLE subtree adds nothing.
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		// Depth first in child order, which is top to bottom only where the layouts stack their
		// children that way.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}
}
