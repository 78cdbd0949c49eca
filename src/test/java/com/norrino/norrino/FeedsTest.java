/*
 * Drives the app's feed screens through Robolectric: each test seeds users and posts on the test
 * server through the backend classes, starts the app from its splash screen or a user's main
 * screen, then taps, scrolls, pulls and feeds locations and network states into it. Between steps,
 * waitUntil polls until the background requests have answered and the views show the awaited text,
 * row count or icon. Assertions read both the rendered views and what the server now holds, under
 * the server's lock. Helpers at the end turn rows, icons, pulls, map taps, connectivity and the
 * pending-posts service into one-call steps.
 */
package com.norrino.norrino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norrino.backend.Albums;
import com.norrino.backend.Feeds;
import com.norrino.backend.Json;
import com.norrino.backend.User;
import com.norrino.norrino.cod.CodFragment;
import com.norrino.norrino.database.DatabaseUtility;
import com.norrino.norrino.feeds.FeedDetailFragment;
import com.norrino.norrino.feeds.FeedFragment;
import com.norrino.norrino.feeds.FriendFeedFragment;
import com.norrino.norrino.friends.FriendNonFriendProfileFragment;
import com.norrino.norrino.likecomment.CommentLikeFragment;
import com.norrino.norrino.network.SendPendingPosts;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.UtilityFunctions;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;


import java.util.Locale;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The feed jobs, from the app's start against the backend stand-in. */
public class FeedsTest extends AppTestBase {

	@Test
	public void publicFeedShowsThePublicPostsAroundTheChosenPlaceAndRadius() throws Exception {
		// Privacy "1" posts stay out of every feed this test reads; the last assertion of the test
		// checks that for "Only for me".
		User bob = registered("bob@example.com", "bob", "secret");
		post(bob, "0", "10.0", "20.0", "Pike at the bridge");
		post(bob, "0", "20.0", "20.0", "Trout upstream");
		post(bob, "1", "10.0", "20.0", "Only for me");
		Activity feed = next(start(SplashActivity.class, new Intent()));
		PullToRefreshListView list = (PullToRefreshListView) feed.findViewById(R.id.publicFeedList);
		TextView place = (TextView) feed.findViewById(R.id.publicFeedLocationResultTxt);
		waitUntil(() -> texts(list).contains("No Feeds from this Area"));
		assertEquals("Unable to get current location", place.getText().toString());

		// a location fix arrives: the feed is for that place once applied
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(20.5);
		fix.setLongitude(20);
		fix.setTime(System.currentTimeMillis());
		// The shadow location manager hands the fix to the app's listeners as if the GPS had
		// reported it, which fills the place label.
		shadowOf((LocationManager) feed.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);
		waitUntil(() -> place.getText().toString().equals("20.5 Lat / 20.0 Lon"));
		// The search button opens the filter panel; the apply button sends the request for the
		// place now in the label.
		feed.findViewById(R.id.search).performClick();
		feed.findViewById(R.id.publicFeedApplyBtn).performClick();
		waitUntil(() -> texts(list).contains("Trout upstream"));
		// The fix at latitude 20.5 picks up the post at 20.0 but not the one ten degrees further
		// south at 10.0, which lies outside the default radius.
		assertFalse(texts(list).contains("Pike at the bridge"));

		// a place picked on the map, then a wider radius
		feed.findViewById(R.id.search).performClick();
		feed.findViewById(R.id.publicFeedLocationBtn).performClick();
		Activity map = next(feed);
		// The default locale is swapped only around the map tap, so the label's number formatting
		// is tested with a decimal comma and later steps run with the usual locale again.
		Locale language = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // a language that writes a decimal comma
		tapMap(map, new LatLng(10, 20));
		Locale.setDefault(language);
		assertTrue(((TextView) map.findViewById(R.id.lat_lon)).getText().toString().startsWith("Lat/Lon: "));
		map.findViewById(R.id.confirm).performClick();
		assertTrue(map.isFinishing());
		// Robolectric does not hand a finished activity's result back by itself, so the map's
		// result code and intent are passed to the feed by hand.
		shadowOf(feed).receiveResult(shadowOf(feed).getNextStartedActivityForResult().intent, shadowOf(map).getResultCode(),
				shadowOf(map).getResultIntent());
		waitUntil(() -> texts(list).contains("Pike at the bridge"));
		assertFalse(texts(list).contains("Trout upstream"));
		View seekBar = feed.findViewById(R.id.mSeekBar);
		// Each key-down and key-up pair moves the seek bar one step right; two steps give the
		// 1500km asserted below.
		for (int i = 0; i < 2; i++) {
			seekBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
			seekBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		}
		// At 1500km both posts around latitude 10 and 20 fit: ten degrees of latitude is about
		// 1110km.
		assertEquals("1500km", ((TextView) feed.findViewById(R.id.publicFeedRadiusResultTxt)).getText().toString());
		feed.findViewById(R.id.publicFeedApplyBtn).performClick();
		waitUntil(() -> texts(list).contains("Trout upstream"));
		assertTrue(texts(list).contains("Pike at the bridge"));
		assertFalse(texts(list).contains("Only for me"));

		// a long press on a post offers its text to copy
		ListView posts = list.getRefreshableView();
		// The listener is called directly with a null view, at position 1 of the list's own rows.
		posts.getOnItemLongClickListener().onItemLongClick(posts, null, 1, 0);
		assertTrue(texts(list).contains(alertText()));
	}

