package com.norrino.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Calendar and event paths of the backend stand-in (see BackendServer): what happened on which day (events, anchors,
 * trophies, saved locations, photos), events (create, edit, delete, invite, accept, leave) and the event lists.
 */
public class Calendar {
	public static class Event {
		public final long id = ++Feeds.ids, cid = ++Feeds.ids;
		public final User owner;
		public long date;
		public String name, desc, privacy, lat = "", lon = "", image = "", audio = "";
		public final Set<Integer> invited = new LinkedHashSet<Integer>(), accepted = new LinkedHashSet<Integer>();

		Event(User owner) {
			this.owner = owner;
		}
	}

	/** Each user's own events. */
	static final Map<User, List<Event>> events = new WeakHashMap<User, List<Event>>();

	static void routes(final BackendServer s) {
		s.signedIn("/norrino/calendarDetails.php", "token", (q, u) -> {
			User o = q.get("uid").isEmpty() ? u : s.userById(q.get("uid"));
			if (o == null)
				return BackendServer.error(Feeds.NOT_FOUND);
			List<String> event = new ArrayList<String>(), anchor = new ArrayList<String>(), trophy = new ArrayList<String>(),
					location = new ArrayList<String>(), photo = new ArrayList<String>();
			for (Event e : events(s, u, o))
				event.add(e.date + "");
			for (Maps.Spot a : Maps.spots(Maps.anchors, o))
				if (Feeds.canSee(u, o, a.privacy))
					anchor.add(a.timestamp + "");
			for (Maps.Spot l : Maps.spots(Maps.locations, o))
				if (Feeds.canSee(u, o, l.privacy))
					location.add(l.timestamp + "");
			for (Map<String, String> p : Albums.photos(u, o, p -> true))
				("1".equals(p.get("trophy")) ? trophy : photo).add(p.get("timestamp"));
			return new Json().put("status", "success").put("message", "calendarDetails").put("data", new Json()
					.put("event", event).put("anchor", anchor).put("trophy", trophy).put("location", location)
					.put("photo", photo)).toString();
		});
		s.signedIn("/norrino/eventdetails_timestamp.php", "token", (q, u) -> {
			User o = q.get("uid").isEmpty() ? u : s.userById(q.get("uid"));
			if (o == null)
				return BackendServer.error(Feeds.NOT_FOUND);
			List<Json> data = new ArrayList<Json>();
			for (Event e : events(s, u, o))
				if (e.date >= Feeds.num(q.get("start")) && e.date <= Feeds.num(q.get("end")))
					data.add(json(s, e, u));
			return new Json().put("message", "eventdetails_timestamp").put("data", data).toString();
		});
		s.signedIn("/norrino/listEvent.php", "user_token_id", (q, u) -> {
			// type 1 upcoming, 2 past, 3 those one is invited to
			String type = q.get("type");
			List<Event> list = new ArrayList<Event>();
			for (User o : s.users.values())
				for (Event e : events(o))
					if (type.equals("3") ? e.invited.contains(u.uid)
							: canSee(u, e) && (e.date >= Feeds.now()) == type.equals("1"))
						list.add(e);
			// the page nearest the timestamp (now for the first page): orderby "1" those after it, "0" those before
			long t = Feeds.num(q.get("timestamp")), from = t == 0 ? Feeds.now() : t;
			if (t != 0)
				list.removeIf(e -> q.get("orderby").equals("1") ? e.date <= t : e.date >= t);
			list.sort((a, b) -> Long.compare(Math.abs(a.date - from), Math.abs(b.date - from)));
			List<Json> data = new ArrayList<Json>();
			for (Event e : list.subList(0, Math.min(list.size(), (int) Feeds.num(q.get("limit")))))
				data.add(json(s, e, u));
			return new Json().put("message", "listEvent").put("data", data).toString();
		});
		s.signedIn("/service/createEvent.php", "user_token_id", (q, u) -> {
			Event e = new Event(u);
			edit(s, q, e);
			for (User f : Feeds.users(s, q.get("friend")))
				if (f != u && e.invited.add(f.uid))
					Notifications.add(f, u, "event", Collections.singletonMap("itemid", e.id + ""));
			events(u).add(e);
			Feeds.owners.put(e.cid + "", u);
			return new Json().put("message", "createEvent").put("data", json(s, e, u)).toString();
		});
		s.signedIn("/service/editEvent.php", "user_token_id", (q, u) -> {
			Event e = event(s, q.get("eventid"));
			if (e == null || e.owner != u)
				return BackendServer.error(Feeds.NOT_FOUND);
			edit(s, q, e);
			return new Json().put("message", "editEvent").put("data", json(s, e, u)).toString();
		});
		s.signedIn("/norrino/deleteEvent.php", "user_token_id", (q, u) -> {
			Event e = event(s, q.get("eventid"));
			if (e == null || e.owner != u)
				return BackendServer.error(Feeds.NOT_FOUND);
			events(u).remove(e);
			return new Json().put("message", "deleteEvent").toString();
		});
		s.signedIn("/norrino/acceptEvent.php", "user_token_id", (q, u) -> {
			Event e = event(s, q.get("eventid"));
			if (e == null || !e.invited.contains(u.uid))
				return BackendServer.error(Feeds.NOT_FOUND);
			e.accepted.add(u.uid);
			return new Json().put("message", "acceptEvent").toString();
		});
		s.signedIn("/norrino/rejectEvent.php", "user_token_id", (q, u) -> {
			Event e = event(s, q.get("eventid"));
			if (e == null || !e.invited.remove(u.uid))
				return BackendServer.error(Feeds.NOT_FOUND);
			e.accepted.remove(u.uid);
			return new Json().put("message", "rejectEvent").toString();
		});
		s.signedIn("/norrino/reinviteEvent.php", "user_token_id", (q, u) -> {
			Event e = event(s, q.get("eventid"));
			if (e == null || e.owner != u)
				return BackendServer.error(Feeds.NOT_FOUND);
			// new invitees are invited, pending ones reminded
			for (User f : Feeds.users(s, q.get("friendid")))
				if (f != u && !e.accepted.contains(f.uid)) {
					e.invited.add(f.uid);
					Notifications.add(f, u, "event", Collections.singletonMap("itemid", e.id + ""));
				}
			return new Json().put("message", "reinviteEvent").put("data", new Json().put("friends", friends(e))).toString();
		});
		s.signedIn("/norrino/eventFriendList.php", "user_token_id", (q, u) -> {
			Event e = event(s, q.get("eventid"));
			if (e == null || !canSee(u, e))
				return BackendServer.error(Feeds.NOT_FOUND);
			List<Json> list = new ArrayList<Json>();
			for (int uid : e.invited) {
				User f = s.users.get(uid);
				list.add(new Json().put("name", Feeds.name(f)).put("status", e.accepted.contains(uid) ? "1" : "0")
						.put("userthumb", f.userpic).put("uid", uid + "").put("fid", uid + ""));
			}
			return new Json().put("message", "eventFriendList").put("eventid", e.id + "").put("friendlist", list).toString();
		});
	}

