package com.norrino.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Map paths of the backend stand-in (see BackendServer): anglers nearby and who may see one's position, dropped
 * anchors, saved locations (each also a feed item of type anchor / location), and hot spots (where several anglers
 * are close together).
 */
public class Maps {
	/** No anchors (also: no hot spots). */
	static final String NO_ANCHORS = "999001";
	static final String NO_LOCATIONS = "100008";
	/** Anglers within this many km of each other make a hot spot. */
	static final double HOT_SPOT_KM = 1;

	/** An anchor or a saved location (privacy "0" public, "1" only me, "2" friends; timestamp in unix s). */
	public static class Spot {
		public final long id = ++Feeds.ids;
		public long timestamp = Feeds.now();
		public String lat, lon, privacy, name = "", desc = "", checkin = "0";
		/** Its feed item. */
		public Feeds.Post post;
	}

	static final Map<User, List<Spot>> anchors = new WeakHashMap<User, List<Spot>>(),
			locations = new WeakHashMap<User, List<Spot>>();
	/** When each user went invisible for 24 hours. */
	static final Map<User, Long> invisibleSince = new WeakHashMap<User, Long>();

	static void routes(final BackendServer s) {
		s.signedIn("/norrino/updateviewstatus.php", "token", (q, u) -> {
			if (q.get("type").equals("maps"))
				u.mapstatus = q.get("status");
			return new Json().put("message", "updateviewstatus").toString();
		});
		s.signedIn("/norrino/gps_privacy.php", "token", (q, u) -> {
			u.radar = q.get("under_radar");
			u.invisible24hr = q.get("go_invisible");
			invisibleSince.put(u, Feeds.now());
			return new Json().put("message", "Settings have been Updated").put("radar", u.radar)
					.put("24hrinvisible", u.invisible24hr).toString();
		});
		s.signedIn("/norrino/mapUserList.php", "user_token_id", (q, u) -> {
			List<Json> list = new ArrayList<Json>();
			for (User o : nearby(s, u, Feeds.num(u.radius)))
				if (o != u) // the app puts the user at its own fix
					list.add(new Json().put("uid", o.uid + "").put("friendstatus", friendStatus(u, o)).put("uname", o.username)
							.put("fname", o.fname).put("lname", o.lname).put("user_token_lat", o.lat)
							.put("user_token_lon", o.lon).put("userthumb", o.userpic).put("profilestatus", o.status));
			return new Json().put("message", "mapUserList").put("userlist", list).toString();
		});
		s.signedIn("/norrino/addanchor.php", "token", (q, u) -> {
			Spot a = anchor(u, q.get("lat"), q.get("lon"), q.get("privacy"));
			for (Integer friend : u.friends)
				Notifications.add(s.users.get(friend), u, "anchor", Collections.singletonMap("itemid", a.post.cid + ""));
			return done("anchorAdded", a);
		});
		s.routes.put("/norrino/getanchors_timestamp.php", q -> list(s, q, anchors, NO_ANCHORS));
		s.signedIn("/norrino/addlocation.php", "token", (q, u) -> done("addlocation",
				location(u, q.get("name"), q.get("desc"), q.get("lat"), q.get("lon"), q.get("privacy"), q.get("allowcheckin"))));
		s.routes.put("/norrino/getlocations_timestamp.php", q -> list(s, q, locations, NO_LOCATIONS));
		s.routes.put("/norrino/updatelocation.php", q -> {
			User u = s.user(q.get("token"));
			Spot l = u == null ? null : spot(u, locations, q.get("locationid"));
			if (l == null)
				return BackendServer.error(u == null ? BackendServer.BAD_TOKEN : Feeds.NOT_FOUND);
			l.name = q.get("name");
			l.desc = q.get("desc");
			l.privacy = q.get("privacy");
			l.checkin = q.get("allowcheckin");
			l.timestamp = Feeds.now();
			l.post.privacy = l.privacy;
			l.post.content = content(l);
			return done("updatelocation", l);
		});
		s.routes.put("/norrino/sharelocation.php", q -> {
			User u = s.user(q.get("token"));
			Spot l = u == null ? null : spot(u, locations, q.get("locationid"));
			if (l == null)
				return BackendServer.error(u == null ? BackendServer.BAD_TOKEN : Feeds.NOT_FOUND);
			share(u, l, q.get("privacy"));
			for (Integer friend : u.friends)
				Notifications.add(s.users.get(friend), u, "location", Collections.singletonMap("itemid", l.post.cid + ""));
			return done("sharelocation", l);
		});
		s.routes.put("/app/deletelocation.php", q -> {
			User u = s.user(q.get("token"));
			Spot l = u == null ? null : spot(u, locations, q.get("locationid"));
			if (l == null)
				return BackendServer.error(u == null ? BackendServer.BAD_TOKEN : Feeds.NOT_FOUND);
			spots(locations, u).remove(l);
			Feeds.posts(u).remove(l.post);
			return done("deletelocation", l);
		});
		s.routes.put("/api/cluster.php", q -> {
			User u = s.user(q.get("token"));
			if (u == null)
				return error(BackendServer.BAD_TOKEN);
			List<User> left = nearby(s, u, Feeds.num(q.get("radius")));
			List<Json> data = new ArrayList<Json>();
			while (!left.isEmpty()) {
				User first = left.get(0);
				List<String> uids = new ArrayList<String>();
				double lat = 0, lon = 0;
				for (User o : new ArrayList<User>(left))
					if (Feeds.km(first.lat, first.lon, o.lat, o.lon) <= HOT_SPOT_KM) {
						left.remove(o);
						uids.add(o.uid + "");
						lat += Double.parseDouble(o.lat) / uids.size() - lat / uids.size();
						lon += Double.parseDouble(o.lon) / uids.size() - lon / uids.size();
					}
				if (uids.size() > 1)
					data.add(new Json().put("users", String.join(",", uids)).put("lat", lat + "").put("lon", lon + "")
							.put("count", uids.size() + ""));
			}
			if (data.isEmpty())
				return error(NO_ANCHORS);
			return new Json().put("message", "cluster").put("data", data).toString();
		});
		for (String path : new String[] { "/api/hotspotuserlist.php", "/norrino/hotspotuserlist.php" })
			s.routes.put(path, q -> {
				User u = s.user(q.get("token"));
				if (u == null)
					return error(BackendServer.BAD_TOKEN);
				List<Json> data = new ArrayList<Json>();
				for (User o : Feeds.users(s, q.get("userlist")))
					if (shown(u, o))
						data.add(new Json().put("friendname", Feeds.name(o)).put("friendstatus", friendStatus(u, o))
								.put("uid", o.uid + "").put("lat", o.lat).put("lon", o.lon).put("userthumb", o.userpic));
				return new Json().put("message", "hotspotuserlist").put("data", data).toString();
			});
	}