	@Test
	public void publicFeedPagesNewerAndOlderPostsAndFallsBackToItsOfflineCopy() throws Exception {
		User bob = registered("bob@example.com", "bob", "secret");
		// Post i is pushed back by 60 * i, so "Catch 1" is the newest and "Catch 17" the oldest,
		// and the first page of 15 ends at "Catch 15".
		for (int i = 17; i > 0; i--)
			post(bob, "0", "0.1", "0.1", "Catch " + i).timestamp -= 60 * i;
		Activity feed = next(start(SplashActivity.class, new Intent()));
		PullToRefreshListView list = (PullToRefreshListView) feed.findViewById(R.id.publicFeedList);
		ListView rows = list.getRefreshableView();
		// the first page (15 newest), then the older ones as the user scrolls to the end
		waitUntil(() -> texts(list).contains("Catch 1"));
		assertEquals(15, rows(list));
		// Selecting row 15 scrolls to the end of the first page, which asks for the older posts;
		// the two left give 17 rows.
		rows.setSelection(15);
		waitUntil(() -> rows(list) == 17);
		rows.setSelection(17);
		waitUntil(() -> texts(list).contains("Catch 17"));
		// Back at the top so the next pull starts from the list's start.
		rows.setSelection(0);
		// the feed has its answer to the last older-posts request (a pull is ignored while it downloads)
		waitUntil(() -> texts(list).contains("Catch 1") && !((PublicFeed) feed).isLoaderRunning());

		// pulled down: the newer ones
		post(bob, "0", "0.1", "0.1", "A fresh one");
		// A pull from the top asks only for posts newer than the first one shown.
		pull(list, true);
		waitUntil(() -> texts(list).contains("A fresh one"));

		// reloaded while the stand-in cannot be reached: the copy kept in the feeds table
		unreachable();
		// The reload goes to a port with no listener, so the rows come from the local feeds table:
		// the 17 catches and the fresh one make 18.
		feed.findViewById(R.id.search).performClick();
		feed.findViewById(R.id.publicFeedApplyBtn).performClick();
		waitUntil(() -> rows(list) == 18);
		assertTrue(texts(list).contains("A fresh one"));
	}

