/*
 * Drives the app's friend, subscriber, profile and trophy screens through Robolectric against the
 * test server: each test prepares users, friendships, requests and album photos on the server,
 * opens a user's main screen and taps through the sliding menu, search and profile buttons.
 * Assertions compare the rendered rows, grid titles, alerts and menu counters with the server's
 * friend, follow and request sets. The main screen opened last is kept in a field, so the view,
 * menu and list helpers always act on whatever fragment it shows now. waitUntil and idle let
 * background requests finish before each check.
 */
package com.norrino.norrino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.norrino.backend.Albums;
import com.norrino.backend.Feeds;
import com.norrino.backend.Friends;
import com.norrino.backend.Json;
import com.norrino.backend.User;
import com.norrino.norrino.friends.FriendNonFriendProfileFragment;
import com.norrino.norrino.friends.FriendRequestFragment;
import com.norrino.norrino.friends.FrndSubscriberListFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.settings.ProfileFragment;
import com.norrino.norrino.trophy.TrophyParentFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The friends, subscribers, profiles and trophies jobs, from the app's start against the backend stand-in. */
public class FriendsTest extends AppTestBase {

	/**
	 * Set by each test through mainScreenOf before any helper runs; logging in as a second user
	 * replaces it.
	 */
	private NorrinoMainActivity main;

	@Test
	public void friendListShowsTheFriendsAndFiltersThemByTheTypedName() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret"), bob = registered("bob@example.com", "bob", "secret");
		registered("carl@example.com", "carl", "secret");
		bob.fname = "Bob";
		bob.status = "Out fishing";
		befriend(ann, bob);
		main = mainScreenOf(ann);

