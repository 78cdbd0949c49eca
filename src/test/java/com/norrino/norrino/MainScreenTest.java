/*
 * Drives the app's main screen end to end under Robolectric. Each test registers users on the
 * backend held by AppTestBase and starts the app as one of them. It then acts on views and checks
 * both what the screen shows and what the backend objects now hold. Replies come back
 * asynchronously, so they are awaited with waitUntil on a condition rather than a fixed delay.
 * Refresh work that repeats is made to run by moving the main looper's clock forward fifteen
 * minutes. Backend fields changed while the app is running are set inside synchronized (server),
 * so they change under that object's monitor.
 */
package com.norrino.norrino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.norrino.backend.Calendar;
import com.norrino.backend.Feeds;
import com.norrino.backend.Json;
import com.norrino.backend.Notifications;
import com.norrino.backend.User;
import com.norrino.norrino.adapters.MyAdapter;
import com.norrino.norrino.album.AlbumsGridFragment;
import com.norrino.norrino.album.CropActivity;
import com.norrino.norrino.calendar.CalendarFragment;
import com.norrino.norrino.calendar.EventDetailFragment;
import com.norrino.norrino.calendar.EventListFragment;
import com.norrino.norrino.cod.CodFragment;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.database.FriendsDatabase;
import com.norrino.norrino.feeds.FeedDetailFragment;
import com.norrino.norrino.feeds.FeedFragment;
import com.norrino.norrino.friends.Friend;
import com.norrino.norrino.friends.FriendNonFriendProfileFragment;
import com.norrino.norrino.friends.FriendRequestFragment;
import com.norrino.norrino.help.Help;
import com.norrino.norrino.invite.norrino.InviteToNorrinoFragment;
import com.norrino.norrino.maps.DistanceToolFragment;
import com.norrino.norrino.maps.DropAnchorFragment;
import com.norrino.norrino.maps.DroppedAnchorFragment;
import com.norrino.norrino.maps.HotSpotParentFragment;
import com.norrino.norrino.maps.SaveLocationFragment;
import com.norrino.norrino.maps.SavedGPRSLocationFragment;
import com.norrino.norrino.maps.UsersMapFragment;
import com.norrino.norrino.messages.ComposeMessageFragment;
import com.norrino.norrino.messages.MessageFriendListFragment;
import com.norrino.norrino.messages.MessageListFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.settings.ProfileFragment;
import com.norrino.norrino.sharing.AppSharingFragment;
import com.norrino.norrino.trophy.TrophyParentFragment;
import com.norrino.norrino.utility.UtilityFunctions;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

/** The main screen's jobs, from the app's start against the backend stand-in. */
public class MainScreenTest extends AppTestBase {

	@Test
	public void theSavedProfileOpensSignUpStepTwoUntilItIsDoneThenTheMainScreen() throws Exception {
		// The returned User is the backend's record, so setting its fields here changes what the
		// app will load on sign-in.
		User ann = registered("ann@example.com", "ann", "secret");
		ann.fname = "Ann";
		// With updatesignup2status at "0" the splash routes to SignUp2 below; once step two is
		// skipped, the next start goes to the main screen instead.
		ann.updatesignup2status = "0";
		// The run through the main screen leaves the profile saved on the device, and finishing it
		// ends that visit before the restart.
		mainScreenOf(ann).finish();

		// Only ParsedData's in-memory singleton is cleared, so the splash must work from what was
		// saved to files and preferences.
		newProcess();
		// The splash chooses where to go; the activity it opens is checked by its class.
		Activity signUp2 = next(start(SplashActivity.class, new Intent()));
		assertEquals(SignUp2.class, signUp2.getClass());
		// filled from the saved profile
		assertEquals("Ann", ((EditText) signUp2.findViewById(R.id.firstname)).getText().toString());
		// Skipping step two, then finishing what it opened, ends this run before the second
		// restart.
		signUp2.findViewById(R.id.skip).performClick();
		next(signUp2).finish();

		// The second restart checks that the skip was remembered: the splash now opens the main
		// screen directly.
		newProcess();
		assertEquals(NorrinoMainActivity.class, next(start(SplashActivity.class, new Intent())).getClass());
	}

