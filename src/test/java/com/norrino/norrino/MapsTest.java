/*
 * Exercises the map screens: anglers nearby, friends' shared places, GPS visibility, anchors,
 * saved locations, hot spots and the distance tool. Before each test the GPS provider is enabled.
 * Each test registers users on the backend, usually feeds the app a fix at LAT, LON through
 * locate, and opens a screen from the sliding menu or quick launch. Taps on the map turn a LatLng
 * into screen pixels through the shown map's projection and dispatch real touch events there.
 * Results are read from the shown fragment's views and from the backend's Maps, Feeds and User
 * records. Privacy "0" shows as Public, "1" as Only me and "2" as Friends.
 */
package com.norrino.norrino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.norrino.backend.Feeds;
import com.norrino.backend.Maps;
import com.norrino.backend.User;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.feeds.FeedFragment;
import com.norrino.norrino.friends.FriendNonFriendProfileFragment;
import com.norrino.norrino.maps.DistanceToolFragment;
import com.norrino.norrino.maps.DropAnchorFragment;
import com.norrino.norrino.maps.DroppedAnchorDetailFragment;
import com.norrino.norrino.maps.DroppedAnchorFragment;
import com.norrino.norrino.maps.HotSpotParentFragment;
import com.norrino.norrino.maps.SaveLocationFragment;
import com.norrino.norrino.maps.SavedGPRSLocationFragment;
import com.norrino.norrino.maps.SavedLocDetailFragment;
import com.norrino.norrino.maps.ShareSavedLocFragment;
import com.norrino.norrino.maps.UpdateSavedLocFragment;
import com.norrino.norrino.maps.UsersMapFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.SortedListHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The map jobs (anglers nearby, anchors, saved locations, hot spots, distance tool), from the app's start. */
public class MapsTest extends AppTestBase {

	/** Where the device is. */
	private static final double LAT = 60.17, LON = 24.94;

	/** The device has its GPS on (the app asks it for fixes once the main screen shows). */
	@Before
	public void gpsOn() {
		// Runs before each test, so every main screen started can ask the GPS provider for fixes.
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	public void theMapShowsTheAnglersNearbyOnTheMapAndInTheList() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		// bob sits 0.002 degrees north-east and cat 0.002 degrees south-west of the device, close
		// enough to be nearby.
		User bob = at(registered("bob@example.com", "bob", "secret"), 0.002, 0.002);
		User cat = at(registered("cat@example.com", "cat", "secret"), -0.002, -0.002);
		befriend(ann, bob);
		NorrinoMainActivity main = mainScreenOf(ann);
		locate(main);

		// Menu position 1 opens the anglers map.
		openMenuItem(main, 1);
		assertEquals(UsersMapFragment.class, shown(main).getClass());
		// With no map status accepted yet, the terms dialog is the latest one; ticking and OK
		// accept the terms.
		Dialog terms = ShadowDialog.getLatestDialog();
		((CheckBox) terms.findViewById(R.id.accept_radio)).setChecked(true);
		terms.findViewById(R.id.alernDialogOkBtn).performClick();
		TextView count = (TextView) main.findViewById(R.id.map_total_users_count);
		// Accepting sets mapstatus to "1" on the backend before the count shows.
		waitUntil(() -> ann.mapstatus.equals("1") && count.isShown());
		// The count reads "2", while the list below names three people, ann included.
		assertEquals("2", count.getText().toString());
		assertTrue(MovtonPreferences.getPreferenceInstance(main).isMapStatusAccepted());

		main.findViewById(R.id.usersMapListBtn).performClick();
		waitUntil(() -> true);
		assertEquals("[ann, bob, cat]", names(view(main, R.id.userMapList)).toString());

		main.findViewById(R.id.usersMapMapBtn).performClick();
		waitUntil(() -> true);
		// Tapping a marker that is not a friend's opens that angler's profile.
		tapMap(main, where(cat), 0);
		assertEquals(FriendNonFriendProfileFragment.class, shown(main).getClass());
		assertEquals(cat.uid + "", shown(main).getArguments().getString("uid"));
	}

