package com.norrino.norrino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norrino.backend.Messages;
import com.norrino.backend.User;
import com.norrino.norrino.album.RecordSoundFragment;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.messages.ComposeMessageFragment;
import com.norrino.norrino.messages.MessageFriendListFragment;
import com.norrino.norrino.messages.MessageListFragment;
import com.norrino.norrino.project.NorrinoMainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** The message jobs, from the app's start against the backend stand-in. */
public class MessagesTest extends AppTestBase {

	private NorrinoMainActivity main;

	@Test
	public void aTextOneFriendSendsTheOtherReads() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret"), bob = registered("bob@example.com", "bob", "secret");
		befriend(ann, bob);
		ListView list = openMessages(ann);
		assertEquals(0, rows(list));

		view(R.id.add).performClick();
		waitUntil(() -> shown(main) instanceof ComposeMessageFragment);
		((EditText) view(R.id.comment)).setText("Tight lines");
		view(R.id.post).performClick();
		// A post with no recipients is refused before its text is checked.
		assertEquals("Invite members to Message", alertText());
		dismissAlert();

		view(R.id.add_members).performClick();
		waitUntil(() -> shown(main) instanceof MessageFriendListFragment);
		ListView friends = (ListView) view(R.id.list);
		assertEquals("bob", text(friends, 0, R.id.frnd_name));
		click(friends, 0);
		view(R.id.re_invite).performClick();
		waitUntil(() -> shown(main) instanceof ComposeMessageFragment);
		AdapterView<?> recipients = (AdapterView<?>) view(R.id.horizontal_list);
		// The badge shows the count of chosen recipients.
		assertEquals("1", ((TextView) view(R.id.add_members)).getText().toString());
		click(recipients, 0);
		assertEquals("bob", text(recipients, 0, R.id.username));

		((EditText) view(R.id.comment)).setText(" ");
		// Text of only a space counts as empty.
		view(R.id.post).performClick();
		assertEquals("Empty Message", alertText());
		dismissAlert();
		((EditText) view(R.id.comment)).setText("Tight lines");
		view(R.id.post).performClick();
		ListView chat = chat();
		waitUntil(() -> rows(chat) == 1);
		assertEquals("You: Tight lines", text(chat, 0, R.id.username) + ": " + text(chat, 0, R.id.type_text));