	static List<Spot> spots(Map<User, List<Spot>> of, User u) {
		return of.computeIfAbsent(u, k -> new ArrayList<Spot>());
	}

	static Spot spot(User u, Map<User, List<Spot>> of, String id) {
		for (Spot l : spots(of, u))
			if (id.equals(l.id + ""))
				return l;
		return null;
	}

	/** The anchors u dropped, oldest first. */
	public static List<Spot> anchors(User u) {
		return spots(anchors, u);
	}

	/** The locations u saved, oldest first. */
	public static List<Spot> locations(User u) {
		return spots(locations, u);
	}

	/** An anchor u drops here now, and its feed item (as addanchor.php does; also test setup). */
	public static Spot anchor(User u, String lat, String lon, String privacy) {
		Spot a = add(u, anchors, lat, lon, privacy);
		a.post = Feeds.post(u, "anchor", a.privacy, a.lat, a.lon, new Json().put("anchor_lat", a.lat)
				.put("anchor_lon", a.lon).put("anchor_location", Feeds.place(a.lat, a.lon)));
		return a;
	}

	/** A location u saves now, and its feed item (as addlocation.php does; also test setup). */
	public static Spot location(User u, String name, String desc, String lat, String lon, String privacy, String checkin) {
		Spot l = add(u, locations, lat, lon, privacy);
		l.name = name;
		l.desc = desc;
		l.checkin = checkin;
		share(u, l, l.privacy);
		return l;
	}

