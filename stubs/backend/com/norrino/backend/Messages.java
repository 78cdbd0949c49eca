package com.norrino.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Message paths of the backend stand-in (see BackendServer): conversations between two or more users (the id of one
 * is the id of its first message), their messages (text, picture, sound), who is in them, and deleting them from
 * one's list.
 */
public class Messages {
	public static class Msg {
		public final long id = ++Feeds.ids, timestamp = Feeds.now();
		public final User sender;
		public final String type;
		public String text = "", image = "", audio = "", lat = "", lon = "", mapStatus = "0", addressStatus = "0";

		Msg(User sender, String type) {
			this.sender = sender;
			this.type = type;
		}
	}

	public static class Chat {
		public final User creator;
		public final Set<User> members = new LinkedHashSet<User>();
		public final List<Msg> msgs = new ArrayList<Msg>();
		/** uid -&gt; id of the last message read, and of the last one before the user deleted the conversation. */
		final Map<Integer, Long> read = new HashMap<Integer, Long>(), cleared = new HashMap<Integer, Long>();

		Chat(User creator) {
			this.creator = creator;
		}

		public long id() {
			return msgs.get(0).id;
		}

		/** Adds a message that a member sends (e.g. as a test's setup): the sender has read it. */
		public Msg add(User sender, String type, String text) {
			Msg m = new Msg(sender, type);
			m.text = text;
			msgs.add(m);
			read.put(sender.uid, m.id);
			return m;
		}

		/** The messages that u sees: those since u last deleted the conversation. */
		public List<Msg> shown(User u) {
			List<Msg> list = new ArrayList<Msg>();
			for (Msg m : msgs)
				if (m.id > cleared.getOrDefault(u.uid, 0L))
					list.add(m);
			return list;
		}

		boolean unread(User u) {
			Msg last = msgs.get(msgs.size() - 1);
			return last.sender != u && last.id > read.getOrDefault(u.uid, 0L) && !shown(u).isEmpty();
		}
	}

	/** The conversations, by the user who started them. */
	static final Map<User, List<Chat>> chats = new WeakHashMap<User, List<Chat>>();