	@Test
	public void eachSlidingMenuItemOpensItsScreen() throws Exception {
		// Every menu position in order is tapped on one main screen, so each screen opens on top
		// of whatever the previous item left.
		NorrinoMainActivity main = mainScreenOf(registered("ann@example.com", "ann", "secret"));
		// The index in this array is the menu position; the two null entries, at positions 14 and
		// 15, are items that open a web page in another app rather than a fragment.
		Class<?>[] screens = { FeedFragment.class, UsersMapFragment.class, ProfileFragment.class,
				MessageListFragment.class, CalendarFragment.class, CodFragment.class, EventListFragment.class,
				FriendRequestFragment.class, AlbumsGridFragment.class, DroppedAnchorFragment.class,
				SavedGPRSLocationFragment.class, TrophyParentFragment.class, DistanceToolFragment.class,
				HotSpotParentFragment.class, null, null, InviteToNorrinoFragment.class, AppSharingFragment.class,
				Help.class };
		// Indexed as position - 14: position 14 expects the first page and position 15 the second.
		String[] pages = { "http://www.fishingsite.example/blog", "http://www.anglersite.example" };
		for (int position = 0; position < screens.length; position++) {
			menuItem(main, position);
			if (screens[position] != null) {
				// Each fragment item must replace the shown fragment with one of exactly this
				// class.
				assertEquals(screens[position], shown(main).getClass());
				// loaded: its replies handled (the app does not wait for a reply to a screen left behind)
				waitUntil(AppTestBase::settled);
			} else
				assertEquals(pages[position - 14], shadowOf(main).getNextStartedActivity().getDataString());
		}
	}

	@Test
	public void quickLaunchOpensItsSixActionsAndTheBackKeyWalksBack() throws Exception {
		// GPS is enabled before the main screen starts, so the app can ask for location fixes.
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		NorrinoMainActivity main = mainScreenOf(registered("ann@example.com", "ann", "secret"));
		// Kept as a reference: assertSame later proves the back key returns to this same feed
		// instance rather than a new one.
		Fragment feed = shown(main);
		// a status update: the profile opens on its status editor
		quickLaunch(main, 0);
		// Quick-launch action 0 is the status update.
		assertEquals(ProfileFragment.class, shown(main).getClass());
		// The status editor appears only after the profile loads, hence the wait.
		waitUntil(() -> main.findViewById(R.id.status_change).isShown());
		back(main);
		assertSame(feed, shown(main));

		// the anchor and the place need a known location
		quickLaunch(main, 1);
		// With no fix stored yet, actions 1 (anchor) and 3 (save place) open nothing and the feed
		// stays shown.
		quickLaunch(main, 3);
		assertSame(feed, shown(main));
		// A fix is simulated at these coordinates; the wait below holds until the app has stored
		// it in its preferences.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(60.17);
		here.setLongitude(24.94);
		shadowOf(locations).simulateLocation(here);
		waitUntil(() -> MovtonPreferences.getPreferenceInstance(main).getuserCurrentLocation() != null);
		// With a location stored, the same two actions now open their screens.
		quickLaunch(main, 1);
		assertEquals(DropAnchorFragment.class, shown(main).getClass());
		back(main);
		quickLaunch(main, 3);
		assertEquals(SaveLocationFragment.class, shown(main).getClass());
		back(main);
		assertSame(feed, shown(main));

		// a new message opens on the friends to send it to: the back key walks back through both
		quickLaunch(main, 2);
		// Action 2 opens the friend picker over the compose screen, so two back presses are needed
		// to reach the feed.
		assertEquals(MessageFriendListFragment.class, shown(main).getClass());
		back(main);
		assertEquals(ComposeMessageFragment.class, shown(main).getClass());
		back(main);
		assertSame(feed, shown(main));

		quickLaunch(main, 4);
		// Action 4 only hides the create-post button; no new screen is shown.
		assertEquals(View.GONE, main.findViewById(R.id.createPostTapBtn).getVisibility());

		// a photo post: the picture chosen goes to be cropped (the crop's result then shows the picture in the post with
		// ImageView.setImageURI, which Robolectric runs only with native graphics and java.io opened to it)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// External storage is reported as mounted before action 5 runs.
		quickLaunch(main, 5);
		// The photo action starts a chooser for a result; that result is fed back below by hand.
		IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		File photo = new File(main.getCacheDir(), "pike.jpg");
		// A real 40 by 30 pixel JPEG is written into the cache directory, so the file URI handed
		// back points at a readable image.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// receiveResult delivers RESULT_OK with the file URI to the activity's onActivityResult,
		// as the chooser would.
		shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// Handling that result starts CropActivity for a result, carrying the same URI as its
		// data.
		IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
		assertEquals(Uri.fromFile(photo), crop.intent.getData());
	}