	static Spot add(User u, Map<User, List<Spot>> of, String lat, String lon, String privacy) {
		Spot a = new Spot();
		a.lat = lat;
		a.lon = lon;
		a.privacy = privacy;
		spots(of, u).add(a);
		return a;
	}

	/** Puts a saved location in the feed (again, as a new item) with this privacy. */
	static void share(User u, Spot l, String privacy) {
		Feeds.posts(u).remove(l.post);
		l.post = Feeds.post(u, "location", privacy, l.lat, l.lon, content(l));
	}

	static Json content(Spot l) {
		return new Json().put("location_name", l.name).put("location_desc", l.desc)
				.put("loc_location", Feeds.place(l.lat, l.lon)).put("location_lat", l.lat).put("location_lon", l.lon);
	}

	/** The reply of the anchor/location changes (AddLocationDataParser reads the first item of an array). */
	static String done(String message, Spot l) {
		return "[" + new Json().put("message", message).put("status", "success").put("locationid", l.id + "") + "]";
	}

	/** The anchors or saved locations of a user (uid, else one's own) between start and end (s, or ms). */
	static String list(BackendServer s, BackendServer.Request q, Map<User, List<Spot>> of, String none) {
		User u = s.user(q.get("token"));
		if (u == null)
			return error(BackendServer.BAD_TOKEN);
		User o = q.get("uid").isEmpty() ? u : s.userById(q.get("uid"));
		if (o == null)
			return error(Feeds.NOT_FOUND);
		long start = Feeds.num(q.get("start")), end = q.get("end").equals("0") ? Long.MAX_VALUE : Feeds.num(q.get("end"));
		List<Json> data = new ArrayList<Json>();
		for (Spot l : spots(of, o))
			if (Feeds.canSee(u, o, l.privacy) && l.timestamp >= start && l.timestamp <= end) {
				Json j = new Json().put("id", l.id + "").put("timestamp", l.timestamp + "").put("lat", l.lat)
						.put("lon", l.lon).put("address", Feeds.place(l.lat, l.lon));
				data.add(of == anchors ? j : j.put("name", l.name).put("desc", l.desc).put("checkin", l.checkin)
						.put("privacy", l.privacy));
			}
		if (data.isEmpty())
			return error(none);
		return new Json().put("message", of == anchors ? "getanchors" : "getlocations").put("data", data).toString();
	}

	/** The error reply of the map lists, whose parsers read the code from "Error". */
	static String error(String code) {
		return new Json().put("message", "error").put("error", code).put("Error", code).toString();
	}

	/** The active users whose position u may see, within km of u (all when u's position is unknown), u first. */
	static List<User> nearby(BackendServer s, User u, double km) {
		List<User> list = new ArrayList<User>();
		for (User o : s.users.values())
			if (shown(u, o) && !o.lat.isEmpty() && (u.lat.isEmpty() || Feeds.km(u.lat, u.lon, o.lat, o.lon) <= km))
				list.add(o == u ? 0 : list.size(), o);
		return list;
	}

	/** Whether u may see where o is: o's radar 0 all, 1 nobody, 2 friends; and not invisible for 24 hours. */
	static boolean shown(User u, User o) {
		if (o.invisible24hr.equals("1") && Feeds.now() - invisibleSince.getOrDefault(o, 0L) >= 24 * 3600)
			o.invisible24hr = "0";
		return o == u || o.user_status.equals("1") && o.invisible24hr.equals("0")
				&& (o.radar.equals("0") || o.radar.equals("2") && u.friends.contains(o.uid));
	}

	/** 2 self, 1 friend, 3 followed, 0 other. */
	static String friendStatus(User u, User o) {
		return o == u ? "2" : u.friends.contains(o.uid) ? "1" : Friends.follows(u, o) ? "3" : "0";
	}
}