	static void routes(final BackendServer s) {
		s.signedIn("/norrino/messageList.php", "user_token_id", (q, u) -> {
			List<Chat> list = new ArrayList<Chat>();
			for (Chat c : chats(s, u))
				if (!c.shown(u).isEmpty())
					list.add(c);
			// newest first, in the order the app pages by: the time of the last message, then the conversation's id
			list.sort((a, b) -> last(a).timestamp != last(b).timestamp ? Long.compare(last(b).timestamp, last(a).timestamp)
					: Long.compare(b.id(), a.id()));
			List<Json> data = new ArrayList<Json>();
			for (Chat c : Feeds.page(list, c -> last(c).timestamp, c -> c.id(), q, "msgid")) {
				List<User> others = new ArrayList<User>(c.members);
				others.remove(u);
				List<String> pics = new ArrayList<String>();
				for (User o : others)
					pics.add(o.userpic);
				Msg m = last(c);
				data.add(new Json().put("creatorimage", c.creator.userpic).put("count", others.size() + "")
						.put("userpic", pics.get(0)).put("userpicarray", pics).put("msgid", c.id() + "")
						.put("sender", Feeds.name(others.get(0))).put("uid", others.get(0).uid + "").put("msgcontent", m.text)
						.put("timestamp", m.timestamp + "").put("readstatus", c.unread(u) ? "0" : "1")
						.put("lastsendername", Feeds.name(m.sender)).put("arrowflag", m.sender == u ? "1" : "0")
						.put("type", m.type.equals("userstatus") ? "TEXT" : m.type.toUpperCase()));
			}
			return new Json().put("message", "messageList").put("messagecount", count(s, u) + "").put("data", data).toString();
		});
		s.signedIn("/norrino/messageDetails.php", "user_token_id", (q, u) -> {
			Chat c = chat(s, u, q.get("msgid"));
			if (c == null)
				return BackendServer.error(Feeds.NOT_FOUND);
			List<Msg> list = c.shown(u);
			Collections.reverse(list);
			List<Json> data = new ArrayList<Json>();
			for (Msg m : Feeds.page(list, m -> m.timestamp, m -> m.id, q, "lastmsgid"))
				data.add(0, json(m));
			c.read.put(u.uid, last(c).id);
			u.messagecount = count(s, u);
			return new Json().put("message", "messageDetails").put("count", c.members.size() + "").put("msgid", c.id() + "")
					.put("messagecount", u.messagecount + "").put("data", data).toString();
		});
		s.signedIn("/norrino/messageCreate.php", "user_token_id", (q, u) -> {
			Chat c = chat(s, u, q.get("parent_id"));
			if (c == null) {
				// a new conversation, or the one these users already have (unless u deleted it: the app takes the
				// first message it gets back as the conversation's id)
				Set<User> members = new LinkedHashSet<User>(Collections.singleton(u));
				members.addAll(Feeds.users(s, q.get("friendid")));
				if (members.size() < 2)
					return BackendServer.error(Feeds.NOT_FOUND);
				for (Chat old : chats(s, u))
					if (old.members.equals(members) && !old.cleared.containsKey(u.uid))
						c = old;
				if (c == null)
					c = start(u, members);
			}
			String image = s.saveFile(q, "messageimage"), audio = Feeds.saveAudio(s, q, "messageaudio");
			Msg m = c.add(u, image != null ? "image" : audio != null ? "audio" : "text", q.get("message"));
			m.image = image == null ? "" : image;
			m.audio = audio == null ? "" : audio;
			m.lat = q.get("lat");
			m.lon = q.get("lon");
			m.mapStatus = q.get("map_status");
			m.addressStatus = q.get("address_status");
			for (User o : c.members) {
				o.messagecount = count(s, o);
				Notifications.add(o, u, "message", Collections.singletonMap("msgid", c.id() + ""));
			}
			List<Json> previous = new ArrayList<Json>();
			for (Msg n : c.shown(u))
				if (n.id > Feeds.num(q.get("msgid")))
					previous.add(json(n));
			return new Json().put("message", "messageCreate").put("previousmessage", previous).toString();
		});
		s.signedIn("/norrino/deletemessage.php", "token", (q, u) -> {
			List<String> ids = new ArrayList<String>();
			for (Object id : (List<?>) Feeds.parse(q.get("msgids"))) {
				Chat c = chat(s, u, id.toString());
				if (c != null) {
					c.cleared.put(u.uid, last(c).id);
					ids.add(id.toString());
				}
			}
			u.messagecount = count(s, u);
			return new Json().put("message", "deletemessage").put("msgids", ids).toString();
		});
		s.signedIn("/app/messageRecipient.php", "user_token_id", (q, u) -> {
			Chat c = chat(s, u, q.get("msgid"));
			if (c == null)
				return BackendServer.error(Feeds.NOT_FOUND);
			List<Json> data = new ArrayList<Json>();
			for (User o : c.members)
				if (o != u)
					data.add(new Json().put("fid", o.uid + "").put("username", o.username).put("fname", o.fname)
							.put("lname", o.lname).put("userthumb", o.userpic).put("profilestatus", o.status));
			return new Json().put("message", "messageRecipient").put("initiator", c.creator.uid + "").put("data", data)
					.toString();
		});
		s.signedIn("/app/addfriendtomessage.php", "user_token_id", (q, u) -> {
			Chat c = chat(s, u, q.get("msgid"));
			if (c == null)
				return BackendServer.error(Feeds.NOT_FOUND);
			for (User o : Feeds.users(s, q.get("friendid")))
				if (c.members.add(o)) {
					c.add(u, "userstatus", Feeds.name(u) + " added " + Feeds.name(o));
					o.messagecount = count(s, o);
					Notifications.add(o, u, "message", Collections.singletonMap("msgid", c.id() + ""));
				}
			return new Json().put("message", "addfriendtomessage").put("count", c.members.size() + "").toString();
		});
	}

	/** A new conversation that u starts with these members (u among them); it lists once it has a message. */
	public static Chat start(User u, Set<User> members) {
		Chat c = new Chat(u);
		c.members.addAll(members);
		chats.computeIfAbsent(u, k -> new ArrayList<Chat>()).add(c);
		return c;
	}

	/** The conversations u is in. */
	static List<Chat> chats(BackendServer s, User u) {
		List<Chat> list = new ArrayList<Chat>();
		for (User by : s.users.values())
			for (Chat c : chats.getOrDefault(by, Collections.<Chat>emptyList()))
				if (c.members.contains(u))
					list.add(c);
		return list;
	}

	static Chat chat(BackendServer s, User u, String id) {
		for (Chat c : chats(s, u))
			if (id.equals(c.id() + ""))
				return c;
		return null;
	}

	static Msg last(Chat c) {
		return c.msgs.get(c.msgs.size() - 1);
	}

	/** How many of u's conversations have a message u has not read. */
	static int count(BackendServer s, User u) {
		int n = 0;
		for (Chat c : chats(s, u))
			if (c.unread(u))
				n++;
		return n;
	}

	static Json json(Msg m) {
		return new Json().put("lat", m.lat).put("lon", m.lon).put("loc", Feeds.place(m.lat, m.lon))
				.put("map_status", m.mapStatus).put("address_status", m.addressStatus).put("senderid", m.sender.uid + "")
				.put("msgid", m.id + "").put("msgtext", m.text).put("type", m.type).put("sendername", Feeds.name(m.sender))
				.put("audiourl", m.audio).put("imageurl", m.image).put("timestamp", m.timestamp + "");
	}
}