	@Test
	public void theTopBarOpensTheMenuAndTheMapAndTheBackKeyLeadsHome() throws Exception {
		NorrinoMainActivity main = mainScreenOf(registered("ann@example.com", "ann", "secret"));
		View menu = main.findViewById(R.id.mListView);
		// The toggle opens the sliding menu and a second tap closes it; each change is awaited
		// because it animates.
		main.findViewById(R.id.toggle_left_menu).performClick();
		waitUntil(menu::isShown);
		main.findViewById(R.id.toggle_left_menu).performClick();
		waitUntil(() -> !menu.isShown());

		main.findViewById(R.id.locator).performClick();
		waitUntil(() -> shown(main) instanceof UsersMapFragment);
		// Back from the map returns to the feed, and back from the feed finishes the activity
		// rather than leaving an empty screen.
		back(main);
		assertEquals(FeedFragment.class, shown(main).getClass());
		back(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void theProfileAndCountersAreRefreshedEveryQuarterOfAnHour() throws Exception {
		// bob exists only to be the sender of the friend-request notification below.
		User ann = registered("ann@example.com", "ann", "secret"), bob = registered("bob@example.com", "bob", "secret");
		NorrinoMainActivity main = mainScreenOf(ann);
		// The saved profile file holding a "getaboutme" entry shows the first profile reply has
		// been stored.
		waitUntil(() -> UtilityFunctions.getDataFromFile(main).contains("\"getaboutme\""));
		TextView badge = (TextView) main.findViewById(R.id.notification_count);
		// The badge stays hidden while the notification count is zero.
		assertEquals(View.GONE, badge.getVisibility());
		// Menu row 3 is Messages, with its counter beside the label.
		assertEquals(Arrays.asList("Messages", "0"), menuRow(main, 3));

		synchronized (server) {
			ann.fname = "Annie";
			ann.messagecount = 1;
			ann.friendrequestcount = 2;
			// One notification is added, so the badge should read 1, while the friend-request
			// counter follows friendrequestcount and should read 2.
			Notifications.add(ann, bob, "friendrequest", Collections.singletonMap("itemid", bob.uid + ""));
		}
		// Advancing the main looper fifteen minutes runs the delayed refresh that fetches the
		// profile and counters again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
		waitUntil(() -> badge.isShown() && badge.getText().toString().equals("1"));
		assertEquals(Arrays.asList("Messages", "1"), menuRow(main, 3));
		assertEquals(Arrays.asList("Friend Request", "2"), menuRow(main, 7));
		// kept for the next start
		assertTrue(UtilityFunctions.getDataFromFile(main).contains("\"Annie\""));
	}

	@Test
	public void theFriendListIsKeptInTheLocalDatabase() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret"), bob = registered("bob@example.com", "bob", "secret"),
				carl = registered("carl@example.com", "carl", "secret"), dan = registered("dan@example.com", "dan", "secret");
		// now() is in seconds, so 86400 is one day: both friendships date from yesterday.
		long yesterday = now() - 86400;
		befriend(ann, bob, yesterday);
		befriend(ann, dan, yesterday);
		bob.fname = "Bob";
		NorrinoMainActivity main = mainScreenOf(ann);
		FriendsDatabase db = new FriendsDatabase(main);
		// A FriendsDatabase opened on the app's context reads the same local database; the wait
		// holds until the first sync has written bob and dan, in that order.
		waitUntil(() -> usernames(db).equals(Arrays.asList("bob", "dan")));

		// since then bob renamed himself, dan is no longer a friend and carl is a new one
		synchronized (server) {
			// bob.updated is set to now so his rename is dated after the first sync.
			bob.fname = "Robert";
			bob.updated = now();
			// dan is taken out of ann's friends, and his friendSince entry is moved to now with
			// the removal.
			ann.friends.remove(dan.uid);
			ann.friendSince.put(dan.uid, now());
			befriend(ann, carl, now());
		}
		// Another fifteen minutes on the main looper runs the friend-list refresh.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
		waitUntil(() -> usernames(db).equals(Arrays.asList("bob", "carl")));
		// The rename must reach the stored row, not just the list of who is a friend.
		assertEquals("Robert", db.getFriend(bob.uid + "").getFirstName());
	}

	@Test
	public void notificationsListAndOpenTheirItem() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret"), bob = registered("bob@example.com", "bob", "secret");
		// ann's text post is the item that bob's like points to.
		Feeds.Post post = Feeds.post(ann, "wallpost", "0", "", "",
				Collections.singletonList(new Json().put("walltype", "text").put("data", "Fishing at dawn")));
		Notifications.add(ann, bob, "like", Collections.singletonMap("itemid", post.cid + ""));
		// Two event invitations, three and five days ahead (86400 seconds a day), each with its
		// own notification.
		Calendar.Event derby = Calendar.add(bob, "Pike derby", "All day", now() + 3 * 86400, "0", ann);
		Notifications.add(ann, bob, "event", Collections.singletonMap("itemid", derby.id + ""));
		Calendar.Event night = Calendar.add(bob, "Perch night", "Bring a lamp", now() + 5 * 86400, "0", ann);
		Notifications.add(ann, bob, "event", Collections.singletonMap("itemid", night.id + ""));
		NorrinoMainActivity main = mainScreenOf(ann);
		// the events were seen in their list first
		menuItem(main, 6);
		// Menu item 6 is the event list; the wait holds until ParsedData has stored page "1" of
		// events.
		waitUntil(() -> ParsedData.getInstance().getEventListData("1") != null);

		TextView badge = (TextView) main.findViewById(R.id.notification_count);
		// Three notifications were added, so the badge reads 3.
		waitUntil(() -> badge.isShown() && badge.getText().toString().equals("3"));

		ListView list = openNotifications(main);
		// Rows are newest first: the Perch night invite, the Pike derby invite, then the like, the
		// reverse of the order they were added.
		assertEquals(Arrays.asList("bob invited you to an event\nJust now", "bob invited you to an event\nJust now",
				"bob liked your post\nJust now"), Arrays.asList(rowText(list, 0), rowText(list, 1), rowText(list, 2)));
		// Opening the panel clears the badge.
		assertEquals(View.GONE, badge.getVisibility());
		// each event notification opens its own event, whichever of the events seen it is
		tap(list, 0);
		// Row 0 is the last invite added, so it must open Perch night and not the other event.
		waitUntil(() -> shown(main) instanceof EventDetailFragment && texts(shown(main).getView()).contains("Perch night"));
		// Tapping a row also closes the notification panel.
		assertTrue(!main.findViewById(R.id.notification).isShown());
		// The panel closes on each tap, so it is reopened before every further tap.
		tap(openNotifications(main), 1);
		waitUntil(() -> shown(main) instanceof EventDetailFragment && texts(shown(main).getView()).contains("Pike derby"));
		tap(openNotifications(main), 2);
		waitUntil(() -> shown(main) instanceof FeedDetailFragment
				&& texts(shown(main).getView()).contains("Fishing at dawn"));

		// signed out elsewhere
		server.tokens.clear();
		// With every token cleared, the next request is refused, and the app shows the message
		// kept under error code "100007" in ERROR_CODES.
		main.findViewById(R.id.norrino_menu).performClick();
		waitUntil(() -> alertText() != null);
		assertEquals(NorrinoConstants.ERROR_CODES.get("100007"), alertText());
	}

