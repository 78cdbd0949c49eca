/*
 * Tests the parsers, the shared data singletons and the friends database directly, without any
 * screen. The parsers are AsyncTasks run through run(), which waits for the background work and
 * then idles the main looper, so results are handed over before the asserts. Results arrive either
 * through a TaskResponseListener, which Result records, or as Handler messages. FeedsGlobalDataNew
 * and ParsedData are singletons whose contents outlast a single test, so the feed test clears its
 * data first.
 */
package com.norrino.norrino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import com.norrino.norrino.constants.NorrinoConstants.FeedsType;
import com.norrino.norrino.data.FeedsGlobalDataNew;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.database.FriendsDatabase;
import com.norrino.norrino.friends.Friend;
import com.norrino.norrino.interfaces.TaskResponseListener;
import com.norrino.norrino.parser.FeedParser;
import com.norrino.norrino.parser.JsonTag;
import com.norrino.norrino.parser.WholeJsonParser;
import com.norrino.norrino.utility.ParceableSparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data, parser and database layer that every screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	/** Runs an AsyncTask as the app does and delivers its result on the main thread. */
	static <P, R> void run(AsyncTask<P, ?, R> task, P... params) throws Exception {
		// get() blocks until the background work ends; the result is posted to the main looper,
		// which then has to be idled to deliver it.
		task.execute(params).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Only the last callback is kept: the outcome names which of the three methods ran and keeps
	 * its bundle.
	 */
	static class Result implements TaskResponseListener {
		String outcome;
		Bundle bundle;
		public void taskSuccess(int id, Bundle b) { outcome = "success"; bundle = b; }
		public void taskFailed(int id, Bundle b) { outcome = "failed"; bundle = b; }
		public void taskSpecial(int id, Bundle b) { outcome = "special"; bundle = b; }
	}

	@Test
	public void feedReplyBecomesFeedItemsNewestFirst() throws Exception {
		FeedsGlobalDataNew feeds = FeedsGlobalDataNew.getInstance();
		// The feed singleton may still hold items from another test, so it is emptied before the
		// counts are checked.
		feeds.removeData();
		Result result = new Result();
		// Item 7 has timestamp 100 and item 9 has 200, so newest first puts 9 at index 0; its
		// unknown type with a content array is read as a wall post.
		run(new FeedParser(result, 0, feeds), "{\"message\":\"feed\",\"data\":["
				+ "{\"cid\":\"7\",\"timestamp\":\"100\",\"type\":\"statusupdate\",\"content\":{\"status\":\"Fishing\"}},"
				+ "{\"cid\":\"9\",\"timestamp\":\"200\",\"type\":\"whatever\",\"content\":[{\"walltype\":\"text\",\"data\":\"Big pike\"}]}]}");
		assertEquals("success", result.outcome);
		assertEquals(2, feeds.getFeedDataSize());
		assertEquals(9, feeds.getFeedData(0).getCId());
		assertEquals(FeedsType.WALL_POST, feeds.getFeedData(0).getFeedType());
		assertEquals("Big pike", feeds.getFeedData(0).getContentText());
		assertEquals(FeedsType.STATUS_UPDATE, feeds.getFeedData(1).getFeedType());
		assertEquals("Fishing", feeds.getFeedData(1).getContentText());

		Result later = new Result();
		// An empty data array with id 2 gives the special outcome, with 9004 under "result".
		run(new FeedParser(later, 2, feeds), "{\"message\":\"feed\",\"data\":[]}");
		assertEquals("special", later.outcome);
		assertEquals(9004, later.bundle.getInt("result"));

		Result broken = new Result();
		// A reply that is not JSON ends in taskFailed.
		run(new FeedParser(broken, 0, feeds), "not json");
		assertEquals("failed", broken.outcome);
	}

	@Test
	public void wholeJsonParserStoresEveryTagOrReportsTheError() throws Exception {
		final Message[] got = new Message[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain(msg) copies the message, because the looper recycles the original
				// after handleMessage returns.
				got[0] = Message.obtain(msg);
			}
		};
		JsonTag tags = new JsonTag(new ArrayList<String>(Arrays.asList("fname", "radius")), null);
		// radius is preset, so its reset to "" shows that a tag missing from the reply is cleared,
		// not left as it was.
		ParsedData.getInstance().insertStringData("radius", "50");
		run(new WholeJsonParser(null, tags, handler), "{\"fname\":\"Ada\"}");
		assertEquals(9002, got[0].arg1);
		assertEquals("Ada", ParsedData.getInstance().getStringData("fname"));
		assertEquals("", ParsedData.getInstance().getStringData("radius"));

		// An error reply sends 9003 with the error code in its data and stores none of its tags:
		// fname keeps Ada.
		run(new WholeJsonParser(null, tags, handler), "{\"message\":\"error\",\"error\":\"100001\",\"fname\":\"Bob\"}");
		assertEquals(9003, got[0].arg1);
		assertEquals("100001", got[0].getData().getString("error"));
		assertEquals("Ada", ParsedData.getInstance().getStringData("fname"));
	}

	@Test
	public void friendsAreStoredUpdatedAndDeleted() {
		FriendsDatabase db = new FriendsDatabase(RuntimeEnvironment.getApplication());
		db.addFriend(new Friend("zed", "Zed", "Z", "http://x/z.jpg", "2", "1"));
		db.addFriend(new Friend("amy", "Amy", "A", "http://x/a.jpg", "1", "1"));
		// getAllFrnds puts amy before zed although zed was added first.
		assertEquals("amy", db.getAllFrnds().get(0).getuserName());
		// updateFriend returns the number of rows it changed, one here.
		assertEquals(1, db.updateFriend(new Friend("amy", "Amelia", "A", "http://x/a.jpg", "1", "0")));
		// Amy's row is found by "1", the id she was given.
		assertEquals("Amelia", db.getFriend("1").getFirstName());
		db.deleteFriend("2");
		assertNull(db.getFriend("2"));
		assertEquals(1, db.getAllFrnds().size());
	}

	@Test
	public void sortListOrdersByTheNumericFieldInPlace() {
		ParceableSparseArray list = new ParceableSparseArray();
		list.put(5, item("30"));
		list.put(3, item("100"));
		list.put(8, item("9"));
		// Putting key 3 again replaces its value: 100 becomes 20.
		list.put(3, item("20"));
		// With true the order is 30, 20, 9 (keys 5, 3, 8), so the timestamps are compared as
		// numbers; compared as strings, "9" would come first. With false the order reverses.
		list.sortList(true, "timestamp");
		assertEquals(Arrays.asList(5, 3, 8), keys(list));
		list.sortList(false, "timestamp");
		assertEquals(Arrays.asList(8, 3, 5), keys(list));
		assertEquals("20", list.get(3).get("timestamp"));
		list.delete(3);
		// Deleting a key keeps the remaining keys in their sorted order.
		assertEquals(Arrays.asList(8, 5), keys(list));
		assertEquals(-1, list.indexOfKey(3));
	}

	private static HashMap<String, Object> item(String timestamp) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("timestamp", timestamp);
		return map;
	}

	private static ArrayList<Integer> keys(ParceableSparseArray list) {
		ArrayList<Integer> keys = new ArrayList<Integer>();
		for (int i = 0; i < list.size(); i++)
			keys.add(list.keyAt(i));
		return keys;
	}
}