		// Each row's texts are first and last name then status, here "Bob" and "Out fishing".
		ListView list = openProfileList(R.id.friends);
		waitUntil(() -> rows(list).equals(Arrays.asList(Arrays.asList("Bob", "Out fishing"))));
		((EditText) view(R.id.search)).setText("c");
		// The typed filter is matched against the friends' names: "c" matches none of ann's
		// friends, "bo" matches bob.
		waitUntil(() -> rows(list).isEmpty());
		((EditText) view(R.id.search)).setText("bo");
		waitUntil(() -> rows(list).size() == 1);
	}

	@Test
	public void subscribingListsTheUserAmongThoseFollowedAndUnsubscribingEndsIt() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret"), bob = registered("bob@example.com", "bob", "secret");
		// A cover picture URL is set, so the profile shows with one even if nothing is served
		// there.
		bob.coverpic = "https://pics.example/bob/cover.jpg";
		main = mainScreenOf(ann);
		openProfileFromSearch("bob");

		view(R.id.subscribe).performClick();
		// Subscribing answers with a thank-you alert; the server then holds bob among those ann
		// follows.
		waitUntil(() -> "Thanks for following @bob, hope you find the feeds exciting!".equals(alertText()));
		assertEquals(Collections.singleton(bob.uid), Friends.follows(ann));
		dismissAlert();

		// The subscribers row lists bob here, the user ann now follows.
		ListView list = openProfileList(R.id.subscribers);
		waitUntil(() -> rows(list).equals(Arrays.asList(Arrays.asList("bob"))));
		// Position 0 is bob's row; this list has no header rows.
		tapRow(list, 0);
		waitUntil(() -> shown(main) instanceof FriendNonFriendProfileFragment && loaded());
		view(R.id.subscribe).performClick();
		assertEquals("Are you sure you want to unsubscribe @bob", alertText());
		confirmAlert();
		waitUntil(() -> Friends.follows(ann).isEmpty());
		// Unsubscribing empties ann's follows and takes her subscriber count back to 0.
		assertEquals(0, ann.subscribercount);
	}

	@Test
	public void aFriendRequestSentByOneUserIsListedForTheOtherWhoAcceptsIt() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret"), bob = registered("bob@example.com", "bob", "secret");
		main = mainScreenOf(ann);
		openProfileFromSearch("bob");
		// From a non-friend's profile the add friend button asks for confirmation first.
		view(R.id.add_friend).performClick();
		assertEquals("Are you sure you want to send friend request to @bob", alertText());
		confirmAlert();
		waitUntil(() -> ("Your friend request has been sent, for now you are subscribed to @bob public feeds")
				.equals(alertText()));
		dismissAlert();
		// Logging out ends ann's session so the next main screen belongs to bob.
		logOut();

		main = mainScreenOf(bob);
		ListView list = openFriendRequests();
		assertEquals(Arrays.asList(Arrays.asList("ann")), rows(list));
		assertEquals(Arrays.asList("Friend Request", "1"), menuRow(7));
		// Position 1 is ann's request, the first after the list's header row, which is why
		// rows(list) above shows only ann.
		tapRow(list, 1);
		view(R.id.accept).performClick();
		waitUntil(() -> rows(list).isEmpty());
		// Accepting sets each of them in the other's friend set and lowers the menu's request
		// count to 0.
		assertEquals(Collections.singleton(ann.uid), bob.friends);
		assertEquals(Collections.singleton(bob.uid), ann.friends);
		assertEquals(Arrays.asList("Friend Request", "0"), menuRow(7));
	}

	@Test
	public void rejectingARequestRemovesItAndLowersTheCountOnce() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret"), bob = registered("bob@example.com", "bob", "secret");
		User carl = registered("carl@example.com", "carl", "secret");
		// The requests and the count are put straight into the server's data, as if both had
		// arrived before bob's start.
		Friends.requests(bob).addAll(Arrays.asList(ann.uid, carl.uid));
		bob.friendrequestcount = 2;
		main = mainScreenOf(bob);
		ListView list = openFriendRequests();
		assertEquals(Arrays.asList(Arrays.asList("ann"), Arrays.asList("carl")), rows(list));

		// with nothing selected, the buttons do nothing
		view(R.id.reject).performClick();
		// With nothing chosen the reject and accept taps change nothing: both requests remain
		// after the idle.
		view(R.id.accept).performClick();
		idle();
		assertEquals(2, Friends.requests(bob).size());

		// Row 1 is ann's, the first after the header, so after the reject only carl's remains.
		tapRow(list, 1);
		view(R.id.reject).performClick();
		waitUntil(() -> rows(list).size() == 1);
		assertEquals(Arrays.asList(Arrays.asList("carl")), rows(list));
		assertEquals(Collections.singleton(carl.uid), Friends.requests(bob));
		assertTrue(bob.friends.isEmpty());
		// The count drops from 2 to 1, once, and no friendship is made.
		assertEquals(Arrays.asList("Friend Request", "1"), menuRow(7));
	}

	@Test
	public void aReceivedRequestIsAcceptedFromTheProfileThenTheFriendIsUnfriended() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret"), bob = registered("bob@example.com", "bob", "secret");
		Friends.requests(bob).add(ann.uid);
		bob.friendrequestcount = 1;
		main = mainScreenOf(bob);
		openProfileFromSearch("ann");

		// With a request from ann pending, add friend on her profile accepts it without a confirm,
		// and the trophies button becomes clickable.
		view(R.id.add_friend).performClick();
		// a friend's trophies are open to him
		waitUntil(() -> view(R.id.trophies).hasOnClickListeners());
		assertTrue(bob.friends.contains(ann.uid) && ann.friends.contains(bob.uid));

		// Tapped again, now as friends, the same button asks to unfriend; after the confirm both
		// friend sets lose each other.
		view(R.id.add_friend).performClick();
		assertEquals("Are you sure you want to unfriend @ann", alertText());
		confirmAlert();
		waitUntil(() -> !view(R.id.trophies).hasOnClickListeners());
		assertFalse(bob.friends.contains(ann.uid) || ann.friends.contains(bob.uid));
	}

	@Test
	public void aProfileShowsTheUsersAboutMeAndLatestPost() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret"), bob = registered("bob@example.com", "bob", "secret");
		bob.fname = "Bob";
		bob.lname = "Banks";
		bob.status = "Out fishing";
		bob.about_me = "Fly fisher";
		bob.fav_fish = "Pike";
		bob.fav_brands = "Abu";
		// Radar "1" keeps bob's whereabouts back: the location button only answers with an alert.
		bob.radar = "1";
		Feeds.post(bob, "wallpost", "0", "", "",
				Collections.singletonList(new Json().put("walltype", "text").put("data", "A fine morning")));
		main = mainScreenOf(ann);
		openProfileFromSearch("bob");

		List<String> texts = texts(shown(main).getView());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Bob Banks", "@bob", "Out fishing", "About Bob Banks",
				"Fly fisher", "Abu", "Pike", "A fine morning")));
		// a non-friend's trophies are not open to him
		assertFalse(view(R.id.trophies).hasOnClickListeners());
		// the radar hides where bob is
		view(R.id.location).performClick();
		// This alert comes right after the tap, so no wait is needed.
		assertEquals("Location not available.", alertText());
	}

	@Test
	public void aFriendsProfileListsTheFriendsTrophies() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret"), bob = registered("bob@example.com", "bob", "secret");
		befriend(ann, bob);
		// Only the photo with the last argument true is a trophy; the Colours one must not show in
		// the grid.
		Albums.addPhoto(bob, "Trophies", "http://127.0.0.1/files/pike.jpg", "Big pike", "0", "60.1", "24.9", true);
		Albums.addPhoto(bob, "Colours", "http://127.0.0.1/files/lake.jpg", "Lake", "0", "", "", false);
		main = mainScreenOf(ann);
		ListView list = openProfileList(R.id.friends);
		waitUntil(() -> rows(list).size() == 1);
		tapRow(list, 0);
		waitUntil(() -> shown(main) instanceof FriendNonFriendProfileFragment && loaded());

		view(R.id.trophies).performClick();
		AdapterView<?> grid = (AdapterView<?>) view(R.id.trophies_grid);
		waitUntil(() -> grid.getAdapter() != null);
		// The grid lists bob's one trophy by its title.
		assertEquals(Arrays.asList("Big pike"), titles(grid));
	}

	@Test
	public void theTrophiesScreenListsMapsAndFiltersTheTrophiesByDate() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		// Three trophies, 0, 10 and 40 days old, plus a non-trophy photo that every filter leaves
		// out.
		trophy(ann, "Today's perch", 0);
		trophy(ann, "Pike", 10);
		trophy(ann, "Old trout", 40);
		Albums.addPhoto(ann, "Colours", "http://127.0.0.1/files/lake.jpg", "Lake", "0", "", "", false);
		main = mainScreenOf(ann);
		menuItem(11);
		waitUntil(() -> shown(main) instanceof TrophyParentFragment);
		AdapterView<?> grid = (AdapterView<?>) view(R.id.trophies_grid);
		waitUntil(() -> grid.getAdapter() != null);
		// The grid starts unfiltered, newest first.
		assertEquals(Arrays.asList("Today's perch", "Pike", "Old trout"), titles(grid));

		filter(R.id.saveLocMapTodayBtn);
		assertEquals(Arrays.asList("Today's perch"), titles(grid));

		// The by-date filter shows the date picker; each start or end button chooses which date
		// the picker sets.
		filter(R.id.saveLocMapByDateBtn);
		DatePicker picker = (DatePicker) view(R.id.saveLocDatePicker);
		view(R.id.saveLocStartDayBtn).performClick();
		// Start 15 days ago and end 5 days ago: of 0, 10 and 40 days only the 10-day Pike lies
		// inside.
		pick(picker, 15);
		view(R.id.saveLocEndDayBtn).performClick();
		pick(picker, 5);
		filter(R.id.saveLocSearchBtn);
		assertEquals(Arrays.asList("Pike"), titles(grid));

		filter(R.id.saveLocMapAllBtn);
		// All clears the date filter before the map view, so all three trophies get a marker.
		filter(R.id.saveLocMapMapBtn);
		// The map's markers are read from a private field by reflection.
		SupportMapFragment map = (SupportMapFragment) shown(main).getChildFragmentManager().findFragmentByTag("map");
		// the markers the Google Maps stand-in holds (it has no getter for them)
		assertEquals(3, ((List<?>) field(map.getMap(), "markers")).size());
	}

	/** A trophy of the user, caught the given number of days ago. */
	private static void trophy(User user, String name, int daysAgo) {
		// The file name and latitude are built from daysAgo, so each trophy in a test gets its
		// own, e.g. 10 gives "10.jpg" and latitude "60.10".
		Map<String, String> photo = Albums.addPhoto(user, "Trophies", "http://127.0.0.1/files/" + daysAgo + ".jpg", name,
				"0", "60." + daysAgo, "24.9", true);
		// The timestamp is in seconds; ten days ago is 10 * 86400 = 864000 seconds before now.
		photo.put("timestamp", (System.currentTimeMillis() / 1000 - daysAgo * 86400L) + "");
	}

	/** Turns the date picker to the given number of days ago, as the user does. */
	private static void pick(DatePicker picker, int daysAgo) {
		Calendar c = Calendar.getInstance();
		// Day-of-month arithmetic in Calendar rolls across month and year ends, so any daysAgo
		// gives a valid date.
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	/** Taps a button of the trophy screen's bar once its slide animations are over. */
	private void filter(int button) {
		// The top bar and picker slide in and out; taps are made only once both animations are
		// gone.
		waitUntil(() -> view(R.id.saveLocTopBar2).getAnimation() == null
				&& view(R.id.saveLocDatePicker).getAnimation() == null);
		view(button).performClick();
		// Lets the grid reload before the caller reads its titles.
		idle();
	}

	private static void idle() {
		// An always-true condition still makes waitUntil let queued work on the main thread run
		// once.
		waitUntil(() -> true);
	}

	/** The menu's Profile, then its friends or subscribers row: the list it opens. */
	private ListView openProfileList(int row) {
		// Menu row 2 opens the user's own profile.
		menuItem(2);
		waitUntil(() -> shown(main) instanceof ProfileFragment);
		view(row).performClick();
		waitUntil(() -> shown(main) instanceof FrndSubscriberListFragment);
		// The list is returned before its data arrives; callers wait on its rows.
		return (ListView) view(R.id.list);
	}

	/** The menu's Friend Request item: the list of requests once it has loaded. */
	private ListView openFriendRequests() {
		// Menu row 7 is Friend Request, the row whose counter menuRow reads.
		menuItem(7);
		waitUntil(() -> shown(main) instanceof FriendRequestFragment);
		ListView list = (ListView) view(R.id.frnds_request_list);
		// The adapter is set only when the requests have come from the server.
		waitUntil(() -> list.getAdapter() != null);
		return list;
	}

	/**
	 * Searches the user by name in the menu and opens the first result: the profile, once loaded, hints put away;
	 * then clears the search, so that the menu shows its items again.
	 */
	private void openProfileFromSearch(String name) {
		((EditText) main.findViewById(R.id.search_txt)).setText(name);
		// The search and cancel buttons belong to the menu's parent view, not to the list.
		ListView menu = (ListView) main.findViewById(R.id.mListView);
		((View) menu.getParent()).findViewById(R.id.search).performClick();
		// The results replace the menu's MyAdapter, so the other adapter type signals that the
		// search has answered.
		waitUntil(() -> !(menu.getAdapter() instanceof com.norrino.norrino.adapters.MyAdapter));
		// The first result, position 0, is the profile of the searched name.
		tapRow(menu, 0);
		waitUntil(() -> shown(main) instanceof FriendNonFriendProfileFragment && loaded());
		((View) menu.getParent()).findViewById(R.id.cancel).performClick();
	}

	/** Whether the profile shown has loaded; the first visit's hints are then tapped away. */
	private boolean loaded() {
		// An empty e-mail text means the profile request has not answered yet.
		if (((TextView) view(R.id.userEmailProfileTxt)).getText().length() == 0)
			return false;
		// Tapping the hint away here keeps later taps from landing on it.
		if (view(R.id.profilestatus).getVisibility() == View.VISIBLE)
			view(R.id.profilestatus).performClick();
		return true;
	}

	private void logOut() throws Exception {
		// Menu row 19 logs out after a confirm and returns to the public feed.
		menuItem(19);
		confirmAlert();
		assertEquals(PublicFeed.class, next(main).getClass());
	}

	/** Taps an item of the sliding menu. */
	private void menuItem(int position) {
		menuItem(main, position);
	}

	/**
	 * Looks ids up in the fragment shown now, not in the whole activity.
	 */
	private View view(int id) {
		return shown(main).getView().findViewById(id);
	}

	private List<String> menuRow(int position) {
		ListView menu = (ListView) main.findViewById(R.id.mListView);
		// The row view is built fresh from the adapter, so its text and counter reflect the
		// adapter's data even off screen.
		return texts(menu.getAdapter().getView(position, null, menu));
	}

	/** Taps a row of a list, as shown. */
	private static void tapRow(ListView list, int position) {
		// Visible rows are reused by their offset from the first visible position; a row off
		// screen gets a view made by the adapter.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null)
			row = list.getAdapter().getView(position, null, list);
		// The adapter's item id for the position is passed so the click listener receives the same
		// id as with a real tap.
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	/** The texts of each row of a list (its header rows left out). */
	private static List<List<String>> rows(ListView list) {
		List<List<String>> rows = new ArrayList<List<String>>();
		if (list.getAdapter() == null)
			return rows;
		// Starting at the header count skips the header rows; each row's texts come from a newly
		// built view.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	/** The title of each cell of a grid. */
	private static List<String> titles(AdapterView<?> grid) {
		List<String> titles = new ArrayList<String>();
		// The first text of each cell is its title.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			titles.add(texts(grid.getAdapter().getView(i, null, grid)).get(0));
		return titles;
	}

	private static void confirmAlert() {
		// The latest dialog's OK is tapped, then queued work runs before the caller goes on.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		idle();
	}

	private static Object field(Object o, String name) throws Exception {
		// setAccessible lets a private field be read.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