	@Test
	public void pushRegistersTheDeviceAndAMessageUpdatesTheCountersAndShowsItsNotification() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		NorrinoMainActivity main = mainScreenOf(ann);
		// the registrations asked for on the way in (splash, main screen) come back from GCM one after the other
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			// Each pending registration intent carries its id; it is passed to GCMIntentService,
			// and the backend must record it before the next one is handled.
			String id = intent.getStringExtra("registration_id");
			// startCommand(0, 1) runs the service once, with no flags and start id 1.
			Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
			waitUntil(() -> ann.deviceTokens.contains(id));
		}
		// After the loop the registrar holds the id registered last, which is the one a push must
		// carry.
		String id = GCMRegistrar.getRegistrationId(main);
		waitUntil(() -> GCMRegistrar.isRegisteredOnServer(main));

		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// a message meant for an older registration of the device is dropped
		push("an old id", "bob sent you a message", "2");
		// Only this push carries the current id; the one above must be dropped.
		push(id, "bob sent you a message", "3");
		// Exactly one notification is posted, which proves the push for the old id was dropped.
		waitUntil(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		Notification posted = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("bob sent you a message", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		TextView badge = (TextView) main.findViewById(R.id.notification_count);
		// The badge shows the push's notificationcount, and the Messages row shows its
		// messagecount; both are "3" here.
		waitUntil(() -> badge.isShown() && badge.getText().toString().equals("3"));
		assertEquals(Arrays.asList("Messages", "3"), menuRow(main, 3));
		// Updating the counters posts no second notification.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void searchFindsUsersAndOpensTheProfileTapped() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret"), bob = registered("bob@example.com", "bob", "secret");
		bob.fname = "Bob";
		bob.lname = "Baker";
		NorrinoMainActivity main = mainScreenOf(ann);
		// Search results replace the sliding menu list's adapter; MyAdapter is the menu's own
		// adapter, so its presence means no results are shown.
		ListView list = (ListView) main.findViewById(R.id.mListView);
		EditText box = (EditText) main.findViewById(R.id.search_txt);

		// nothing typed: nothing to search
		main.findViewById(R.id.search).performClick();
		// waitUntil is called with a condition that is always true, only for what it does before
		// its first check.
		waitUntil(() -> true);
		assertTrue(list.getAdapter() instanceof MyAdapter);

		// No user matches "zed", so the list shows a single no-result row.
		box.setText("zed");
		main.findViewById(R.id.search).performClick();
		waitUntil(() -> !(list.getAdapter() instanceof MyAdapter));
		assertTrue(rowText(list, 0).startsWith("No result found!!"));
		// Cancel puts the menu's own adapter back.
		main.findViewById(R.id.cancel).performClick();
		assertTrue(list.getAdapter() instanceof MyAdapter);

		// "bak" is the start of bob's last name in another case, and bob is the one user expected
		// back.
		box.setText("bak");
		// Pressing Enter in the box starts a search the same way the button does.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitUntil(() -> !(list.getAdapter() instanceof MyAdapter));
		assertEquals(1, list.getAdapter().getCount());
		// A result row shows the full name, then the username after "@".
		assertEquals("Bob Baker\n@bob", rowText(list, 0));
		tap(list, 0);
		assertEquals(FriendNonFriendProfileFragment.class, shown(main).getClass());
		// The profile opened is for bob's uid, passed in the fragment's arguments.
		assertEquals(bob.uid + "", shown(main).getArguments().getString("uid"));
	}

	/** Taps the sliding menu's item at this position. */
	/** The texts of the sliding menu's row at this position, as the menu shows it (opened if it is not). */
	private static List<String> menuRow(NorrinoMainActivity main, int position) {
		// The menu is opened only if it is hidden, since another tap on the toggle would close it.
		ListView menu = (ListView) main.findViewById(R.id.mListView);
		if (!menu.isShown())
			main.findViewById(R.id.toggle_left_menu).performClick();
		// getChildAt counts only the rows laid out, so the position is offset by the first visible
		// one; for example position 7 with row 2 first visible is child 5. The wait holds until
		// that child exists.
		waitUntil(() -> menu.isShown() && menu.getChildCount() > position - menu.getFirstVisiblePosition());
		return texts(menu.getChildAt(position - menu.getFirstVisiblePosition()));
	}

	/** Taps the top bar's Norrino button: the notifications panel opens on their list. */
	private static ListView openNotifications(NorrinoMainActivity main) {
		// The wait holds until the panel has rows, so callers can tap a row at once.
		ListView list = (ListView) main.findViewById(R.id.notification_list);
		main.findViewById(R.id.norrino_menu).performClick();
		waitUntil(() -> list.isShown() && list.getAdapter().getCount() > 0);
		return list;
	}

	/** Taps a list's row. */
	private static void tap(ListView list, int position) {
		// The row's view comes from the adapter's getView, so it exists even if the ListView has
		// not laid it out; the click then carries the row's position and item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
		// waitUntil with a condition that is always true is called for what it does before its
		// first check, after the click.
		waitUntil(() -> true);
	}

	/** The texts of a list's row, one line each. */
	private static String rowText(ListView list, int position) {
		// Each text in the row becomes one line of the result.
		return String.join("\n", texts(list.getAdapter().getView(position, null, list)));
	}

	/** The app's process ends and a new one starts: what it held in memory is gone, what it saved stays. */
	private static void newProcess() throws Exception {
		// Reflection sets the static "instance" field to null, so the next getInstance call cannot
		// hand back the data held before.
		Field instance = ParsedData.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** GCM delivers a push message for this registration id to the app's GCMIntentService. */
	private static void push(String id, String message, String notificationcount) {
		// The intent uses the C2DM receive action; both counters get the same value, and
		// notidetails describes a message notification.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", id)
				.putExtra("message", message).putExtra("notificationcount", notificationcount)
				.putExtra("messagecount", notificationcount)
				.putExtra("notidetails", "{\"type\":\"message\",\"itemid\":\"7\",\"msgid\":\"7\",\"notiid\":\"1\",\"uid\":\"2\"}");
		// The service is created and started once for this one intent.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	private static List<String> usernames(FriendsDatabase db) {
		// Names come back in the order the database returns its friends.
		List<String> names = new ArrayList<String>();
		for (Friend friend : db.getAllFrnds())
			names.add(friend.getuserName());
		return names;
	}

	private static long now() {
		// Seconds since the epoch, the unit the tests use for backend timestamps such as
		// friendSince and updated.
		return System.currentTimeMillis() / 1000;
	}
}