	@Test
	public void aPublicFeedItemOpensWithItsPhotosFullScreen() throws Exception {
		User bob = registered("bob@example.com", "bob", "secret");
		// Image URLs point at the test server's file route, so the detail view and the photo
		// viewer load bytes the server serves.
		String base = "http://127.0.0.1:" + server.port() + "/files/";
		post(bob, "0", "0.1", "0.1", "Two pike", base + "a.jpg", base + "b.jpg");
		Activity feed = next(start(SplashActivity.class, new Intent()));
		PullToRefreshListView list = (PullToRefreshListView) feed.findViewById(R.id.publicFeedList);
		waitUntil(() -> texts(list).contains("Two pike"));
		// Opening the item swaps the list for a FeedDetailFragment in the same container; the wait
		// below is for that swap.
		tapRow(list, "Two pike");
		waitUntil(() -> ((FragmentActivity) feed).getSupportFragmentManager()
				.findFragmentById(R.id.public_feed_fragment_container) instanceof FeedDetailFragment);
		View detail = feed.findViewById(R.id.public_feed_fragment_container);
		assertEquals(View.GONE, list.getVisibility());
		assertTrue(texts(detail).contains("Two pike"));
		// The like button is hidden in this detail view, opened from the public feed.
		assertEquals(View.GONE, detail.findViewById(R.id.likeUnlike).getVisibility());

		// Tapping the second photo opens the viewer on it, hence "2 of 2"; paging back to item 0
		// updates the counter.
		detail.findViewById(R.id.wallPostImg2).performClick();
		Activity viewer = next(feed);
		assertEquals(PhotoViewerActivity.class, viewer.getClass());
		assertEquals("2 of 2", ((TextView) viewer.findViewById(R.id.image_count)).getText().toString());
		((ViewPager) viewer.findViewById(R.id.photoViewer)).setCurrentItem(0);
		assertEquals("1 of 2", ((TextView) viewer.findViewById(R.id.image_count)).getText().toString());
	}

	@Test
	public void homeFeedShowsFriendsPostsPageByPage() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		User bob = friendOf(ann, "bob");
		// Same ordering as the public paging test: "Catch 1" newest, "Catch 27" oldest; the home
		// feed's first page holds 25.
		for (int i = 27; i > 0; i--)
			post(bob, "2", "", "", "Catch " + i).timestamp -= 60 * i;
		post(bob, "1", "", "", "Bob only");
		NorrinoMainActivity main = mainScreenOf(ann);
		assertTrue(shown(main) instanceof FeedFragment);
		PullToRefreshListView list = feedList(main);
		ListView rows = list.getRefreshableView();
		waitUntil(() -> texts(list).contains("Catch 1"));
		// 25 rows, the first page; the privacy "1" post of bob is never among them.
		assertEquals(25, rows(list));
		assertFalse(texts(list).contains("Bob only"));

		// pulled down: the newer posts
		post(bob, "0", "", "", "A fresh one");
		// The new post is privacy "0" yet still reaches ann's home feed, making 26 rows.
		pull(list, true);
		waitUntil(() -> texts(list).contains("A fresh one"));
		assertEquals(26, rows(list));

