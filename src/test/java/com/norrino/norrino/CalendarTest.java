/*
 * Drives the calendar and event screens of the main activity under Robolectric: each test
 * registers its own users, seeds photos and events through the backend classes, opens a screen by
 * menu index and waits on conditions until the shown fragment or the list text matches. Taps on
 * views, dialogs and list rows then change the data, and the asserts check both what the screens
 * show and the Event objects the backend holds afterwards. Private helpers turn a day-of-month
 * number into a calendar grid cell, find list rows by their text and synthesise touch gestures.
 * Times are whole seconds, as now() and DAY use.
 */
package com.norrino.norrino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norrino.backend.Albums;
import com.norrino.backend.Calendar;
import com.norrino.backend.User;
import com.norrino.norrino.album.PhotoViewerFragment;
import com.norrino.norrino.calendar.CalendarFragment;
import com.norrino.norrino.calendar.CalendarListEventFragment;
import com.norrino.norrino.calendar.CreateEditEventFragment;
import com.norrino.norrino.calendar.EventDetailFragment;
import com.norrino.norrino.calendar.EventFriendListFragment;
import com.norrino.norrino.calendar.EventListFragment;
import com.norrino.norrino.calendar.EventMapFragment;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.database.FriendsDatabase;
import com.norrino.norrino.project.NorrinoMainActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The calendar and event jobs, from the app's start against the backend stand-in. */
public class CalendarTest extends AppTestBase {

	/** A device with an SD card (where the event screen keeps its sound file). */
	@Before
	public void mountStorage() {
		// This runs before every test, so each screen finds mounted storage from its first start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void theMonthMarksDaysAndADayOpensItsPhotosTrophiesAndEvents() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		Albums.addPhoto(ann, "Colours", "", "Pike at dawn", "0", "", "", false);
		// The last argument picks the heading the photo counts under: the day list later shows one
		// Photos and one Trophies, and Photos opens the photo added with false.
		Albums.addPhoto(ann, "Colours", "", "Record carp", "0", "", "", true);
		// One second ago is still today but already past, which is why the event list at the end
		// needs the past filter to show it.
		Calendar.add(ann, "Night fishing", "Bring lamps", now() - 1, "1");
		// marked is a day of this month other than today: 1, or 2 when today is the 1st. If today
		// is the 15th, marked is 1.
		int today = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH), marked = today == 1 ? 2 : 1;
		java.util.Calendar contest = java.util.Calendar.getInstance();
		contest.set(java.util.Calendar.DAY_OF_MONTH, marked);
		// The calendar's milliseconds are divided by 1000 to give seconds, the unit now() uses.
		Calendar.add(ann, "Perch contest", "The canal", contest.getTimeInMillis() / 1000, "1");
		NorrinoMainActivity main = mainScreenOf(ann);

		openMenuItem(main, 4);
		// Waiting for the parsed calendar data as well as the fragment means the grid arrows
		// already reflect the seeded events.
		waitUntil(() -> shown(main) instanceof CalendarFragment && ParsedData.getInstance().getCalendarData() != null);
		waitUntil(() -> day(main, marked).findViewById(R.id.grid_arrow).isShown());
		// Day 3, or 4 when today is the 3rd, is never today and never marked (1 or 2), so no event
		// falls on it and its arrow stays hidden.
		assertFalse(day(main, today == 3 ? 4 : 3).findViewById(R.id.grid_arrow).isShown());
		tapDay(main, today);
		ListView day = (ListView) main.findViewById(R.id.list);
		// The day list's headings and counts come as separate texts, so six texts cover three
		// headings.
		waitUntil(() -> texts(day).size() >= 6);
		// Events counts one because only Night fishing falls on today; the Perch contest is on the
		// marked day.
		assertEquals("[Events, (1), Photos, (1), Trophies, (1)]", texts(day).subList(0, 6).toString());