		signOut();
		list = openMessages(bob);
		// The unread count in the menu drops to 0 once bob has opened the conversation.
		assertEquals("1", unread());
		assertEquals("ann", text(list, 0, R.id.username));
		assertEquals("ann: Tight lines", text(list, 0, R.id.msg_text));
		click(list, 0);
		waitUntil(() -> shown(main) instanceof ComposeMessageFragment);
		ListView read = chat();
		waitUntil(() -> rows(read) == 1);
		assertEquals("ann: Tight lines", text(read, 0, R.id.username) + ": " + text(read, 0, R.id.type_text));
		assertEquals("0", unread());
	}

	@Test
	public void aPhotoAndAVoiceMessageAreSentInAConversation() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		User ann = registered("ann@example.com", "ann", "secret"), bob = registered("bob@example.com", "bob", "secret");
		Messages.Chat chat = conversation(bob, "Where are they biting?", ann);
		ListView list = openMessages(ann);
		click(list, 0);
		// Waits for both the screen and its first loaded message.
		waitUntil(() -> shown(main) instanceof ComposeMessageFragment && rows(chat()) == 1);
		assertEquals("bob: Where are they biting?", text(chat(), 0, R.id.username) + ": " + text(chat(), 0, R.id.type_text));

		// a photo from the gallery, cropped
		view(R.id.add_options_box).performClick();
		view(R.id.gallery).performClick();
		pickAndCrop(main, Intent.ACTION_PICK, 60, 40);
		waitUntil(() -> rows(chat()) == 2);
		assertEquals("You", text(chat(), 1, R.id.username));
		Messages.Msg sent = chat.msgs.get(1);
		assertEquals("image", sent.type);
		byte[] jpeg = server.files.get(sent.image.substring(sent.image.lastIndexOf('/') + 1));
		// Java bytes are signed, so each is masked with 0xFF before combining; without the mask
		// 0xFF would sign-extend to -1. 0xFFD8 is the start-of-image marker that every JPEG begins
		// with.
		assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);

		// a voice message: recorded for a second, then done (a second after the photo by the stand-in's clock too: the
		// app orders a conversation by its timestamps, in whole seconds)
		waitUntil(() -> System.currentTimeMillis() / 1000 > chat.msgs.get(1).timestamp);
		view(R.id.add_options_box).performClick();
		view(R.id.audio).performClick();
		waitUntil(() -> shown(main) instanceof RecordSoundFragment);
		view(R.id.recordBtn).performClick();
		waitUntil(() -> ((TextView) view(R.id.durationTxt)).getText().toString().equals("1 seconds"));
		// what the microphone took, where the recorder writes it
		File recording = new File(Environment.getExternalStorageDirectory(), "Norrino/Audiorecording.mp4");
		byte[] voice = "a second of sound".getBytes();
		Files.write(recording.toPath(), voice);
		// Registers the recording as 1000 ms long so the media player can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new MediaInfo(1000, 0));
		view(R.id.recordBtn).performClick();
		view(R.id.doneBtn).performClick();
		// the screen reloads the conversation while the voice message is being sent: wait for the list to settle
		waitUntil(() -> shown(main) instanceof ComposeMessageFragment && rows(chat()) == 3
				&& row(chat(), 2).findViewById(R.id.soundAttBtn) != null);
		assertEquals(View.VISIBLE, row(chat(), 2).findViewById(R.id.soundAttBtn).getVisibility());
		sent = chat.msgs.get(2);
		assertEquals("audio", sent.type);
		assertArrayEquals(voice, server.files.get(sent.audio.substring(sent.audio.lastIndexOf('/') + 1)));
	}

	@Test
	public void conversationsListTenAtATimeAndAreDeletedFromOnesOwnListOnly() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret"), bob = registered("bob@example.com", "bob", "secret"),
				carl = registered("carl@example.com", "carl", "secret");
		conversation(bob, "Pike at the weir", ann);
		// With the first one, bob starts ten conversations and ann starts one more, eleven in all.
		// At ten to a page, the oldest one only shows after loading the next page.
		for (int i = 1; i <= 9; i++)
			conversation(bob, "Cast " + i, ann);
		Messages.Chat chat = conversation(ann, "Perch at the pier", carl);
		ListView list = openMessages(ann);
		assertEquals(10, rows(list));
		assertEquals("You: Perch at the pier", text(list, 0, R.id.msg_text));
		assertEquals("bob: Cast 1", text(list, 9, R.id.msg_text));
		// The next page loads by pulling at the end, so the list is first scrolled to its last
		// row.
		list.setSelection(list.getCount() - 1);
		waitUntil(() -> list.getLastVisiblePosition() == list.getCount() - 1);
		FeedsTest.pull((PullToRefreshListView) view(R.id.message_list), false);
		waitUntil(() -> rows(list) == 11);
		assertEquals("bob: Pike at the weir", text(list, 10, R.id.msg_text));

		view(R.id.edit).performClick();
		view(R.id.delete).performClick();
		assertEquals("No Message Selected.", alertText());
		dismissAlert();
		click(list, 0);
		view(R.id.delete).performClick();
		assertEquals("Are you sure you want to delete these messages.", alertText());
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		waitUntil(() -> rows(list) == 10);
		assertEquals("bob: Cast 9", text(list, 0, R.id.msg_text));
		// Deleting only hides the conversation from ann; carl still sees it.
		assertEquals(0, chat.shown(ann).size());
		assertEquals(1, chat.shown(carl).size());

		// a conversation arriving (in a later second) while one is selected: the selection stays with that one
		click(list, 0);
		// Waits for the wall clock to pass into a new second, so the next conversation's
		// whole-second timestamp is later than all the others' and sorts it first. In the same
		// second it would tie with them.
		for (long second = System.currentTimeMillis() / 1000; System.currentTimeMillis() / 1000 == second;)
			Thread.sleep(10);
		conversation(carl, "Zander at dusk", ann);
		list.setSelection(0);
		// The pull from the start only works once the list is back at its top.
		waitUntil(() -> list.getFirstVisiblePosition() <= list.getHeaderViewsCount());
		FeedsTest.pull((PullToRefreshListView) view(R.id.message_list), true);
		waitUntil(() -> rows(list) == 11);
		assertEquals("carl: Zander at dusk", text(list, 0, R.id.msg_text));
		click(list, 1);
		view(R.id.delete).performClick();
		// The earlier selection followed its conversation down to row 1, so tapping row 1 again
		// clears it and nothing is left selected.
		assertEquals("No Message Selected.", alertText());
	}

	@Test
	public void membersAreSeenByAllAndAddedByTheOneWhoStarted() throws Exception {
		User ann = registered("ann@example.com", "ann", "secret"), bob = registered("bob@example.com", "bob", "secret"),
				carl = registered("carl@example.com", "carl", "secret");
		befriend(ann, bob);
		befriend(ann, carl);
		conversation(bob, "Pike at the weir", ann);
		Messages.Chat chat = conversation(ann, "Perch at the pier", bob);
		ListView list = openMessages(ann);

		// bob started the other one: ann sees who is in it, and cannot add
		click(list, 1);
		waitUntil(() -> shown(main) instanceof ComposeMessageFragment && rows(chat()) == 1);
		// Bob is the only other member, so the badge shows 1.
		assertEquals("1", ((TextView) view(R.id.add_members)).getText().toString());
		view(R.id.add_members).performClick();
		waitUntil(() -> shown(main) instanceof MessageFriendListFragment && ((ListView) view(R.id.list)).getAdapter() != null);
		ListView members = (ListView) view(R.id.list);
		assertEquals(1, rows(members));
		assertEquals("bob", text(members, 0, R.id.frnd_name));
		// Only the starter of a conversation gets the footer for adding members.
		assertEquals(View.GONE, view(R.id.details_footer).getVisibility());

		// ann started this one: her friends, bob in it already, carl to add
		menuItem(main, 3);
		waitUntil(() -> shown(main) instanceof MessageListFragment && list().getEmptyView() != null);
		click(list(), 0);
		waitUntil(() -> shown(main) instanceof ComposeMessageFragment && rows(chat()) == 1);
		view(R.id.add_members).performClick();
		waitUntil(() -> shown(main) instanceof MessageFriendListFragment && ((ListView) view(R.id.list)).getAdapter() != null);
		assertEquals("Add members to conversation", ((TextView) view(R.id.re_invite)).getText().toString());
		ListView friends = (ListView) view(R.id.list);
		assertEquals("bob", text(friends, 0, R.id.frnd_name));
		assertEquals("carl", text(friends, 1, R.id.frnd_name));
		click(friends, 1);
		view(R.id.re_invite).performClick();
		waitUntil(() -> shown(main) instanceof ComposeMessageFragment && rows(chat()) == 2);
		assertEquals("2", ((TextView) view(R.id.add_members)).getText().toString());
		// Adding a member puts a status row in the conversation.
		assertEquals("ann added carl", text(chat(), 1, R.id.userstatus));
		assertEquals(Arrays.asList(ann, bob, carl), new ArrayList<User>(chat.members));
	}

	/** A conversation that from started with a text to the others, as the stand-in holds it. */
	private static Messages.Chat conversation(User from, String text, User... to) {
		// A linked set puts the starter first and drops a repeat of them in to; the member order
		// asserted later depends on this.
		Set<User> members = new LinkedHashSet<User>(Arrays.asList(from));
		members.addAll(Arrays.asList(to));
		Messages.Chat chat = Messages.start(from, members);
		chat.add(from, "text", text);
		return chat;
	}

	/**
	 * Signs in and opens the messages from the sliding menu: the conversation list once it has loaded (the screen sets
	 * its empty view then; the loader is no sign, as the main screen's feed stops it too when it ends).
	 */
	private ListView openMessages(User user) throws Exception {
		main = mainScreenOf(user);
		// Waits until the sign-in has stored this user's uid, so the messages opened next belong
		// to this user and not to whoever was signed in before.
		waitUntil(() -> String.valueOf(user.uid).equals(ParsedData.getInstance().getStringData("uid")));
		menuItem(main, 3);
		waitUntil(() -> shown(main) instanceof MessageListFragment && list().getEmptyView() != null);
		return list();
	}

	/** The conversation list that the message list screen shows. */
	private ListView list() {
		return ((PullToRefreshListView) view(R.id.message_list)).getRefreshableView();
	}

	/** The count of conversations with unread messages that the sliding menu shows. */
	private String unread() {
		// Row 3 of the sliding menu is the messages item that menuItem(main, 3) opens.
		return text((ListView) main.findViewById(R.id.mListView), 3, R.id.count);
	}

	/** Signs out from the sliding menu, confirming: the app closes the main screen for the public feed. */
	private void signOut() {
		menuItem(main, 19);
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok).performClick();
		waitUntil(main::isFinishing);
		// After signing out, the next screen started is the public feed.
		assertEquals(PublicFeed.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** The conversation the compose screen shows. */
	private ListView chat() {
		return ((PullToRefreshListView) view(R.id.message_chat_list)).getRefreshableView();
	}

	/**
	 * Looks the view up in whichever fragment the main screen is showing now, so the result
	 * changes as screens change.
	 */
	private View view(int id) {
		return shown(main).getView().findViewById(id);
	}

	/** How many rows a list has, leaving out its header and footer views. */
	private static int rows(AdapterView<?> list) {
		// A ListView adapter's count includes any header and footer views, so they are taken off;
		// other adapter views have none.
		int fixed = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() + ((ListView) list).getFooterViewsCount() : 0;
		return list.getAdapter().getCount() - fixed;
	}

	/** A row of a list (counted from 0 after its header views), as its adapter shows it. */
	private static View row(AdapterView<?> list, int row) {
		// Positions count the header views, so row 0 is the first position after them. A null
		// convert view makes the adapter build a fresh row.
		int position = row + (list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0);
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps a row of a list. */
	private static void click(AdapterView<?> list, int row) {
		int position = row + (list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0);
		// The item click takes the same header-inclusive position that a real tap would report to
		// the list's listener.
		list.performItemClick(row(list, row), position, 0);
	}

	/** The text of a view in a row of a list. */
	private static String text(AdapterView<?> list, int row, int id) {
		return ((TextView) row(list, row).findViewById(id)).getText().toString();
	}
}