		// scrolled to the end: the older ones
		rows.setSelection(rows.getCount() - 1);
		// Scrolling to the last row loads the two oldest catches, 26 + 2 = 28.
		waitUntil(() -> rows(list) == 28);
		rows.setSelection(rows.getAdapter().getCount() - 1);
		waitUntil(() -> texts(list).contains("Catch 27"));
	}

	/**
	 * Native graphics mode lets the cropped photo be drawn and encoded to real image bytes, which
	 * the later byte checks read.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aNewUsersFirstWallPostWithTextPhotoAndSoundIsSentAndShowsOnceInTheHomeFeed() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		// With external storage mounted the app can write its photo and sound files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NorrinoMainActivity main = mainScreenOf(ann);
		// Waits until the empty first load is over, so the post later counts as the only row.
		waitUntil(() -> !loading(main) && settled());
		assertEquals(0, rows(feedList(main)));

		main.findViewById(R.id.createPostTapBtn).performClick();
		main.findViewById(R.id.createPostPostBtn).performClick();
		// Posting with no text first triggers the empty-post alert; the dialog must be dismissed
		// before the next tap.
		assertEquals("Empty post", alertText());
		ShadowDialog.getLatestDialog().dismiss();
		((EditText) main.findViewById(R.id.createPostEditBox)).setText("Bream at dawn");
		// a photo from the gallery, cropped
		main.findViewById(R.id.createPostAttachPhoto).performClick();
		// The chooser intent is answered with a 64 by 48 picture that then goes through the crop
		// step.
		pickAndCrop(main, Intent.ACTION_CHOOSER, 64, 48);
		assertTrue(main.findViewById(R.id.createPostAddPicImg) != null);
		// a sound recorded
		main.findViewById(R.id.createPostAttachSound).performClick();
		waitUntil(() -> main.findViewById(R.id.recordBtn) != null);
		main.findViewById(R.id.recordBtn).performClick();
		// The recorder counts two seconds; the file written next is what the app uploads as the
		// recording once stopped.
		waitUntil(() -> ((TextView) main.findViewById(R.id.durationTxt)).getText().toString().equals("2 seconds"));
		// what the microphone gave
		Files.write(new File(UtilityFunctions.getOutputMediaFile(2).getPath() + "recording.mp4").toPath(), "a sound".getBytes());
		main.findViewById(R.id.recordBtn).performClick();
		main.findViewById(R.id.doneBtn).performClick();
		waitUntil(() -> shown(main) instanceof FeedFragment && main.findViewById(R.id.createPostAddSoundCont) != null
				&& main.findViewById(R.id.createPostAddSoundCont).getVisibility() == View.VISIBLE);

		main.findViewById(R.id.createPostPostBtn).performClick();
		// The post is refused until a privacy button is chosen.
		assertEquals("Please select the privacy of the post", alertText());
		ShadowDialog.getLatestDialog().dismiss();
		main.findViewById(R.id.createPostPrivacyFriends).performClick();
		main.findViewById(R.id.createPostPostBtn).performClick();
		// kept as a pending post, then sent
		waitUntil(() -> privacyIcon(feedList(main), "Bream at dawn") == R.drawable.ic_pending_post);
		// The post first shows with the pending icon; only running the service the app started
		// sends it and turns the icon to the friends one.
		runSendPendingPosts();
		waitUntil(() -> privacyIcon(feedList(main), "Bream at dawn") == R.drawable.btn_friends_feed_black && settled());
		assertEquals(1, rows(feedList(main)));
		// held(ann, null) is the server's JSON for ann's posts: privacy "2" for the friends choice
		// and the text as the first content item.
		String held = held(ann, null);
		assertTrue(held, held.contains("\"privacy\":\"2\"") && held.contains("{\"walltype\":\"text\",\"data\":\"Bream at dawn\"}"));
		// The regex keeps just the numbered file name of the uploaded jpg, or mp4 below, to look
		// it up in the server's stored files.
		byte[] photo = server.files.get(held.replaceAll(".*/files/([0-9]+\\.jpg).*", "$1"));
		// The photo's first two bytes are checked against the start bytes every JPEG file has.
		assertEquals((byte) 0xFF, photo[0]);
		assertEquals((byte) 0xD8, photo[1]);
		assertEquals("a sound", new String(server.files.get(held.replaceAll(".*/files/([0-9]+\\.mp4).*", "$1"))));
		// the feed row shows the photo the stand-in serves and the sound's play button
		View row = row(feedList(main), "Bream at dawn");
		assertEquals(View.VISIBLE, row.findViewById(R.id.wallPostImg1).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.soundAttBtn).getVisibility());
	}

	@Test
	public void aWallPostWrittenOfflineIsSentWhenTheNetworkComesBackAndShowsInFriendsFeeds() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		User bob = friendOf(ann, "bob");
		post(bob, "2", "", "", "Hello Ann");
		NorrinoMainActivity main = mainScreenOf(ann);
		waitUntil(() -> texts(feedList(main)).contains("Hello Ann"));

		// With no active network the post cannot be sent, so it stays in the local posts table
		// with isposted = 0 and the server holds nothing.
		network(false);
		main.findViewById(R.id.createPostTapBtn).performClick();
		((EditText) main.findViewById(R.id.createPostEditBox)).setText("Perch, offline");
		main.findViewById(R.id.createPostPrivacyPublic).performClick();
		main.findViewById(R.id.createPostPostBtn).performClick();
		waitUntil(() -> privacyIcon(feedList(main), "Perch, offline") == R.drawable.ic_pending_post);
		assertEquals("[]", held(ann, null));
		Cursor outbox = main.getContentResolver().query(DatabaseUtility.URI_TABLE_POSTS, null, "isposted = 0", null, null);
		assertTrue(outbox.moveToFirst());
		assertEquals("Perch, offline", outbox.getString(outbox.getColumnIndex("text")));
		outbox.close();
		// a connectivity change while still offline sends nothing
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// An always-true wait just lets queued broadcasts and tasks run before the service check.
		waitUntil(() -> true);
		// This also drains any other services started so far, so the later run finds the start
		// caused by the next broadcast.
		assertFalse(startedSendPendingPosts());

		network(true);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitUntil(() -> true);
		// Running the service sends the outbox; the public icon then replaces the pending one.
		runSendPendingPosts();
		waitUntil(() -> privacyIcon(feedList(main), "Perch, offline") == R.drawable.btn_public_feed_black);
		assertTrue(held(ann, null).contains("\"data\":\"Perch, offline\""));

		// Bob's home feed has it
		ListView menu = (ListView) main.findViewById(R.id.mListView);
		// Menu row 19 is log out; its view is built from the adapter so the click works without
		// scrolling, and the confirm leads to the public feed.
		menu.performItemClick(menu.getAdapter().getView(19, null, menu), 19, 19);
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		assertEquals(PublicFeed.class, next(main).getClass());
		// Bob's main screen is built after ann's log out, and his home feed lists her post with
		// her name in the row.
		NorrinoMainActivity bobs = mainScreenOf(bob);
		waitUntil(() -> texts(feedList(bobs)).contains("Perch, offline"));
		assertTrue(texts(row(feedList(bobs), "Perch, offline")).contains("ann"));
	}

	@Test
	public void aFriendsFeedListsThePostsTheUserMaySeeAndOpensOne() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		User bob = friendOf(ann, "bob");
		// Timestamps order the posts newest to oldest: "Bob only", "Bob for friends", "Bob for
		// all"; waiting for the oldest means the page has loaded.
		post(bob, "0", "", "", "Bob for all").timestamp -= 120;
		post(bob, "1", "", "", "Bob only");
		post(bob, "2", "", "", "Bob for friends").timestamp -= 60;
		NorrinoMainActivity main = mainScreenOf(ann);
		waitUntil(() -> texts(feedList(main)).contains("Bob for all"));

		// the post's header opens bob's profile, whose feeds tab lists his posts
		row(feedList(main), "Bob for friends").findViewById(R.id.feed_info).performClick();
		// The wait ends once the profile has loaded its e-mail text, not just when the fragment is
		// shown.
		waitUntil(() -> shown(main) instanceof FriendNonFriendProfileFragment
				&& ((TextView) shown(main).getView().findViewById(R.id.userEmailProfileTxt)).getText().length() > 0);
		View profile = shown(main).getView();
		// The first visit shows a hint over the profile that must be tapped away before other taps
		// reach the buttons.
		if (profile.findViewById(R.id.profilestatus).getVisibility() == View.VISIBLE)
			profile.findViewById(R.id.profilestatus).performClick();
		profile.findViewById(R.id.feeds).performClick();
		// The feeds tab puts a FriendFeedFragment into the profile's own child container, not the
		// main one.
		Fragment friendFeed = shown(main).getChildFragmentManager().findFragmentById(R.id.friend_container);
		assertTrue(friendFeed instanceof FriendFeedFragment);
		PullToRefreshListView list = (PullToRefreshListView) friendFeed.getView().findViewById(R.id.feedList);
		waitUntil(() -> texts(list).contains("Bob for all"));
		// Two rows: the public and friends posts; the privacy "1" one is left out.
		assertEquals(2, rows(list));
		assertFalse(texts(list).contains("Bob only"));

		tapRow(list, "Bob for friends");
		waitUntil(() -> shown(main) instanceof FeedDetailFragment);
		assertTrue(texts(shown(main).getView()).contains("Bob for friends"));
	}

	@Test
	public void commentsAndLikesOfAPostAreListedAddedAndCountedInTheFeed() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		User bob = friendOf(ann, "bob");
		post(bob, "2", "", "", "Nice pike");
		NorrinoMainActivity main = mainScreenOf(ann);
		waitUntil(() -> texts(feedList(main)).contains("Nice pike"));

		// the comment count opens the comments
		row(feedList(main), "Nice pike").findViewById(R.id.commentsContainer).performClick();
		// its buttons take taps once the comments have come
		waitUntil(() -> shown(main) instanceof CommentLikeFragment
				&& shown(main).getView().findViewById(R.id.post).hasOnClickListeners());
		// The screen view is kept; its texts and counters are read again after each request
		// returns.
		View screen = shown(main).getView();
		screen.findViewById(R.id.post).performClick();
		// An empty comment is refused with an alert before any request.
		assertEquals("Empty Message", alertText());
		ShadowDialog.getLatestDialog().dismiss();
		((EditText) screen.findViewById(R.id.comment)).setText("Well done ");
		screen.findViewById(R.id.smiley).performClick();
		// The smiley button opens a popup window whose grid fills asynchronously, hence the wait
		// for its first image.
		View keyboard = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		waitUntil(() -> keyboard.findViewById(R.id.img) != null);
		// The first smiley is appended to the typed "Well done ", which makes the "Well done :)"
		// looked for below.
		keyboard.findViewById(R.id.img).performClick(); // the first smiley, :)
		screen.findViewById(R.id.post).performClick();
		// The comment counter shows 1 once the server has the comment.
		waitUntil(() -> "1".equals(((TextView) screen.findViewById(R.id.comment_list)).getText().toString()));
		ListView comments = ((PullToRefreshListView) screen.findViewById(R.id.invited_frnds_list)).getRefreshableView();
		// The new comment is the last row, off screen until the list scrolls there.
		comments.setSelection(comments.getCount() - 1); // scrolled down to it
		waitUntil(() -> texts(screen).contains("Well done :)"));

		// liked, then a reaction instead
		screen.findViewById(R.id.likeUnlike).performClick();
		// After the like the like counter is 1; tapping it lists who liked, with the reaction's
		// label.
		waitUntil(() -> "1".equals(((TextView) screen.findViewById(R.id.likeunlikelist)).getText().toString()));
		screen.findViewById(R.id.likeunlikelist).performClick();
		waitUntil(() -> texts(screen).contains("Nice Catch") && texts(screen).contains("ann"));
		// The reaction bar opens from liketype; choosing wow replaces the plain like, and its
		// listener returns only after the server answers.
		screen.findViewById(R.id.liketype).performClick();
		screen.findViewById(R.id.wow).performClick();
		waitUntil(() -> screen.findViewById(R.id.wow).hasOnClickListeners()); // again, once the like has come back
		assertEquals("Wow", ((TextView) screen.findViewById(R.id.likeUnlike)).getText().toString());
		// Passing ann as viewer gives the item as she gets it, with her like status besides the
		// counts.
		String held = held(bob, ann);
		assertTrue(held, held.contains("\"likecount\":\"1\",\"commentcount\":\"1\",\"likestatus\":\"2\""));

		// Back on the home feed the row's counters show the one like and one comment.
		back(main);
		waitUntil(() -> shown(main) instanceof FeedFragment && row(feedList(main), "Nice pike") != null);
		View row = row(feedList(main), "Nice pike");
		assertEquals("1", ((TextView) row.findViewById(R.id.likeContainer)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.commentsContainer)).getText().toString());
	}

	@Test
	public void anEmptyHomeFeedPulledDownLoadsItsFirstPage() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		User bob = friendOf(ann, "bob");
		NorrinoMainActivity main = mainScreenOf(ann);
		waitUntil(() -> !loading(main));
		assertEquals(0, rows(feedList(main)));

		post(bob, "2", "", "", "First catch");
		pull(feedList(main), true);
		waitUntil(() -> texts(feedList(main)).contains("First catch"));
	}

	@Test
	public void theCatchOfTheDayIsTheMostLikedTrophyOfTheDay() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret");
		User bob = friendOf(ann, "bob");
		bob.status = "Out at sea";
		NorrinoMainActivity main = mainScreenOf(ann);
		// Menu row 5 opens the catch-of-the-day screen; with no trophy yet it shows its empty
		// view.
		menuItem(main, 5);
		// the screen's answer to its request: nothing to show
		waitUntil(() -> shown(main) instanceof CodFragment
				&& shown(main).getView().findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, shown(main).getView().findViewById(R.id.detail).getVisibility());

		String base = "http://127.0.0.1:" + server.port() + "/files/";
		// A trophy photo, the last argument true, of a friend becomes the catch of the day once
		// the screen asks again.
		Albums.addPhoto(bob, "Colours", base + "cod.jpg", "Big cod", "0", "10.0", "20.0", true);
		// Choosing the menu item again makes the screen ask the server anew.
		menuItem(main, 5);
		waitUntil(() -> shown(main) instanceof CodFragment && shown(main).getView().findViewById(R.id.likeUnlike) != null);
		View screen = shown(main).getView();
		// The heading joins the owner's name and status with a line break.
		assertEquals("bob\nOut at sea", ((TextView) screen.findViewById(R.id.heading)).getText().toString());
		screen.findViewById(R.id.likeUnlike).performClick();
		waitUntil(() -> "1".equals(((TextView) screen.findViewById(R.id.likeunlikelist)).getText().toString()));
		// The server's photo map is read under its lock, since the app's request threads change
		// it.
		synchronized (server) {
			assertEquals("1", bob.photos.get(0).get("likecount"));
		}
	}

	// ------------------------------------------------------------------------------------------------

	private static Feeds.Post post(User by, String privacy, String lat, String lon, String text, String... images) {
		// The text item always comes first, then one image item per URL, each using the same URL
		// as its own thumbnail.
		List<Json> content = new ArrayList<Json>();
		content.add(new Json().put("walltype", "text").put("data", text));
		for (String image : images)
			content.add(new Json().put("walltype", "image").put("data", image).put("imagethumb", image));
		// The post is stored on the server as a "wallpost" and returned so callers can move its
		// timestamp.
		return Feeds.post(by, "wallpost", privacy, lat, lon, content);
	}

	/** A user the stand-in holds who is a friend of the given one. */
	private User friendOf(User user, String name) {
		// Every helper user has the same password; names make their e-mails unique within a test.
		User friend = registered(name + "@example.com", name, "secret");
		befriend(user, friend);
		return friend;
	}

	/** The list of the home feed now showing. */
	private static PullToRefreshListView feedList(NorrinoMainActivity main) {
		// Looks the list up in the fragment shown now, so it stays right after the main screen
		// swaps fragments.
		return (PullToRefreshListView) shown(main).getView().findViewById(R.id.feedList);
	}

	/** Taps the row of a list that shows this text. */
	private static void tapRow(PullToRefreshListView list, String text) {
		// Only rows on screen are searched, so the text must be visible; a null row here fails the
		// tap.
		View row = row(list, text);
		// The position comes from the list for the row view, so header rows are counted in it as
		// the list expects.
		list.getRefreshableView().performItemClick(row, list.getRefreshableView().getPositionForView(row), 0);
	}

	/** The privacy icon of the list row that shows this text, 0 if none does. */
	private static int privacyIcon(PullToRefreshListView list, String text) {
		View row = row(list, text);
		// The drawable's resource id tells the pending, friends and public icons apart.
		return row == null ? 0 : shadowOf(((ImageView) row.findViewById(R.id.feedPrivacy)).getDrawable()).getCreatedFromResId();
	}

	/** The feed items the stand-in holds of a user, as it sends them. */
	private String held(User user, User viewer) {
		// The server's threads change the posts list, so it is read under the same lock they use.
		synchronized (server) {
			List<Json> items = new ArrayList<Json>();
			for (Feeds.Post p : Feeds.posts(user))
				items.add(Feeds.item(p, viewer));
			return items.toString();
		}
	}

	/** Whether the main screen shows its loading animation. */
	private static boolean loading(NorrinoMainActivity main) {
		return main.findViewById(R.id.fishLoaderImage) != null;
	}

	/** The outbox service's start that the app asked for since the last one, or null. */
	private static Intent sendPendingPostsStart() {
		// Started services are taken off Robolectric's queue one by one until the outbox service
		// or the end; other services started meanwhile are dropped.
		Intent service;
		do
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (service != null && !service.getComponent().getClassName().equals(SendPendingPosts.class.getName()));
		return service;
	}

	private static boolean startedSendPendingPosts() {
		return sendPendingPostsStart() != null;
	}

	/** Runs the outbox service that the app started, as the system would; fails if the app started none. */
	private static void runSendPendingPosts() {
		Intent service = sendPendingPostsStart();
		assertTrue("SendPendingPosts started", service != null);
		// create then startCommand with flags 0 and start id 1 runs the service's start path the
		// way the system would.
		Robolectric.buildService(SendPendingPosts.class, service).create().startCommand(0, 1);
	}

	/** Turns the device's network (wifi; mobile stays off) on or off. */
	private static void network(boolean up) {
		// Both wifi and mobile are set each time, so a change from a previous call never leaves a
		// stale network behind.
		ShadowConnectivityManager shadow = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(up ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadow.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadow.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		// A null active network is what the app sees as no connection.
		shadow.setActiveNetworkInfo(up ? wifi : null);
	}

	/** The row of a list that shows this text, or null. */
	private static View row(PullToRefreshListView list, String text) {
		ListView rows = list.getRefreshableView();
		// getChildCount covers only the row views laid out now, so an off-screen row yields null.
		for (int i = 0; i < rows.getChildCount(); i++)
			if (texts(rows.getChildAt(i)).contains(text))
				return rows.getChildAt(i);
		return null;
	}

	/** The feed rows a pull-to-refresh list holds (its headers not counted). */
	private static int rows(PullToRefreshListView list) {
		ListView rows = list.getRefreshableView();
		// A list with no adapter yet counts as empty rather than failing.
		return rows.getAdapter() == null ? 0 : rows.getAdapter().getCount() - rows.getHeaderViewsCount();
	}

	/** Points the app at a port where nothing listens: the stand-in cannot be reached. */
	private static void unreachable() throws Exception {
		// Port 0 asks the system for a free loopback port; closing the socket right away leaves
		// nothing listening there, so connections are refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.close();
		System.setProperty("norrino.server", "http://127.0.0.1:" + socket.getLocalPort());
	}

	/** A pull of 200px down from the start (or up from the end) of a pull-to-refresh list. */
	static void pull(PullToRefreshListView view, boolean down) {
		// x and y start in the middle and 10px inside the edge; d is 200 down or -200 up, so a
		// pull up on an 800px-high list moves from y 790 to 770 and then 590.
		float x = view.getWidth() / 2, y = down ? 10 : view.getHeight() - 10, d = down ? 200 : -200;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The small first move lets the list detect the drag before the full move, then the finger
		// is lifted there.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y + d / 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + d, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y + d, 0));
	}

	/** A tap on GetLocationFromMap's map at a point. */
	private static void tapMap(Activity activity, LatLng at) {
		SupportMapFragment fragment = (SupportMapFragment) ((FragmentActivity) activity)
				.getSupportFragmentManager().findFragmentById(R.id.getLocationFromMapContainer);
		// The map's projection turns the coordinates into the screen point the touch events
		// target.
		Point p = fragment.getMap().getProjection().toScreenLocation(at);
		View view = fragment.getView();
		long t = SystemClock.uptimeMillis();
		// A down and up at the same point 50ms apart make a tap rather than a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
	}
}

