package com.norrino.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Notification paths of the backend stand-in (see BackendServer): the list of a user's notifications and the details
 * of the item one names; add() is what the other paths call when something happens to a user.
 */
public class Notifications {
	/**
	 * type (as the app's UtilityFunctions.getNotificationType maps them) -&gt; { the notification setting that turns it
	 * off (null: none), the text after the sender's name }.
	 */
	static final Map<String, String[]> KINDS = new HashMap<String, String[]>();
	static {
		String[] kinds = { "photo", "photo", "added a new photo", "message", null, "sent you a message", "like", "like",
				"liked your post", "comment", "comment", "commented on your post", "status", "status",
				"updated the status", "anchor", "anchor", "dropped an anchor", "event", "events",
				"invited you to an event", "friendrequest", "friend_request", "sent you a friend request", "hotspot",
				"hotspots", "is at a hot spot", "wallpost", "status", "posted on the wall", "friendaccept",
				"friend_request", "accepted your friend request", "subscribe", null, "started following you", "tag", "photo",
				"tagged you in a photo", "location", null, "shared a location", "privacyfriends", null,
				"changed the privacy of a post to friends", "privacyprivate", null, "changed the privacy of a post to private" };
		for (int i = 0; i < kinds.length; i += 3)
			KINDS.put(kinds[i], new String[] { kinds[i + 1], kinds[i + 2] });
	}
	/** The keys of a notification that the app reads inside its "content". */
	static final String[] CONTENT = { "message", "msgid", "itemid", "notiid", "count" };

	/**
	 * Notifies to that from did something of this type (e.g. "like", "comment", "friendrequest", "message"); content
	 * holds itemid (the cid, photo id or event id it is about), msgid, count and, if wanted, the message text. Nothing
	 * happens when to is from or to has turned this kind off.
	 */
	public static void add(User to, User from, String type, Map<String, String> content) {
		String[] kind = KINDS.get(type);
		if (to == from || kind[0] != null && "0".equals(to.notificationSettings.get(kind[0])))
			return;
		Map<String, String> n = new HashMap<String, String>(content);
		n.put("uid", String.valueOf(from.uid));
		n.put("type", type);
		n.put("timestamp", String.valueOf(Settings.now()));
		n.put("read_status", "0");
		n.put("notiid", String.valueOf(to.notifications.size() + 1));
		n.putIfAbsent("message", from.username + " " + kind[1]);
		// the app opens a message notification by its itemid
		if (type.equals("message"))
			n.putIfAbsent("itemid", n.get("msgid"));
		to.notifications.add(n);
		to.notificationcount++;
	}

	/** Notifies each friend of from about an item (e.g. a public status update). */
	static void toFriends(BackendServer s, User from, String type, String itemid) {
		for (int uid : from.friends)
			add(s.users.get(uid), from, type, Collections.singletonMap("itemid", itemid));
	}

	static void routes(final BackendServer s) {
		s.signedIn("/app/notifications.php", "user_token_id", (q, u) -> {
			List<Json> data = new ArrayList<Json>();
			for (Map<String, String> n : u.notifications) {
				User from = s.userById(n.get("uid"));
				Json content = new Json();
				for (String key : CONTENT)
					content.put(key, n.getOrDefault(key, ""));
				data.add(0, new Json().put("uid", from.uid).put("type", n.get("type")).put("timestamp", n.get("timestamp"))
						.put("read_status", n.get("read_status")).put("username", from.username)
						.put("userthumb", from.userpic).put("fname", from.fname).put("lname", from.lname)
						.put("content", content));
				// listed = seen
				n.put("read_status", "1");
			}
			u.notificationcount = 0;
			return new Json().put("message", "notifications").put("notificationcount", u.notificationcount)
					.put("data", data).toString();
		});
		s.signedIn("/app/noti_details.php", "user_token_id", (q, u) -> {
			for (Map<String, String> n : u.notifications)
				if (n.get("notiid").equals(q.get("notiid")) && n.put("read_status", "1").equals("0"))
					u.notificationcount--;
			// an event (EventListParser) or else the feed item the notification is about
			List<Json> data = new ArrayList<Json>();
			Calendar.Event e = q.get("type").equals("event") ? Calendar.event(s, q.get("itemid")) : null;
			Feeds.Post p = Feeds.post(s, q.get("itemid"));
			if (e != null && Calendar.canSee(u, e))
				data.add(Calendar.json(s, e, u));
			else if (p != null && Feeds.canSee(u, p))
				data.add(Feeds.item(p, u));
			return new Json().put("message", "noti_details").put("data", data).toString();
		});
	}
}
