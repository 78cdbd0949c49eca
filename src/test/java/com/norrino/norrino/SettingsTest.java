/*
 * Drives the app's profile, settings, invite, sharing and help screens under Robolectric, and
 * checks the results against the server's User object and the app's ParsedData. Each test first
 * calls signedIn, which fills the shared ann and main fields. The helpers menu, tap, view, locate
 * and the row helpers all read those fields, so they only work after signedIn. Dialogs are read
 * through ShadowDialog's latest dialog, and posted work is run by idling the main looper.
 * AddressBook gives the invite tests a contacts provider, and addContact fills it through the
 * activity's ContentResolver.
 */
package com.norrino.norrino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norrino.backend.BackendServer;
import com.norrino.backend.Feeds;
import com.norrino.backend.User;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.help.Help;
import com.norrino.norrino.help.HelpList;
import com.norrino.norrino.invite.norrino.ContactListFragment;
import com.norrino.norrino.invite.norrino.InviteToNorrinoFragment;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.settings.AboutMeFragment;
import com.norrino.norrino.settings.AppSettingsFragment;
import com.norrino.norrino.settings.FeedRadiusFragment;
import com.norrino.norrino.settings.NotificationSettingsFragment;
import com.norrino.norrino.settings.ProfileFragment;
import com.norrino.norrino.sharing.AppSharingFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The profile and settings jobs (menu: Profile, Invite, Share, Help), from the app's start against the stand-in. */
public class SettingsTest extends AppTestBase {

	/**
	 * The signed-in user as the server holds it. Tests read its fields after a tap to see what the
	 * app's request changed.
	 */
	private User ann;
	/**
	 * Set by signedIn. Every view lookup, shadow and started-intent check in the helpers goes
	 * through this activity.
	 */
	private NorrinoMainActivity main;

	/** Ann Lee signs in; with a GPS fix, when located. */
	private void signedIn(boolean located) throws Exception {
		ann = registered("ann@example.com", "ann", "secret");
		// The names are set on the returned User before the main screen is built. The help test's
		// feedback subject later expects them.
		ann.fname = "Ann";
		ann.lname = "Lee";
		main = mainScreenOf(ann);
		// Without located the device has no GPS location, which feedRadiusIsSetOnItsMap needs for
		// its "Unable to find current location" alert.
		if (located)
			locate();
	}