		tapRow(day, "Photos");
		waitUntil(() -> shown(main) instanceof PhotoViewerFragment);
		assertEquals("Pike at dawn", ((TextView) main.findViewById(R.id.photo_title)).getText().toString());
		back(main);
		waitUntil(() -> shown(main) instanceof CalendarFragment);
		tapDay(main, today);
		// The list is looked up again rather than reusing day, because the calendar was left and
		// shown again.
		ListView again = (ListView) main.findViewById(R.id.list);
		waitUntil(() -> texts(again).contains("Events"));
		tapRow(again, "Events");
		waitUntil(() -> shown(main) instanceof CalendarListEventFragment);
		main.findViewById(R.id.past).performClick();
		View events = main.findViewById(R.id.event_list);
		waitUntil(() -> texts(events).contains("Night fishing"));
	}

	@Test
	public void theEventListShowsUpcomingPastAndInvitedEvents() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret"), bob = registered("bob@example.com", "bob", "secret");
		Calendar.add(ann, "Spring pike trip", "Lake Vanern", now() + 2 * DAY, "1");
		Calendar.add(ann, "Ice fishing", "On the bay", now() - 2 * DAY, "1");
		// The last argument invites ann, so this event of bob's is the one her invited filter
		// shows.
		Calendar.add(bob, "Carp weekend", "At the mill pond", now() + 3 * DAY, "1", ann);
		// The outings lie 4 to 18 days ahead, after both trips, so they fill the first page of
		// upcoming events.
		for (int i = 1; i <= 15; i++)
			Calendar.add(ann, "Outing " + i, "Somewhere", now() + (3 + i) * DAY, "1");
		NorrinoMainActivity main = mainScreenOf(ann);

		ListView rows = openEventList(main);
		View list = main.findViewById(R.id.event_list);
		// the loading row and a page of the 15 soonest, the latest on top; a pull there brings the later ones
		waitUntil(() -> rows.getCount() == 16 && texts(list).contains("Outing 13"));
		pullDown(list);
		// After the pull the row count grows from 16 to 18 and Outing 15, beyond the first page,
		// appears.
		waitUntil(() -> rows.getCount() == 18 && texts(list).contains("Outing 15"));
		// Scrolling to the last row reaches the soonest event, because the latest are on top.
		rows.setSelection(rows.getCount() - 1);
		waitUntil(() -> texts(list).contains("Spring pike trip"));

		main.findViewById(R.id.past).performClick();
		waitUntil(() -> texts(list).contains("Ice fishing"));
		// Two rows stand for the one past event, Ice fishing; the invited filter below gives the
		// same count for Carp weekend.
		assertEquals(2, rows.getCount());

		main.findViewById(R.id.invited).performClick();
		waitUntil(() -> texts(list).contains("Carp weekend"));
		assertEquals(2, rows.getCount());
	}

	@Test
	public void anEventIsCreatedOnADayWithItsPlaceDateTimePrivacyAndInvitees() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret"), bob = registered("bob@example.com", "bob", "secret");
		befriend(ann, bob);
		NorrinoMainActivity main = mainScreenOf(ann);
		// The friends database must hold bob before the invite list is opened, or the list would
		// have no row for him.
		waitUntil(() -> new FriendsDatabase(main).getFriendsNo() == 1);
		// Registering a maps package with the shadow package manager lets the map screen see the
		// maps app as installed.
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		maps.applicationInfo = new ApplicationInfo();
		maps.applicationInfo.packageName = maps.packageName;
		shadowOf(main.getPackageManager()).installPackage(maps);

		openMenuItem(main, 4);
		waitUntil(() -> shown(main) instanceof CalendarFragment);
		tapDay(main, java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH));
		waitUntil(() -> main.findViewById(R.id.create_event) != null && main.findViewById(R.id.create_event).isShown());
		main.findViewById(R.id.create_event).performClick();
		waitUntil(() -> shown(main) instanceof CreateEditEventFragment);

		// Saving with empty fields reports the title first, then, once a title is set, the
		// description.
		main.findViewById(R.id.save).performClick();
		waitUntil(() -> "Title cannot be empty.".equals(alertText()));
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_cancel).performClick();
		((EditText) main.findViewById(R.id.title)).setText("Evening perch");
		main.findViewById(R.id.save).performClick();
		waitUntil(() -> "Description cannot be empty.".equals(alertText()));
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_cancel).performClick();
		((EditText) main.findViewById(R.id.description)).setText("Meet at the pier");

		java.util.Calendar when = java.util.Calendar.getInstance();
		when.add(java.util.Calendar.DAY_OF_MONTH, 1);
		// Tomorrow at 10:30:00; the milliseconds from getInstance stay set, but the check on the
		// stored date divides by 1000, so only whole seconds count.
		when.set(when.get(java.util.Calendar.YEAR), when.get(java.util.Calendar.MONTH),
				when.get(java.util.Calendar.DAY_OF_MONTH), 10, 30, 0);
		java.util.Calendar yesterday = java.util.Calendar.getInstance();
		yesterday.add(java.util.Calendar.DAY_OF_MONTH, -1);
		String today = ((TextView) main.findViewById(R.id.date)).getText().toString();
		// Picking yesterday is refused: the date field keeps the text it had before.
		pickDate(main, yesterday);
		assertEquals(today, ((TextView) main.findViewById(R.id.date)).getText().toString());
		pickDate(main, when);
		main.findViewById(R.id.time_picker).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
		TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		timePicker.updateTime(10, 30);
		timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The date and time dialogs are fragments with tags; the tag disappearing shows the dialog
		// was dismissed.
		waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("timePicker") == null);
		// The date is shown as month-day-year and the time as hours:minutes, so the two fields
		// joined by a space must read as the formatted tomorrow followed by 10:30.
		assertEquals(new SimpleDateFormat("MM-dd-yyyy").format(when.getTime()) + " 10:30",
				((TextView) main.findViewById(R.id.date)).getText() + " " + ((TextView) main.findViewById(R.id.time)).getText());

		main.findViewById(R.id.map).performClick();
		waitUntil(() -> shown(main) instanceof EventMapFragment);
		View map = main.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		// The map view has no size until it is laid out, and the tap point below depends on its
		// width and height.
		waitUntil(() -> map.getWidth() > 0);
		// The tap lands 40 pixels right of and 20 above the centre of the map.
		tap(map, map.getWidth() / 2 + 40, map.getHeight() / 2 - 20);
		waitUntil(() -> main.findViewById(R.id.get_location_alert).isShown());
		main.findViewById(R.id.confirm).performClick();
		waitUntil(() -> shown(main) instanceof CreateEditEventFragment);

		// Choosing the friends privacy option is what makes the saved event carry privacy "2".
		main.findViewById(R.id.privacy).performClick();
		main.findViewById(R.id.frnd).performClick();
		main.findViewById(R.id.invite_frnds).performClick();
		waitUntil(() -> shown(main) instanceof EventFriendListFragment);
		ListView friends = (ListView) main.findViewById(R.id.list);
		// One row, for bob, the only friend.
		waitUntil(() -> friends.getChildCount() == 1);
		tapRow(friends, "bob");
		main.findViewById(R.id.re_invite).performClick();
		waitUntil(() -> shown(main) instanceof CreateEditEventFragment);
		assertEquals("1 Friends", ((TextView) main.findViewById(R.id.invited_frnd_no)).getText().toString());

		main.findViewById(R.id.save).performClick();
		waitUntil(() -> shown(main) instanceof EventDetailFragment);
		assertTrue(texts(main.findViewById(R.id.detail)).containsAll(Arrays.asList("Evening perch", "Meet at the pier")));
		// get(0) is the event just saved, since ann owned none before.
		Calendar.Event made = Calendar.events(ann).get(0);
		assertEquals(when.getTimeInMillis() / 1000, made.date);
		assertEquals("2", made.privacy);
		assertFalse(made.lat.isEmpty() || made.lon.isEmpty());
		// The invited set holds user ids, here only bob's.
		assertEquals(Collections.singleton(bob.uid), made.invited);
	}

	@Test
	public void theOwnerEditsAnEventAndSeesTheChangeThenDeletesIt() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		// Calendar.add returns the backend's event object, so the asserts below read the changes
		// straight from it.
		Calendar.Event trip = Calendar.add(ann, "Spring pike trip", "Lake Vanern", now() + 2 * DAY, "1");
		NorrinoMainActivity main = mainScreenOf(ann);
		ListView list = openEventList(main);
		waitUntil(() -> texts(list).contains("Spring pike trip"));
		tapRow(list, "Spring pike trip");
		waitUntil(() -> shown(main) instanceof EventDetailFragment);

		main.findViewById(R.id.edit).performClick();
		waitUntil(() -> shown(main) instanceof CreateEditEventFragment);
		((EditText) main.findViewById(R.id.title)).setText("Autumn pike trip");
		main.findViewById(R.id.save).performClick();
		waitUntil(() -> shown(main) instanceof EventDetailFragment);
		assertTrue(texts(main.findViewById(R.id.detail)).contains("Autumn pike trip"));
		// The edit changed the same object that was seeded, not a copy of it.
		assertEquals("Autumn pike trip", trip.name);

		main.findViewById(R.id.delete).performClick();
		waitUntil(() -> "Are you sure you want to delete this event.".equals(alertText()));
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		waitUntil(() -> shown(main) instanceof EventListFragment);
		assertTrue(Calendar.events(ann).isEmpty());
	}

	@Test
	public void anInviteeAcceptsIgnoresAndLeavesEvents() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret"), bob = registered("bob@example.com", "bob", "secret");
		// Each of the four events invites bob, at 2 to 5 days ahead, so the invited list shows
		// them soonest first.
		Calendar.Event derby = Calendar.add(ann, "Pike derby", "Big lake", now() + 2 * DAY, "1", bob);
		Calendar.Event zander = Calendar.add(ann, "Zander night", "The river", now() + 3 * DAY, "1", bob);
		Calendar.Event trout = Calendar.add(ann, "Trout stream", "Up north", now() + 4 * DAY, "1", bob);
		// Marking bob as already accepted makes the trout event's detail screen hide its accept
		// button.
		trout.accepted.add(bob.uid);
		Calendar.Event eel = Calendar.add(ann, "Eel evening", "The harbour", now() + 5 * DAY, "1", bob);
		NorrinoMainActivity main = mainScreenOf(bob);
		// The returned list is not kept, because the list view is made anew each time the screen
		// returns; eventList(main) fetches the current one.
		openEventList(main);
		main.findViewById(R.id.invited).performClick();
		// Eel evening is the furthest of the four, so its row shows the invited list has loaded.
		waitUntil(() -> texts(eventList(main)).contains("Eel evening"));

		tapRow(eventList(main), "Pike derby");
		waitUntil(() -> shown(main) instanceof EventDetailFragment);
		main.findViewById(R.id.accept).performClick();
		waitUntil(() -> shown(main) instanceof EventListFragment && texts(eventList(main)).contains("Zander night"));
		assertTrue(derby.accepted.contains(bob.uid));

		tapRow(eventList(main), "Zander night");
		waitUntil(() -> shown(main) instanceof EventDetailFragment);
		main.findViewById(R.id.ignore).performClick();
		waitUntil(() -> shown(main) instanceof EventListFragment && texts(eventList(main)).contains("Trout stream"));
		// Ignoring both drops the row and removes bob from the invited set.
		assertFalse(texts(eventList(main)).contains("Zander night") || zander.invited.contains(bob.uid));

		tapRow(eventList(main), "Trout stream");
		waitUntil(() -> shown(main) instanceof EventDetailFragment);
		assertFalse(main.findViewById(R.id.accept).isShown());
		// For an invitee, deleting leaves the event: bob is taken off its invited set while the
		// event stays with ann.
		main.findViewById(R.id.delete).performClick();
		waitUntil(() -> alertText() != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		waitUntil(() -> shown(main) instanceof EventListFragment && texts(eventList(main)).contains("Eel evening"));
		assertFalse(texts(eventList(main)).contains("Trout stream") || trout.invited.contains(bob.uid));

		// the owner deletes an event while it is shown: accepting it tells so
		tapRow(eventList(main), "Eel evening");
		waitUntil(() -> shown(main) instanceof EventDetailFragment);
		// The event is removed from ann's events on the backend while bob's detail screen still
		// shows it.
		Calendar.events(ann).remove(eel);
		main.findViewById(R.id.accept).performClick();
		// Accepting a removed event brings up the message that ERROR_CODES maps to this code.
		waitUntil(() -> NorrinoConstants.ERROR_CODES.get("100040").equals(alertText()));
	}

	@Test
	public void theOwnerInvitesMoreFriendsRemindsThemAndSeesWhoComes() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret"), bob = registered("bob@example.com", "bob", "secret"),
				carl = registered("carl@example.com", "carl", "secret");
		befriend(ann, bob);
		befriend(ann, carl);
		// Privacy "2" is the value the create test saw for friends-only events; bob is invited and
		// accepted from the start.
		Calendar.Event derby = Calendar.add(ann, "Pike derby", "Big lake", now() + 2 * DAY, "2", bob);
		derby.accepted.add(bob.uid);
		NorrinoMainActivity main = mainScreenOf(ann);
		waitUntil(() -> new FriendsDatabase(main).getFriendsNo() == 2);
		ListView events = openEventList(main);
		waitUntil(() -> texts(events).contains("Pike derby"));
		tapRow(events, "Pike derby");
		waitUntil(() -> shown(main) instanceof EventDetailFragment);

		main.findViewById(R.id.invite_frnd).performClick();
		waitUntil(() -> shown(main) instanceof EventFriendListFragment);
		ListView friends = (ListView) main.findViewById(R.id.list);
		waitUntil(() -> friends.getChildCount() == 2);
		tapRow(friends, "carl");
		main.findViewById(R.id.re_invite).performClick();
		waitUntil(() -> shown(main) instanceof EventDetailFragment);
		// Inviting carl adds him to the set bob already had, and sends him one notification.
		assertEquals(new HashSet<Integer>(Arrays.asList(bob.uid, carl.uid)), derby.invited);
		assertEquals(1, carl.notifications.size());

		main.findViewById(R.id.pending).performClick();
		waitUntil(() -> shown(main) instanceof EventFriendListFragment);
		ListView invitees = (ListView) main.findViewById(R.id.list);
		waitUntil(() -> invitees.getChildCount() == 2);
		// Each invitee row shows the name and then the status: bob accepted, carl not yet.
		assertEquals("[bob, Accepted, carl, Pending]", texts(invitees).toString());
		tapRow(invitees, "carl");
		main.findViewById(R.id.re_invite).performClick();
		waitUntil(() -> shown(main) instanceof EventDetailFragment);
		// Inviting a still pending invitee again sends him a second notification.
		assertEquals(2, carl.notifications.size());

		// carl, signed in, finds it among the events he is invited to
		openMenuItem(main, 19);
		// Menu item 19 asks for confirmation; after OK the next activity started is the one with
		// the login button.
		waitUntil(() -> alertText() != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		Activity publicFeed = next(main);
		publicFeed.findViewById(R.id.login).performClick();
		Activity login = next(publicFeed);
		signIn(login, "carl", "secret");
		NorrinoMainActivity carls = (NorrinoMainActivity) next(login);
		ListView invited = openEventList(carls);
		carls.findViewById(R.id.invited).performClick();
		waitUntil(() -> texts(invited).contains("Pike derby"));
	}

	/**
	 * One day in seconds, 86400, to add to now().
	 */
	private static final long DAY = 24 * 3600;

	private static long now() {
		// Seconds, the unit the backend's event dates use.
		return System.currentTimeMillis() / 1000;
	}

	/** Picks a day with the event screen's date picker, as its dialog does. */
	private static void pickDate(NorrinoMainActivity main, java.util.Calendar day) {
		main.findViewById(R.id.date_picker).performClick();
		// Checking that the latest dialog is a date picker and showing keeps an earlier dialog
		// from being taken for it.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH),
				day.get(java.util.Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("datePicker") == null);
	}

	/** Opens the event list from the menu: its list view. */
	private static ListView openEventList(NorrinoMainActivity main) {
		openMenuItem(main, 6);
		waitUntil(() -> shown(main) instanceof EventListFragment);
		return eventList(main);
	}

	/** The list view of the event list now shown (made anew each time the screen is shown again). */
	private static ListView eventList(NorrinoMainActivity main) {
		// The pull-to-refresh view wraps a plain ListView; the row helpers work on that inner
		// view.
		return ((PullToRefreshListView) main.findViewById(R.id.event_list)).getRefreshableView();
	}

	/** A finger's tap on a view at this point. */
	private static void tap(View view, float x, float y) {
		// A down at time 0 and an up 50 ms later at the same point make a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A finger's pull downwards on a view, from its top. */
	private static void pullDown(View view) {
		float x = view.getWidth() / 2f;
		// The finger goes down 10 pixels from the top, moves 20, 100 and 200 pixels further down
		// and lifts at 210.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int dy : new int[] { 20, 100, 200 })
			view.dispatchTouchEvent(MotionEvent.obtain(0, dy, MotionEvent.ACTION_MOVE, x, 10 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, x, 210, 0));
	}

	/** Taps the row of a list that shows this text, scrolled into view first when it is below the others. */
	private static void tapRow(ListView list, String text) {
		// The first pass looks at the rows on screen; the second scrolls to the last row, idles
		// the main looper so the new rows are laid out, and looks again. Only rows shown at first
		// or at the end of the list are found.
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < list.getChildCount(); i++)
				if (texts(list.getChildAt(i)).contains(text)) {
					// Child indexes count from the first visible row, so the adapter position adds
					// getFirstVisiblePosition.
					list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
					return;
				}
			list.setSelection(list.getCount() - 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		throw new AssertionError("No row " + text + " in " + texts(list));
	}

	/** Taps a day of the month the calendar shows. */
	private static void tapDay(NorrinoMainActivity main, int dayOfMonth) {
		View cell = day(main, dayOfMonth);
		GridView row = (GridView) cell.getParent();
		// Each week is its own GridView, so the click position is the cell's index within its row.
		row.performItemClick(cell, row.indexOfChild(cell), 0);
	}

	/** The cell of a day of the month the calendar shows. */
	private static View day(NorrinoMainActivity main, int dayOfMonth) {
		// A first row with seven cells means the month grid has been laid out.
		waitUntil(() -> ((GridView) main.findViewById(R.id.row1)).getChildCount() == 7);
		// The first cell whose day text equals the number wins, scanning the six week rows from
		// row1 to row6.
		for (int row : new int[] { R.id.row1, R.id.row2, R.id.row3, R.id.row4, R.id.row5, R.id.row6 }) {
			GridView grid = (GridView) main.findViewById(row);
			for (int i = 0; i < grid.getChildCount(); i++)
				if (((TextView) grid.getChildAt(i).findViewById(R.id.day)).getText().toString().equals(dayOfMonth + ""))
					return grid.getChildAt(i);
		}
		throw new AssertionError("No day " + dayOfMonth + " shown");
	}
}