	/** Adds an event of owner (as createEvent.php does), with these users invited. */
	public static Event add(User owner, String name, String desc, long date, String privacy, User... invited) {
		Event e = new Event(owner);
		e.name = name;
		e.desc = desc;
		e.date = date;
		e.privacy = privacy;
		for (User f : invited)
			e.invited.add(f.uid);
		events(owner).add(e);
		Feeds.owners.put(e.cid + "", owner);
		return e;
	}

	public static List<Event> events(User u) {
		return events.computeIfAbsent(u, k -> new ArrayList<Event>());
	}

	/** The events of o (own or invited to) that u may see. */
	static List<Event> events(BackendServer s, User u, User o) {
		List<Event> list = new ArrayList<Event>();
		for (User by : s.users.values())
			for (Event e : events(by))
				if ((by == o || e.invited.contains(o.uid)) && canSee(u, e))
					list.add(e);
		return list;
	}

	static Event event(BackendServer s, String id) {
		for (User by : s.users.values())
			for (Event e : events(by))
				if (id.equals(e.id + ""))
					return e;
		return null;
	}

	static boolean canSee(User u, Event e) {
		return e.invited.contains(u.uid) || Feeds.canSee(u, e.owner, e.privacy);
	}

	/** The fields that create and edit send. Picture and sound: a file, or (edit) the URL of the one kept. */
	static void edit(BackendServer s, BackendServer.Request q, Event e) {
		e.name = q.get("eventname");
		e.desc = q.get("eventdes");
		e.date = Feeds.num(q.get("date"));
		e.privacy = q.get("privacy");
		e.lat = q.get("lat");
		e.lon = q.get("lon");
		String image = s.saveFile(q, "eventimage"), audio = Feeds.saveAudio(s, q, "eventaudio");
		e.image = image != null ? image : q.get("eventimage");
		e.audio = audio != null ? audio : q.get("eventaudio");
	}

	static List<String> friends(Event e) {
		List<String> uids = new ArrayList<String>();
		for (int uid : e.invited)
			uids.add(uid + "");
		return uids;
	}

	/** An event as EventListParser and CreateEditEventParser read it, for viewer u. */
	static Json json(BackendServer s, Event e, User u) {
		String cid = e.cid + "";
		return new Json().put("eventowner", e.owner == u ? "1" : e.invited.contains(u.uid) ? "0" : "-1")
				.put("likestatus", Feeds.likeStatus(cid, u)).put("updatenotice", "0").put("eventid", e.id + "").put("cid", cid)
				.put("commentcount", Feeds.list(Feeds.comments, cid).size() + "")
				.put("likecount", Feeds.list(Feeds.likes, cid).size() + "").put("lat", e.lat).put("lon", e.lon)
				.put("eventname", e.name).put("eventdesc", e.desc).put("eventdate", e.date + "").put("privacy", e.privacy)
				.put("status", e.owner.status).put("username", e.owner.username).put("userthumb", e.owner.userpic)
				.put("eventthumb", e.image).put("detailimage", e.image).put("audiourl", e.audio).put("friends", friends(e))
				.put("eventowneraccept", e.owner == u || e.accepted.contains(u.uid) ? "1" : "0");
	}
}