	/** The device's GPS gets a fix. */
	private void locate() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// This latitude comes back as the "59.5" that statusIsUpdatedWithOrWithoutTheLocation
		// expects in ann.lat.
		fix.setLatitude(59.5);
		fix.setLongitude(18.25);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Runs what the location delivery posted to the main looper, so the app has taken the
		// location before the caller goes on.
		shadowOf(main.getMainLooper()).idle();
	}

	/** Opens the sliding menu and taps the item at this position; returns the screen it opens. */
	private Fragment menu(int position, Class<? extends Fragment> screen) {
		openMenuItem(main, position);
		// The condition is handed to waitUntil rather than checked once after the tap. If the tap
		// leaves the old screen up, the condition stays false.
		waitUntil(() -> screen.isInstance(shown(main)));
		return shown(main);
	}

	/** Taps a view of the screen shown and waits for the screen it leads to. */
	private Fragment tap(int id, Class<? extends Fragment> next) {
		view(id).performClick();
		// Besides the class, the new fragment's view must exist, because view(id) calls getView()
		// on it and would throw on null.
		waitUntil(() -> next.isInstance(shown(main)) && shown(main).getView() != null);
		return shown(main);
	}

	private View view(int id) {
		// Looks up the fragment shown now on every call, so after a screen change it finds views
		// of the new screen. An id the screen lacks gives null, and the caller's click or cast
		// throws.
		return shown(main).getView().findViewById(id);
	}

	/**
	 * setText does not send key events, but it does notify any TextWatcher on the view, as typing
	 * would.
	 */
	private void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** The text of the view with this id in the dialog now showing, or null. */
	private static String dialogText(int id) {
		// Only the latest dialog is checked. If it has been dismissed, the result is null even
		// when an older dialog still shows.
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null comes back when there is no dialog, when it is not showing, or when it has no view
		// with this id. A view that is not a TextView makes the cast throw.
		View view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
		return view == null ? null : ((TextView) view).getText().toString();
	}

	private static void waitForAlert(String text) {
		// Calls equals on the expected text, so a null from dialogText is simply false. The match
		// must be exact, including punctuation.
		waitUntil(() -> text.equals(dialogText(R.id.alert_text)));
	}

	/** What the app holds of the signed-in user's profile. */
	private static String saved(String key) {
		// The ParsedData singleton is process-wide. Keys are spelled as the app spells them, as in
		// "magazene_status".
		return ParsedData.getInstance().getStringData(key);
	}

	private List<String> startedServices() {
		List<String> names = new ArrayList<String>();
		// Reads every service intent started on the application in turn, so the check sees
		// TheForegroundKeeper even if other services started earlier.
		for (Intent service : shadowOf(main.getApplication()).getAllStartedServices())
			names.add(service.getComponent().getClassName());
		return names;
	}

	/** Taps the birth date and picks this day in the date picker it opens. */
	private void pickBirthDate(int year, int month, int day) {
		view(R.id.birth_date).performClick();
		// Lets the click's posted work create and show the picker. Otherwise getLatestDialog could
		// still return an earlier dialog, and the cast would fail.
		shadowOf(main.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		// The positive button runs the app's date-set listener. The idle after it lets any update
		// that listener posted reach the views.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(main.getMainLooper()).idle();
	}

	/** The row at this position of a list on the screen, scrolled into view. */
	private View row(ListView list, int position) {
		// setSelection scrolls the row into view, and the idle lays the list out, so the row has a
		// child view.
		list.setSelection(position);
		shadowOf(main.getMainLooper()).idle();
		// ListView keeps children only for visible rows, so the child index is relative to the
		// first visible one. With first visible position 3, position 8 is child 5. The result is
		// null if the row is still off screen.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static int statusIcon(View row) {
		// Gives the drawable resource the status ImageView was set from, which tests compare with
		// R.drawable.ic_yes and ic_no.
		return shadowOf(((ImageView) row.findViewById(R.id.status)).getDrawable()).getCreatedFromResId();
	}

	private void tapRow(ListView list, int position) {
		// performItemClick calls the list's OnItemClickListener with the row view, the position
		// and the adapter's id, as a tap would. row() first makes the view exist.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
	}

	/**
	 * The device's address book (Robolectric has no contacts provider): raw contacts and their name and phone data
	 * rows, read back as contacts (display_name, has_phone_number) and phones (contact_id, data1 = number).
	 */
	public static class AddressBook extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// SQLiteDatabase.create(null) makes an in-memory database, so each provider instance
			// starts with no contacts.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT,"
					+ " is_primary INTEGER DEFAULT 0)");
			// The view renames raw_contact_id to contact_id. The raw contact id therefore also
			// serves as the contact id for phone queries.
			db.execSQL("CREATE VIEW phones AS SELECT _id, raw_contact_id AS contact_id, data1, is_primary FROM data"
					+ " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// A raw contact insert ignores its values and adds an empty contacts row. The
			// "display_name" null-column hack lets SQLite insert a row from empty values.
			// addContact parses the new id from the returned URI.
			if (uri.equals(ContactsContract.RawContacts.CONTENT_URI))
				return ContentUris.withAppendedId(uri, db.insert("contacts", "display_name", new ContentValues()));
			// Every other URI is treated as a data row, whatever it names.
			long id = db.insert("data", null, values);
			String contact = values.getAsString(ContactsContract.Data.RAW_CONTACT_ID);
			// A name row sets the contact's display_name from data1. Any other mimetype, not only
			// phone rows, marks the contact as having a phone number.
			if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE)))
				db.execSQL("UPDATE contacts SET display_name = ? WHERE _id = ?", new Object[] { values.get("data1"), contact });
			else
				db.execSQL("UPDATE contacts SET has_phone_number = 1 WHERE _id = ?", new Object[] { contact });
			return ContentUris.withAppendedId(uri, id);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Only the Contacts and Phone content URIs are answered. Any other URI gives a null
			// cursor.
			String table = uri.equals(ContactsContract.Contacts.CONTENT_URI) ? "contacts"
					: uri.equals(Phone.CONTENT_URI) ? "phones" : null;
			return table == null ? null : db.query(table, projection, selection, args, null, null, sortOrder);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Deletes and updates change nothing and report zero rows, so contacts can only be
			// added through the resolver.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Adds a contact with a phone number to the device's address book, as the contacts app does. */
	private void addContact(String name, String number) {
		ContentResolver resolver = main.getContentResolver();
		// The raw contact comes first, because the name and phone rows need its id as
		// RAW_CONTACT_ID.
		long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues row = new ContentValues();
		row.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		row.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		row.put(StructuredName.DISPLAY_NAME, name);
		resolver.insert(ContactsContract.Data.CONTENT_URI, row);
		// The same values object is reused for the phone row. StructuredName.DISPLAY_NAME and
		// Phone.NUMBER are both the column data1, so putting the number replaces the name.
		row.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		row.put(Phone.NUMBER, number);
		resolver.insert(ContactsContract.Data.CONTENT_URI, row);
	}

	/** A phone with a SIM card that can send SMS. */
	private void phoneWithSim(int simState) {
		// Sets the three things these tests vary: the telephony feature, a GSM phone type and the
		// SIM state. invitingNeedsAPhoneWithASimAndTakesAtMostTenContacts uses SIM_STATE_ABSENT
		// for its "No SIM card inserted" alert.
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		TelephonyManager telephony = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(telephony).setSimState(simState);
	}

	@Test
	public void statusIsUpdatedWithOrWithoutTheLocation() throws Exception {
		// Located, so the first status goes out with the simulated latitude and its post's
		// addressStatus is "1".
		signedIn(true);
		menu(2, ProfileFragment.class);

		view(R.id.tap_to_change).performClick();
		type(R.id.status, "Pike on the fly");
		view(R.id.update_status).performClick();
		waitUntil(() -> "Success".equals(dialogText(R.id.pop_up_message)));
		assertEquals("Pike on the fly", text(R.id.userStatusProfileTxt));
		assertEquals("Pike on the fly", ann.status);
		assertEquals("59.5", ann.lat);
		List<Feeds.Post> posts = Feeds.posts(ann);
		// Reads the last post in the list as the one the update just made.
		assertEquals("1", posts.get(posts.size() - 1).addressStatus);

		// the location icon leaves it out
		view(R.id.show_loaction).performClick();
		// After the location icon is tapped, the same kind of update must give the next last post
		// an addressStatus of "0".
		view(R.id.tap_to_change).performClick();
		type(R.id.status, "Back home");
		view(R.id.update_status).performClick();
		waitUntil(() -> "Back home".equals(text(R.id.userStatusProfileTxt)));
		assertEquals("Back home", ann.status);
		assertEquals("0", posts.get(posts.size() - 1).addressStatus);

		// an empty status is not sent
		view(R.id.tap_to_change).performClick();
		type(R.id.status, "");
		view(R.id.update_status).performClick();
		// The empty status brings an alert instead of a request, so ann.status still holds the
		// previous text.
		waitForAlert("Empty status");
		assertEquals("Back home", ann.status);
	}

	@Test
	public void profilePictureIsPickedCroppedAndSentFromProfileAndAboutMe() throws Exception {
		// Storage is set to mounted before the picture is picked. aboutMeIsSavedAndReadBack does
		// the same before its brag picture.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		signedIn(false);
		menu(2, ProfileFragment.class).getView().findViewById(R.id.profileImg).performClick();
		pickAndCrop(main, Intent.ACTION_CHOOSER, 40, 30);
		// Waits for both sides: the server's userpic must be non-empty and equal to the userpic
		// the app stored in ParsedData.
		waitUntil(() -> !ann.userpic.isEmpty() && ann.userpic.equals(saved("userpic")));
		assertEquals(ann.userpic_big, saved("userpic_big"));
		// Kept so the second wait can tell the About me upload apart from this one.
		String first = ann.userpic;

		// About me sends it too, keeping the device awake for the picture meanwhile
		tap(R.id.about_me, AboutMeFragment.class);
		view(R.id.profileImg).performClick();
		assertTrue(startedServices().contains(TheForegroundKeeper.class.getName()));
		// A fresh instance is built and only created. Its foreground notification text therefore
		// shows that the service calls startForeground in onCreate.
		Service keeper = Robolectric.buildService(TheForegroundKeeper.class).create().get();
		assertEquals("Waiting for image..",
				shadowOf(keeper).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		pickAndCrop(main, Intent.ACTION_CHOOSER, 30, 50);
		waitUntil(() -> !ann.userpic.equals(first) && ann.userpic.equals(saved("userpic")));
		// Once the picture is sent, the keeper service must be the next one stopped.
		assertEquals(TheForegroundKeeper.class.getName(),
				shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void aboutMeIsSavedAndReadBack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		signedIn(false);
		menu(2, ProfileFragment.class);
		tap(R.id.about_me, AboutMeFragment.class);
		assertEquals("Ann", text(R.id.first_name));

		type(R.id.first_name, "Annie");
		type(R.id.fav_call, "Fish on!");
		type(R.id.fav_fish, "Pike");
		type(R.id.about_me, "Fly fishing since 1990");
		view(R.id.gender).performClick();
		// Confirms the gender dialog without picking an entry. The check below expects "Female"
		// from that.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		pickBirthDate(1985, 4, 14);
		assertEquals("14/05/1985", text(R.id.birth_date));
		view(R.id.brag_pic).performClick();
		pickAndCrop(main, Intent.ACTION_CHOOSER, 60, 40);
		view(R.id.save).performClick();
		// Save shows a "Success" pop-up and then returns to ProfileFragment. Both waits are needed
		// before the server fields are read.
		waitUntil(() -> "Success".equals(dialogText(R.id.pop_up_message)));
		waitUntil(() -> shown(main) instanceof ProfileFragment);

		assertEquals("Annie", ann.fname);
		assertEquals("Fish on!", ann.fav_call);
		assertEquals("Female", ann.gender);
		// The brag picture must end up as a file URL on the test server's port, that is, it was
		// uploaded.
		assertTrue(ann.bragpic.startsWith("http://127.0.0.1:" + server.port() + "/files/"));
		assertEquals("Annie Lee", text(R.id.userNameProfileTxt));
		// Reopening About me shows that the saved values are read back into the fields.
		tap(R.id.about_me, AboutMeFragment.class);
		assertEquals("Fish on!", text(R.id.fav_call));
		assertEquals("Fly fishing since 1990", text(R.id.about_me));
		assertEquals("Female", text(R.id.gender));
		assertEquals("14/05/1985", text(R.id.birth_date));
	}

	@Test
	public void aboutMeSendsOnlyChangesAndAsksBeforeLeavingWithThem() throws Exception {
		signedIn(false);
		menu(2, ProfileFragment.class);
		tap(R.id.about_me, AboutMeFragment.class);

		// With nothing changed, Save starts no loader. The check is made right after the click,
		// with no wait.
		view(R.id.save).performClick();
		assertFalse(((BaseFragment) shown(main)).isLoaderRunning());

		// a birth date after today goes back to today
		pickBirthDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(R.id.birth_date));

		type(R.id.fav_fish, "Perch");
		// Back with an unsaved change brings the confirm alert. Its OK saves the change and
		// returns to ProfileFragment.
		back(main);
		waitForAlert("Would you like to save the changes?");
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		waitUntil(() -> shown(main) instanceof ProfileFragment);
		assertEquals("Perch", ann.fav_fish);
	}

	@Test
	public void magazineSubscriptionIsTurnedOnAndOff() throws Exception {
		signedIn(false);
		menu(2, ProfileFragment.class);
		tap(R.id.app_settings, AppSettingsFragment.class);

		view(R.id.magazine_status).performClick();
		// Each tap flips the stored value, from "0" to "1" and back. The wait reads the app's
		// copy, and the assertion reads the server's.
		waitUntil(() -> "1".equals(saved("magazene_status")));
		assertEquals("1", ann.magazene_status);
		view(R.id.magazine_status).performClick();
		waitUntil(() -> "0".equals(saved("magazene_status")));
		assertEquals("0", ann.magazene_status);

		// a failed change is shown
		server.tokens.clear();
		view(R.id.magazine_status).performClick();
		waitForAlert(NorrinoConstants.ERROR_CODES.get(BackendServer.BAD_TOKEN));
		assertEquals("0", ann.magazene_status);
	}

	@Test
	public void notificationSettingsAreShownAndSaved() throws Exception {
		signedIn(false);
		// Set before the screen opens, so the list starts with one setting off. Row 6 shows ic_no,
		// and the saved map later has "like" back at "1".
		ann.notificationSettings.put("like", "0");
		menu(2, ProfileFragment.class);
		tap(R.id.app_settings, AppSettingsFragment.class);
		tap(R.id.notification_settings, NotificationSettingsFragment.class);
		ListView list = (ListView) view(R.id.list);
		waitUntil(() -> list.getOnItemClickListener() != null); // set with the settings that came
		assertTrue(texts(list).containsAll(Arrays.asList("Photo Updates", "Hotspots")));
		assertEquals(R.drawable.ic_yes, statusIcon(row(list, 3)));
		assertEquals(R.drawable.ic_no, statusIcon(row(list, 6)));

		// nothing toggled: nothing to save
		row(list, 8).findViewById(R.id.update).performClick();
		waitForAlert("Nothing to save");
		dismissAlert();

		// Rows 3 and 6 are toggled, and photo is left alone. The saved map must then have hotspots
		// off and like on, and photo still on.
		tapRow(list, 3);
		tapRow(list, 6);
		assertEquals(R.drawable.ic_no, statusIcon(row(list, 3)));
		row(list, 8).findViewById(R.id.update).performClick();
		waitUntil(() -> shown(main) instanceof AppSettingsFragment);
		assertEquals("0", ann.notificationSettings.get("hotspots"));
		assertEquals("1", ann.notificationSettings.get("like"));
		assertEquals("1", ann.notificationSettings.get("photo"));
	}

	@Test
	public void feedRadiusIsSetOnItsMap() throws Exception {
		signedIn(false);
		menu(2, ProfileFragment.class);
		tap(R.id.app_settings, AppSettingsFragment.class);

		// not located yet
		tap(R.id.feed_radius, FeedRadiusFragment.class);
		waitForAlert("Unable to find current location");
		dismissAlert();
		back(main);
		waitUntil(() -> shown(main) instanceof AppSettingsFragment);

		locate();
		tap(R.id.feed_radius, FeedRadiusFragment.class);
		assertEquals("1000 km", text(R.id.radius));
		((SeekBar) view(R.id.radius_seek_bar)).setProgress(250);
		assertEquals("250 km", text(R.id.radius));
		view(R.id.save_radius).performClick();
		waitUntil(() -> shown(main) instanceof AppSettingsFragment);
		assertEquals("250", ann.radius);
		tap(R.id.feed_radius, FeedRadiusFragment.class);
		assertEquals("250 km", text(R.id.radius));

		// the activity made again with the screen shown, as on a rotation: its map stays with the activity
		main.recreate();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sharingTheAppEndsInTheProvidersError() throws Exception {
		signedIn(false);
		ListView providers = (ListView) menu(17, AppSharingFragment.class).getView().findViewById(R.id.list);
		assertEquals(Arrays.asList("Facebook"), texts(providers));
		// Kept so that an unchanged latest dialog after the tap shows that no new dialog opened.
		Dialog before = ShadowDialog.getLatestDialog();

		// SocialAuth cannot reach the provider: its error is only logged, the list stays and no share dialog opens
		row(providers, 0).performClick();
		shadowOf(main.getMainLooper()).idle();
		assertTrue(shown(main) instanceof AppSharingFragment);
		assertEquals(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void helpShowsItsSectionsAndHandsLinksAndFeedbackToOtherApps() throws Exception {
		signedIn(false);
		menu(18, Help.class);

		view(R.id.guidelines).performClick();
		// getNextStartedActivity takes the started intents in order, so each click is checked
		// against the intent it started.
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.angler-app.example/community-guidelines", link.getDataString());
		view(R.id.qa).performClick();
		assertEquals("http://www.angler-app.example/support", shadowOf(main).getNextStartedActivity().getDataString());
		view(R.id.feedback).performClick();
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback%40angler-app.example", mail.getDataString());
		// The subject carries the first and last name that signedIn set on the user.
		assertEquals("Norrino Feedback From Ann Lee", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		view(R.id.faq).performClick();
		assertEquals(WalkThroughActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		tap(R.id.privacy_help, HelpList.class);
		// Each help section opens HelpList. Back must return to Help before the next section can
		// be tapped.
		assertTrue(texts(shown(main).getView()).containsAll(Arrays.asList("Information we collect", "Your location")));
		back(main);
		waitUntil(() -> shown(main) instanceof Help);
		tap(R.id.use_norrino, HelpList.class);
		assertTrue(texts(shown(main).getView()).containsAll(Arrays.asList("Feeds", "Anglers map")));
	}

	@Test
	public void contactsAreInvitedBySms() throws Exception {
		// Registered under ContactsContract.AUTHORITY before sign-in, so every contacts query the
		// app makes reaches AddressBook.
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		signedIn(false);
		phoneWithSim(TelephonyManager.SIM_STATE_READY);
		addContact("Bob Berg", "555-0102");
		addContact("ann Lee", "555-0101");
		menu(16, InviteToNorrinoFragment.class);
		type(R.id.sms_body, "Join me on Norrino!");

		tap(R.id.from_contacts, ContactListFragment.class);
		ListView list = (ListView) view(R.id.list);
		// "ann Lee" is listed before "Bob Berg", which a case-sensitive sort would not give, since
		// "B" sorts before "a".
		assertEquals(Arrays.asList("ann Lee", "Bob Berg"), texts(list));
		type(R.id.search, "bo");
		waitUntil(() -> list.getCount() == 1);
		assertEquals(Arrays.asList("Bob Berg"), texts(list));
		// Selects Bob while the filter is on. After the search is cleared, row 0 is ann Lee, so
		// both contacts end up selected.
		tapRow(list, 0);
		type(R.id.search, "");
		waitUntil(() -> list.getCount() == 2);
		tapRow(list, 0);
		view(R.id.re_invite).performClick();

		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// numbers in the address book's order
		assertEquals("555-0102;555-0101", sms.getStringExtra("address"));
		assertEquals("Join me on Norrino!", sms.getStringExtra("sms_body"));
		waitUntil(() -> shown(main) instanceof InviteToNorrinoFragment);
	}

	@Test
	public void invitingNeedsAPhoneWithASimAndTakesAtMostTenContacts() throws Exception {
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		signedIn(false);
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		menu(16, InviteToNorrinoFragment.class);
		waitForAlert("This device cannot send sms");
		dismissAlert();
		phoneWithSim(TelephonyManager.SIM_STATE_ABSENT);
		menu(16, InviteToNorrinoFragment.class);
		waitForAlert("No SIM card inserted");
		dismissAlert();

		phoneWithSim(TelephonyManager.SIM_STATE_READY);
		// Adds eleven contacts, "Angler 10" to "Angler 20", with numbers 555-0110 to 555-0120.
		for (int i = 10; i <= 20; i++)
			addContact("Angler " + i, "555-01" + i);
		menu(16, InviteToNorrinoFragment.class);
		tap(R.id.from_contacts, ContactListFragment.class);
		ListView list = (ListView) view(R.id.list);
		for (int i = 0; i < 11; i++)
			tapRow(list, i);
		// The eleventh tap, at position 10, brings the limit alert. That row stays unselected, and
		// the tenth stays selected.
		waitForAlert("You have selected more than 10 friends,you can select only 10 friends to invite.");
		assertEquals(View.INVISIBLE, row(list, 10).findViewById(R.id.selected).getVisibility());
		assertEquals(View.VISIBLE, row(list, 9).findViewById(R.id.selected).getVisibility());
	}
}