	@Test
	public void aFriendsMarkerOpensItsMenuWhichLeadsToTheSavedLocationsTheFriendShares() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		User bob = at(registered("bob@example.com", "bob", "secret"), 0.002, 0.002);
		// With mapstatus already "1", no terms dialog appears.
		ann.mapstatus = "1";
		befriend(ann, bob);
		// Zander hole has privacy "2" (friends) and Secret spot "1" (only mine), so only the first
		// should be listed for ann.
		Maps.location(bob, "Zander hole", "Deep water", bob.lat, bob.lon, "2", "0");
		Maps.location(bob, "Secret spot", "Only mine", "60.3", "24.9", "1", "0");
		NorrinoMainActivity main = mainScreenOf(ann);
		locate(main);
		openMenuItem(main, 1);
		waitUntil(() -> main.findViewById(R.id.map_total_users_count).isShown());

		// Tapping a friend's marker opens an overlay menu rather than the profile.
		tapMap(main, where(bob), 0);
		ViewGroup overlay = (ViewGroup) view(main, R.id.mapOverlayContainer);
		waitUntil(() -> overlay.getChildCount() > 0);
		((ViewGroup) overlay.findViewById(R.id.item_layout)).getChildAt(3).performClick();
		// The overlay's fourth item, at index 3, leads to the saved locations that bob shares,
		// opened with his uid.
		waitUntil(() -> shown(main) instanceof SavedGPRSLocationFragment);
		assertEquals(bob.uid + "", shown(main).getArguments().getString("uid"));
		waitUntil(MapsTest::spotsLoaded);
		view(main, R.id.saveLocMapListBtn).performClick();
		waitUntil(() -> true);
		ListView list = (ListView) view(main, R.id.savedLocationList);
		assertEquals("[Zander hole]", names(list).toString());
		// The row's view is made by the adapter, so it exists whether or not the list has laid it
		// out.
		list.performItemClick(row(list, 0), 0, 0);
		waitUntil(() -> shown(main) instanceof SavedLocDetailFragment);
		// not one's own: no share, edit or delete
		assertFalse(view(main, R.id.saveLocDetailEditBtn).isShown());
		assertFalse(view(main, R.id.saveLocDetailDeleteBtn).isShown());
	}

	@Test
	public void theMapNeedsTheTermsAcceptedAndTheDevicesLocation() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		NorrinoMainActivity main = mainScreenOf(ann);

		openMenuItem(main, 1);
		// With no fix, opening the map first shows an alert about the location.
		assertEquals("Unble to find current location", alertText());
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		// The terms dialog is not the latest dialog once the alert has shown, so it is picked from
		// all the dialogs still showing.
		Dialog terms = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(R.id.accept_radio) != null)
				terms = dialog;
		// not accepted: back to the feed
		terms.findViewById(R.id.alernDialogOkBtn).performClick();
		// OK without ticking the box leaves the map for the feed and leaves mapstatus at "0".
		waitUntil(() -> shown(main) instanceof FeedFragment);
		assertEquals("0", ann.mapstatus);
	}

	@Test
	public void gpsVisibilityAndTwentyFourHourInvisibilityAreSaved() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		ann.mapstatus = "1";
		NorrinoMainActivity main = mainScreenOf(ann);
		locate(main);
		openMenuItem(main, 1);
		waitUntil(() -> main.findViewById(R.id.map_total_users_count).isShown());

		// Option 1 sets radar to "1" on the backend and shows its tick; option 2 loses its tick.
		gpsOption(main, R.id.gpsOptionsOption1);
		waitUntil(() -> ann.radar.equals("1"));
		waitUntil(() -> ticked(main, R.id.gpsOptionsOption1));
		assertFalse(ticked(main, R.id.gpsOptionsOption2));

		// nothing changed
		gpsOption(main, R.id.gpsOptionsOption1);
		// Choosing the option already saved sends nothing and shows a toast instead.
		assertEquals("This GPS preference is already saved", ShadowToast.getTextOfLatestToast());

		ImageView hours24 = (ImageView) main.findViewById(R.id.hr_24_status);
		// Option 4 switches the 24-hour icon at once, before any reply, as the assertion right
		// after shows.
		gpsOption(main, R.id.gpsOptionsOption4);
		assertEquals(R.drawable.ic_yes, shadowOf(hours24.getDrawable()).getCreatedFromResId());
		// The reply is in when ParsedData holds "1" under "24hrinvisible".
		waitUntil(() -> "1".equals(ParsedData.getInstance().getStringData("24hrinvisible")));
		assertEquals("1", ann.invisible24hr);
		// Option 4 leaves the earlier radar choice as it was.
		assertEquals("1", ann.radar);
		// still shown as invisible once the reply is in
		assertEquals(R.drawable.ic_yes, shadowOf(hours24.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void anAnchorIsDroppedWhereTheDeviceIs() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		NorrinoMainActivity main = mainScreenOf(ann);
		locate(main);

		// on a device whose language writes a decimal comma
		Locale.setDefault(Locale.GERMANY);
		// Quick-launch action 1 opens the anchor screen; the latitude is still written with a
		// point under the German default locale.
		quickLaunch(main, 1);
		assertEquals(DropAnchorFragment.class, shown(main).getClass());
		assertEquals("Latitude: 60.17", text(main, R.id.dropAnchorLatTxt));
		// A new anchor starts with Friends privacy.
		assertEquals("Friends", text(main, R.id.privacyTxt));
		// The privacy row opens the choices, and Public is chosen.
		view(main, R.id.privacyContainer).performClick();
		view(main, R.id.publicContainer).performClick();
		assertEquals("Public", text(main, R.id.privacyTxt));
		view(main, R.id.dropAnchorBtn).performClick();
		waitUntil(() -> "Anchor Dropped Successfully".equals(popupText()));
		waitUntil(() -> shown(main) instanceof FeedFragment);
		Maps.Spot anchor = Maps.anchors(ann).get(0);
		// Public is stored as privacy "0", and the position is the device's fix.
		assertEquals("60.17 24.94 0", anchor.lat + " " + anchor.lon + " " + anchor.privacy);
	}

	@Test
	public void theAnchorsShowOnTheMapAndInTheListAndOneIsSavedAsALocation() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		// The first anchor is moved 3 days back (3 * 24 * 3600 seconds), so only the second counts
		// as today's.
		Maps.anchor(ann, "60.101", "24.801", "1").timestamp -= 3 * 24 * 3600;
		Maps.anchor(ann, "60.171", "24.941", "2");
		NorrinoMainActivity main = mainScreenOf(ann);

		// Menu position 9 opens the dropped anchors.
		openMenuItem(main, 9);
		assertEquals(DroppedAnchorFragment.class, shown(main).getClass());
		waitUntil(MapsTest::spotsLoaded);
		view(main, R.id.saveLocMapListBtn).performClick();
		waitUntil(() -> true);
		// The list is newest first, each anchor named by its coordinates.
		assertEquals("[Lat: 60.171 Long: 24.941, Lat: 60.101 Long: 24.801]",
				names(view(main, R.id.savedLocationList)).toString());
		// The Today filter keeps only the anchor dropped now.
		view(main, R.id.saveLocMapTodayBtn).performClick();
		waitUntil(() -> true);
		assertEquals("[Lat: 60.171 Long: 24.941]", names(view(main, R.id.savedLocationList)).toString());

		view(main, R.id.saveLocMapMapBtn).performClick();
		waitUntil(() -> true);
		// A tap on the anchor's info window opens its detail.
		tapInfoWindow(main, new LatLng(60.171, 24.941));
		assertEquals(DroppedAnchorDetailFragment.class, shown(main).getClass());
		assertEquals("Lat: 60.171 Long: 24.941", text(main, R.id.anchorDetailTitle));
		// Saving the anchor opens the save-location form, filled in with the anchor's latitude.
		view(main, R.id.saveAnchorBtn).performClick();
		waitUntil(() -> shown(main) instanceof SaveLocationFragment);
		assertEquals("Latitude: 60.171", text(main, R.id.saveLocLatTxt));
		((EditText) view(main, R.id.saveLocTitle)).setText("Pike bay");
		((EditText) view(main, R.id.saveLocDescription)).setText("Reeds on the east shore");
		view(main, R.id.saveLocBtn).performClick();
		waitUntil(() -> "Location saved".equals(popupText()));
		// After saving, the app goes back to the anchor's detail.
		waitUntil(() -> shown(main) instanceof DroppedAnchorDetailFragment);
		Maps.Spot location = Maps.locations(ann).get(0);
		assertEquals("Pike bay 60.171 24.941", location.name + " " + location.lat + " " + location.lon);
	}

	@Test
	public void aFishingLocationIsSavedWithItsTitleDescriptionAndCheckIn() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		NorrinoMainActivity main = mainScreenOf(ann);
		locate(main);

		// Quick-launch action 3 opens the save-location form at the device's fix.
		quickLaunch(main, 3);
		assertEquals(SaveLocationFragment.class, shown(main).getClass());
		assertEquals("Latitude: 60.17", text(main, R.id.saveLocLatTxt));
		// An empty title is refused first, then an empty description; each alert is cancelled
		// before the next field is filled.
		view(main, R.id.saveLocBtn).performClick();
		assertEquals("Please enter title of the location", alertText());
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_cancel).performClick();
		((EditText) view(main, R.id.saveLocTitle)).setText("Pike bay");
		view(main, R.id.saveLocBtn).performClick();
		assertEquals("Please enter description of the location", alertText());
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_cancel).performClick();
		((EditText) view(main, R.id.saveLocDescription)).setText("Reeds on the east shore");
		// The check-in toggle switches check-in on.
		view(main, R.id.saveLocCheckinToggle).performClick();
		view(main, R.id.saveLocBtn).performClick();

		waitUntil(() -> "Location saved".equals(popupText()));
		waitUntil(() -> shown(main) instanceof FeedFragment);
		Maps.Spot location = Maps.locations(ann).get(0);
		// Saved with the default Friends privacy, "2", and check-in "1".
		assertEquals("Pike bay|Reeds on the east shore|60.17|24.94|2|1", String.join("|", location.name, location.desc,
				location.lat, location.lon, location.privacy, location.checkin));
	}

	@Test
	public void theSavedLocationsShowOnTheMapAndInTheListWithTheirDetail() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		// Perch rocks is moved a day back, so Pike bay is the newer and comes first in the list.
		Maps.location(ann, "Perch rocks", "By the lighthouse", "60.101", "24.801", "0", "0").timestamp -= 24 * 3600;
		Maps.location(ann, "Pike bay", "Reeds on the east shore", "60.171", "24.941", "2", "1");
		NorrinoMainActivity main = mainScreenOf(ann);

		// Menu position 10 opens the saved locations.
		openMenuItem(main, 10);
		assertEquals(SavedGPRSLocationFragment.class, shown(main).getClass());
		waitUntil(MapsTest::spotsLoaded);
		// The marker is tapped first to show its info window, then the window itself, 48dp higher.
		tapMap(main, new LatLng(60.171, 24.941), 0);
		tapInfoWindow(main, new LatLng(60.171, 24.941));
		assertEquals(SavedLocDetailFragment.class, shown(main).getClass());
		assertEquals("Pike bay", text(main, R.id.savedLocDetailTitle));
		assertEquals("Reeds on the east shore", text(main, R.id.savedLocDetailDetail));
		// The latitude and longitude are separated by two spaces.
		assertEquals("Latitude: 60.171  Longitude: 24.941", text(main, R.id.savedLocDetailLatLon));

		back(main);
		assertEquals(SavedGPRSLocationFragment.class, shown(main).getClass());
		view(main, R.id.saveLocMapListBtn).performClick();
		waitUntil(() -> true);
		assertEquals("[Pike bay, Perch rocks]", names(view(main, R.id.savedLocationList)).toString());
	}

	@Test
	public void aSavedLocationIsEditedKeepingItsCheckIn() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		// The backend's Spot is kept so that the edit can be read back from this same object.
		Maps.Spot bay = Maps.location(ann, "Pike bay", "Reeds on the east shore", "60.171", "24.941", "2", "1");
		NorrinoMainActivity main = mainScreenOf(ann);
		openSavedLocation(main, 0);

		view(main, R.id.saveLocDetailEditBtn).performClick();
		waitUntil(() -> shown(main) instanceof UpdateSavedLocFragment);
		// The form opens with the location's saved check-in and privacy, "2" showing as Friends.
		assertTrue(((ToggleButton) view(main, R.id.saveLocCheckinToggle)).isChecked());
		assertEquals("Friends", text(main, R.id.privacyTxt));
		((EditText) view(main, R.id.saveLocTitle)).setText("North pike bay");
		view(main, R.id.privacyContainer).performClick();
		view(main, R.id.publicContainer).performClick();
		view(main, R.id.saveLocBtn).performClick();

		waitUntil(() -> shown(main) instanceof SavedGPRSLocationFragment);
		// Public is stored as "0", and check-in stays "1" though the toggle was never touched.
		assertEquals("North pike bay|Reeds on the east shore|0|1", String.join("|", bay.name, bay.desc, bay.privacy,
				bay.checkin));
		waitUntil(() -> true);
		ListView list = (ListView) view(main, R.id.savedLocationList);
		assertEquals("[North pike bay]", names(list).toString());
		// edited again: it shows what was saved
		list.performItemClick(row(list, 0), 0, 0);
		waitUntil(() -> shown(main) instanceof SavedLocDetailFragment);
		view(main, R.id.saveLocDetailEditBtn).performClick();
		waitUntil(() -> shown(main) instanceof UpdateSavedLocFragment);
		// Reopening the edit form shows Public, so it reads the saved values rather than the ones
		// it first loaded.
		assertEquals("Public", text(main, R.id.privacyTxt));
		assertTrue(((ToggleButton) view(main, R.id.saveLocCheckinToggle)).isChecked());
	}

	@Test
	public void aSavedLocationIsDeletedOnceConfirmed() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		// Perch rocks is a day older, so Pike bay is row 0 and is the one deleted.
		Maps.location(ann, "Perch rocks", "By the lighthouse", "60.101", "24.801", "0", "0").timestamp -= 24 * 3600;
		Maps.location(ann, "Pike bay", "Reeds on the east shore", "60.171", "24.941", "2", "1");
		NorrinoMainActivity main = mainScreenOf(ann);
		openSavedLocation(main, 0);

		view(main, R.id.saveLocDetailDeleteBtn).performClick();
		assertEquals("Are you sure to delete this location ?", alertText());
		// OK on the confirmation deletes; the list screen then shows only the other location.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();

		waitUntil(() -> shown(main) instanceof SavedGPRSLocationFragment);
		assertEquals(1, Maps.locations(ann).size());
		assertEquals("Perch rocks", Maps.locations(ann).get(0).name);
		waitUntil(() -> true);
		assertEquals("[Perch rocks]", names(view(main, R.id.savedLocationList)).toString());
	}

	@Test
	public void aSavedLocationIsSharedWithFriends() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret"), bob = registered("bob@example.com", "bob", "secret");
		befriend(ann, bob);
		// Privacy "1" shows as Only me in the share form.
		Maps.Spot bay = Maps.location(ann, "Pike bay", "Reeds on the east shore", "60.171", "24.941", "1", "1");
		NorrinoMainActivity main = mainScreenOf(ann);
		openSavedLocation(main, 0);

		view(main, R.id.saveLocDetailShareBtn).performClick();
		waitUntil(() -> shown(main) instanceof ShareSavedLocFragment);
		assertEquals("Pike bay", text(main, R.id.saveLocTitle));
		assertEquals("Only me", text(main, R.id.privacyTxt));
		view(main, R.id.privacyContainer).performClick();
		// Friends is chosen, so the post made has privacy "2".
		view(main, R.id.friendsContainer).performClick();
		view(main, R.id.shareLocBtn).performClick();

		waitUntil(() -> "Location Shared Successfully".equals(popupText()));
		waitUntil(() -> shown(main) instanceof SavedLocDetailFragment);
		// The share adds a post of type "location" as ann's last post.
		Feeds.Post post = Feeds.posts(ann).get(Feeds.posts(ann).size() - 1);
		assertEquals("location 2", post.type + " " + post.privacy);
		// The saved location refers to the post made by the share.
		assertEquals(bay.post, post);
		// The share notifies ann's friend bob, with a notification of type "location".
		assertEquals("location", bob.notifications.get(bob.notifications.size() - 1).get("type"));
	}

	@Test
	public void theHotSpotsShowTheirAnglersOnTheMapAndInTheList() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		// bob at (+0.002, +0.002) and cat at (+0.003, +0.001) average to (+0.0025, +0.0015), the
		// spot tapped below.
		User bob = at(registered("bob@example.com", "bob", "secret"), 0.002, 0.002);
		User cat = at(registered("cat@example.com", "cat", "secret"), 0.003, 0.001);
		bob.fname = "Bob";
		cat.fname = "Cat";
		NorrinoMainActivity main = mainScreenOf(ann);
		locate(main);

		// Menu position 13 opens the hot spots.
		openMenuItem(main, 13);
		assertEquals(HotSpotParentFragment.class, shown(main).getClass());
		TextView count = (TextView) view(main, R.id.hotSpotsCount);
		waitUntil(() -> count.getText().toString().equals("HotSpots(1)"));
		LatLng spot = new LatLng(LAT + 0.0025, LON + 0.0015);
		// Tapping the hot spot's info window lists its anglers, and the count changes to "(2
		// Users)".
		tapInfoWindow(main, spot);
		waitUntil(() -> count.getText().toString().endsWith("(2 Users)"));
		// (at this zoom the two markers overlap: the top one's info window is shown)
		tapInfoWindow(main, where(cat));
		assertEquals(FriendNonFriendProfileFragment.class, shown(main).getClass());
		assertEquals(cat.uid + "", shown(main).getArguments().getString("uid"));

		back(main);
		assertEquals(HotSpotParentFragment.class, shown(main).getClass());
		// The back button on the screen restores the list of hot spots and their count.
		view(main, R.id.hotSpotsBackBtn).performClick();
		assertEquals("HotSpots(1)", text(main, R.id.hotSpotsCount));
		view(main, R.id.hotSpotMapListBtn).performClick();
		waitUntil(() -> true);
		ListView list = (ListView) view(main, R.id.savedLocationList);
		// The spot is 0.0025 degrees north (about 278 m) and 0.0015 degrees east (about 83 m at
		// this latitude), about 290 m in all, shown as 0.29 km.
		assertEquals("[Lat: 60.1725   Long: 24.9415, 2 active users 0.29 km away]", texts(row(list, 0)).toString());
		list.performItemClick(row(list, 0), 0, 0);
		// Tapping the spot's row turns the same list into its anglers' first names.
		waitUntil(() -> names(list).equals(Arrays.asList("Bob", "Cat")));
		list.performItemClick(row(list, 0), 0, 0);
		waitUntil(() -> shown(main) instanceof FriendNonFriendProfileFragment);
		assertEquals(bob.uid + "", shown(main).getArguments().getString("uid"));
	}

	@Test
	public void theDistanceToolMeasuresThePathThroughTheTappedPoints() throws Exception {
		NorrinoMainActivity main = mainScreenOf(registered("ann@example.com", "ann", "secret"));
		locate(main);

		// Menu position 12 opens the distance tool.
		openMenuItem(main, 12);
		assertEquals(DistanceToolFragment.class, shown(main).getClass());
		assertEquals("Tap the map to add points", text(main, R.id.distance_tool_text));
		// 100 pixels east, then 50 north (the map shows the device's place at zoom 12)
		double pixel = 360 / (256 * Math.pow(2, 12));
		LatLng here = new LatLng(LAT, LON), east = new LatLng(LAT, LON + 100 * pixel);
		tapMap(main, here, 0);
		assertEquals("Tap the next point", text(main, R.id.distance_tool_text));
		tapMap(main, east, 0);
		tapMap(main, new LatLng(LAT + 50 * pixel, east.longitude), 0);
		float[] a = new float[1], b = new float[1];
		Location.distanceBetween(LAT, LON, LAT, east.longitude, a);
		Location.distanceBetween(LAT, east.longitude, LAT + 50 * pixel, east.longitude, b);
		// The expected text is worked out from the LatLngs themselves: the sum of the two legs in
		// metres, divided by 1000 and shown to two decimals.
		assertEquals(String.format("Distance: %.2f km", (a[0] + b[0]) / 1000), text(main, R.id.distance_tool_text));

		// Clearing forgets the points and restores the first hint.
		view(main, R.id.distance_tool_clear).performClick();
		assertEquals("Tap the map to add points", text(main, R.id.distance_tool_text));
	}

	@Test
	public void emptyAnchorLocationAndHotSpotScreensSaySo() throws Exception {
		// With no anchors, locations or hot spots saved, each screen shows its empty-list alert.
		NorrinoMainActivity main = mainScreenOf(registered("ann@example.com", "ann", "secret"));

		openMenuItem(main, 9);
		waitUntil(() -> "No Anchors for you.".equals(alertText()));
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		openMenuItem(main, 10);
		waitUntil(() -> "There are no Locations.".equals(alertText()));
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		openMenuItem(main, 13);
		waitUntil(() -> "No HotSpots found.".equals(alertText()));
	}

	/** Puts the user this many degrees from the device, as the stand-in holds the place of the last fix it got. */
	private static User at(User user, double dLat, double dLon) {
		// The backend keeps coordinates as strings, hence String.valueOf.
		user.lat = String.valueOf(LAT + dLat);
		user.lon = String.valueOf(LON + dLon);
		return user;
	}

	private static LatLng where(User user) {
		return new LatLng(Double.parseDouble(user.lat), Double.parseDouble(user.lon));
	}

	private static LocationManager locations() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The GPS gets a fix at (LAT, LON): the app's GetLocationGoogle stores it. */
	private static void locate(NorrinoMainActivity main) {
		// The fix carries the current time, so it is recent when the app reads it.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(LAT);
		here.setLongitude(LON);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations()).simulateLocation(here);
		waitUntil(() -> MovtonPreferences.getPreferenceInstance(main).getuserCurrentLocation() != null);
	}

	/** Opens the GPS options of the map's top bar and taps one. */
	private static void gpsOption(NorrinoMainActivity main, int option) {
		// A panel still animating reports its state before the animation ends, so the wait lets it
		// finish first.
		View options = main.findViewById(R.id.gpsOptions);
		waitUntil(() -> options.getAnimation() == null || options.getAnimation().hasEnded());
		// The options button is tapped only when the panel is hidden, since tapping it again would
		// close it.
		if (!options.isShown())
			main.findViewById(R.id.usersMapGPSOptions).performClick();
		waitUntil(options::isShown);
		main.findViewById(option).performClick();
	}

	/** The saved-locations screen (menu), its list, and the location at this row. */
	private static void openSavedLocation(NorrinoMainActivity main, int position) {
		openMenuItem(main, 10);
		// The list button works once the spots are loaded.
		waitUntil(MapsTest::spotsLoaded);
		view(main, R.id.saveLocMapListBtn).performClick();
		waitUntil(() -> true);
		ListView list = (ListView) view(main, R.id.savedLocationList);
		list.performItemClick(row(list, position), position, 0);
		waitUntil(() -> shown(main) instanceof SavedLocDetailFragment);
	}

	/** Whether a GPS option shows its tick. */
	private static boolean ticked(NorrinoMainActivity main, int option) {
		// Child 1 of each option row is its tick mark.
		return ((ViewGroup) main.findViewById(option)).getChildAt(1).getVisibility() == View.VISIBLE;
	}

	/** Whether the anchors or saved-locations screen got its list (it draws the markers with it). */
	private static boolean spotsLoaded() {
		// sizeFiltered counts what the current filter keeps, so an empty or fully filtered list is
		// not loaded yet.
		SortedListHashMap<Integer, HashMap<String, String>> spots = ParsedData.getInstance().getSavedLocationData();
		return spots != null && spots.sizeFiltered() > 0;
	}

	/** A view of the shown screen. */
	private static View view(NorrinoMainActivity main, int id) {
		// Looking ids up in the shown fragment's view only finds views of that screen, even if
		// another screen uses the same id.
		return shown(main).getView().findViewById(id);
	}

	private static String text(NorrinoMainActivity main, int id) {
		return ((TextView) view(main, id)).getText().toString();
	}

	/** The message of the popup now showing, or null. */
	private static String popupText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.pop_up_message);
		// Null when there is no dialog, the latest one has no popup message, or it has been
		// dismissed.
		return message == null || !dialog.isShowing() ? null : message.getText().toString();
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The first text of each row of a list. */
	private static List<String> names(View list) {
		// The list is cast on each use because callers pass the plain View that view(...) returns.
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < ((ListView) list).getAdapter().getCount(); i++)
			names.add(texts(row((ListView) list, i)).get(0));
		return names;
	}

	/** The map fragment of the shown screen. */
	private static SupportMapFragment mapOf(NorrinoMainActivity main) {
		// Only a visible SupportMapFragment among the shown screen's child fragments is used; if
		// there is none, the test fails.
		for (Fragment f : shown(main).getChildFragmentManager().getFragments())
			if (f instanceof SupportMapFragment && f.isVisible())
				return (SupportMapFragment) f;
		throw new AssertionError("No map on " + shown(main));
	}

	/** A tap on the info window of the marker at this point (which shows 48dp above the marker). */
	private static void tapInfoWindow(NorrinoMainActivity main, LatLng at) {
		// A negative dy moves the tap up; at density 1.5, for example, 48dp is 72 pixels.
		tapMap(main, at, -(int) (48 * main.getResources().getDisplayMetrics().density));
	}

	/** A finger's tap on the screen where the shown map draws this point (dy pixels lower). */
	private static void tapMap(NorrinoMainActivity main, LatLng at, int dy) {
		SupportMapFragment fragment = mapOf(main);
		GoogleMap map = fragment.getMap();
		// The projection gives a point relative to the map view, so the map view's offset in the
		// window is added to it.
		Point p = map.getProjection().toScreenLocation(at);
		int[] window = new int[2];
		fragment.getView().getLocationInWindow(window);
		View screen = main.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		float x = window[0] + p.x, y = window[1] + p.y + dy;
		// A down and an up at one point, 50 ms apart, make a tap; they go to the decor view so the
		// whole view tree dispatches them.
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		waitUntil(() -> true);
	}
}
