package com.norrino.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.ToLongFunction;

/**
 * Feed paths of the backend stand-in (see BackendServer): wall posts, the home feed (own posts, friends' and followed
 * users'), one user's feed, the public feed around a place, and the comments and likes of anything with a cid (feed
 * items, photos, events). Also the helpers the other areas share (paging, distance, reading JSON sent in a field).
 */
public class Feeds {
	/** The item (cid, photo, event, album, location...) does not exist or is not the user's. */
	static final String NOT_FOUND = "100040";

	/** A feed item. */
	public static class Post {
		public final long cid = ++ids;
		public final User by;
		public final String type;
		public long timestamp = now();
		public String privacy, lat, lon, address, addressStatus = "0", code = "";
		/** A Json, or a list of Json for wallpost, trophy and friend items. */
		public Object content;

		Post(User by, String type, String privacy, String lat, String lon, Object content) {
			this.by = by;
			this.type = type;
			this.privacy = privacy;
			this.lat = lat;
			this.lon = lon;
			this.content = content;
			address = place(lat, lon);
		}
	}

	/** A like (text = like type) or a comment. */
	static class Reply {
		final int id = (int) ++ids;
		final User by;
		final long timestamp = now();
		String text, lat = "", lon = "", addressStatus = "0";

		Reply(User by, String text) {
			this.by = by;
			this.text = text;
		}
	}

	/** Ids of everything the stand-in's areas create (unique, so that a cid names one thing). */
	static long ids;
	/** Each user's feed items, newest last. */
	static final Map<User, List<Post>> posts = new WeakHashMap<User, List<Post>>();
	/** cid -&gt; owner, likes, comments. */
	static final Map<String, User> owners = new HashMap<String, User>();
	static final Map<String, List<Reply>> likes = new HashMap<String, List<Reply>>(), comments = new HashMap<String, List<Reply>>();

	static void routes(final BackendServer s) {
		s.signedIn("/norrino/wallpost.php", "token", (q, u) -> {
			if (u.user_status.equals("3"))
				return new Json().put("message", "Unauthorized").toString();
			for (Post p : posts(u))
				if (!q.get("code").isEmpty() && q.get("code").equals(p.code))
					// a post sent again after its reply was lost
					return new Json().put("message", "wallpost").toString();
			boolean trophy = q.get("trophy").equals("1");
			String text = "";
			List<Json> content = new ArrayList<Json>();
			for (Object o : (List<?>) parse(q.get("data"))) {
				Map<?, ?> part = (Map<?, ?>) o;
				String url = "audio".equals(part.get("type")) ? saveAudio(s, q, (String) part.get("keyval"))
						: s.saveFile(q, (String) part.get("keyval"));
				if ("text".equals(part.get("type")))
					content.add(new Json().put("walltype", "text").put("data", text = (String) part.get("data")));
				else if (url != null && "image".equals(part.get("type"))) {
					Map<String, String> photo = Albums.addPhoto(u, "Colours", url, text, q.get("privacy"), q.get("lat"),
							q.get("lon"), trophy);
					content.add(new Json().put("walltype", "image").put("data", url).put("imagethumb", url)
							.put("userPhotosId", photo.get("id")));
				} else if (url != null)
					content.add(new Json().put("walltype", "audio").put("audio", url));
			}
			Post p = post(u, trophy ? "trophy" : "wallpost", q.get("privacy"), q.get("lat"), q.get("lon"), content);
			p.addressStatus = q.get("address");
			p.code = q.get("code");
			if (!q.get("lat").isEmpty()) {
				u.lat = q.get("lat");
				u.lon = q.get("lon");
			}
			for (Integer friend : u.friends)
				if (canSee(s.users.get(friend), p))
					Notifications.add(s.users.get(friend), u, "wallpost", Collections.singletonMap("itemid", p.cid + ""));
			return new Json().put("message", "wallpost").toString();
		});
		s.signedIn("/norrino/feed.php", "user_token_id", (q, u) -> {
			if (u.user_status.equals("3"))
				return new Json().put("message", "Unauthorized").toString();
			List<Post> seen = new ArrayList<Post>();
			for (User by : s.users.values())
				for (Post p : posts(by))
					if (by == u || canSee(u, p) && (u.friends.contains(by.uid) || Friends.follows(u, by)))
						seen.add(p);
			return feed(u, seen, q);
		});
		s.signedIn("/norrino/friendFeed.php", "user_token_id", (q, u) -> {
			User by = s.userById(q.get("uid"));
			if (by == null)
				return BackendServer.error(NOT_FOUND);
			List<Post> seen = new ArrayList<Post>();
			for (Post p : posts(by))
				if (canSee(u, p))
					seen.add(p);
			return feed(u, seen, q);
		});
		s.routes.put("/feeds/publicFeed.php", q -> {
			// no token: anyone may look at the public posts within rad km of lat, lon
			List<Post> seen = new ArrayList<Post>();
			for (User by : s.users.values())
				for (Post p : posts(by))
					if (p.privacy.equals("0") && !p.lat.isEmpty() && km(p.lat, p.lon, q.get("lat"), q.get("lon")) <= num(q.get("rad")))
						seen.add(p);
			return feed(null, seen, q);
		});
		s.routes.put("/norrino/listComment.php", q -> replies(s, q, comments, "commentid", "commentcount", "result"));
		s.routes.put("/norrino/listLike.php", q -> replies(s, q, likes, "likeid", "likecount", "result"));
		s.signedIn("/norrino/comment.php", "token", (q, u) -> {
			String cid = q.get("cid");
			Reply r = new Reply(u, q.get("comment"));
			if (!q.get("lat").isEmpty()) {
				r.lat = q.get("lat");
				r.lon = q.get("lon");
			}
			r.addressStatus = q.get("address_status");
			list(comments, cid).add(r);
			counted(s, cid);
			if (owners.containsKey(cid))
				Notifications.add(owners.get(cid), u, "comment", Collections.singletonMap("itemid", cid));
			// the reply holds the comments after the last one the app has
			q.fields.put("orderby", "1");
			return replies(s, q, comments, "commentid", "commentcount", "result");
		});
		s.signedIn("/norrino/like.php", "token", (q, u) -> {
			String cid = q.get("cid");
			list(likes, cid).removeIf(r -> r.by == u);
			if (!q.get("liketype").equals("0")) {
				list(likes, cid).add(new Reply(u, q.get("liketype")));
				if (owners.containsKey(cid))
					Notifications.add(owners.get(cid), u, "like", Collections.singletonMap("itemid", cid));
			}
			counted(s, cid);
			q.fields.put("orderby", "1");
			return replies(s, q, likes, "likeid", "likecount", "likearray");
		});
	}

	public static List<Post> posts(User u) {
		return posts.computeIfAbsent(u, k -> new ArrayList<Post>());
	}

	/** Adds a feed item (wallpost, trophy, anchor, location, friend, statusupdate, profilepicupdate...) by a user. */
	public static Post post(User by, String type, String privacy, String lat, String lon, Object content) {
		Post p = new Post(by, type, privacy, lat, lon, content);
		posts(by).add(p);
		owners.put(p.cid + "", by);
		return p;
	}

	static boolean canSee(User u, Post p) {
		return canSee(u, p.by, p.privacy);
	}

	/** Whether a user (null: anyone) may see what owner keeps with this privacy: 0 public, 1 only owner, 2 friends. */
	static boolean canSee(User u, User owner, String privacy) {
		return privacy.equals("0") || owner == u || u != null && privacy.equals("2") && u.friends.contains(owner.uid);
	}

	static String feed(User u, List<Post> seen, BackendServer.Request q) {
		seen.sort((a, b) -> Long.compare(b.cid, a.cid));
		List<Json> data = new ArrayList<Json>();
		for (Post p : page(seen, p -> p.timestamp, p -> p.cid, q, "cid"))
			data.add(item(p, u));
		return new Json().put("message", "feed").put("data", data).toString();
	}

	/** A feed item as the app reads it, for a viewer (null: anyone). */
	public static Json item(Post p, User u) {
		String cid = p.cid + "";
		return new Json().put("cid", cid).put("timestamp", p.timestamp + "").put("type", p.type)
				.put("username", p.by.username).put("fname", p.by.fname).put("lname", p.by.lname)
				.put("userthumb", p.by.userpic).put("uid", p.by.uid + "").put("likecount", list(likes, cid).size() + "")
				.put("commentcount", list(comments, cid).size() + "").put("likestatus", likeStatus(cid, u))
				.put("status", p.by.status).put("privacy", p.privacy).put("address", p.address)
				.put("address_status", p.addressStatus).put("content", p.content);
	}

	/** The feed item of a cid, or null. */
	public static Post post(BackendServer s, String cid) {
		for (User by : s.users.values())
			for (Post p : posts(by))
				if (cid.equals(p.cid + ""))
					return p;
		return null;
	}

	/** The like type of a user on a cid, "0" none. */
	static String likeStatus(String cid, User u) {
		for (Reply r : list(likes, cid))
			if (r.by == u)
				return r.text;
		return "0";
	}

	static List<Reply> list(Map<String, List<Reply>> of, String cid) {
		return of.computeIfAbsent(cid, k -> new ArrayList<Reply>());
	}

	/** Keeps the counts that a photo's map holds (User.photos) in step with its likes and comments. */
	static void counted(BackendServer s, String cid) {
		for (User o : s.users.values())
			for (Map<String, String> photo : o.photos)
				if (cid.equals(photo.get("cid"))) {
					photo.put("likecount", list(likes, cid).size() + "");
					photo.put("commentcount", list(comments, cid).size() + "");
				}
	}

	/** The reply of the comment/like lists: those after (orderby "1") or before (orderby "0") the one whose id is sent. */
	static String replies(BackendServer s, BackendServer.Request q, Map<String, List<Reply>> of, String idKey,
			String countKey, String listKey) {
		User u = s.user(q.get("token"));
		if (u == null)
			return BackendServer.error(BackendServer.BAD_TOKEN);
		List<Reply> all = new ArrayList<Reply>(list(of, q.get("cid")));
		Collections.reverse(all);
		List<Json> result = new ArrayList<Json>();
		for (Reply r : page(all, r -> r.timestamp, r -> r.id, q, idKey)) {
			Json j = new Json().put("userthumb", r.by.userpic).put("uid", r.by.uid + "").put("timestamp", r.timestamp + "")
					.put("name", name(r.by)).put(idKey, r.id + "");
			if (of == likes)
				j.put("liketype", r.text);
			else
				j.put("comment", r.text).put("location", place(r.lat, r.lon)).put("lat", r.lat).put("lon", r.lon)
						.put("address_status", r.addressStatus);
			result.add(0, j);
		}
		return new Json().put("status", "success").put("message", countKey.replace("count", ""))
				.put(countKey, all.size() + "").put(listKey, result).toString();
	}

	/**
	 * The page of items (newest first) that a paged request asks for: with "timestamp" "0" the newest; else with
	 * "orderby" "1" those newer, with "0" those older than that timestamp (and than the id in idKey, when sent); at
	 * most "limit".
	 */
	static <T> List<T> page(List<T> newestFirst, ToLongFunction<T> time, ToLongFunction<T> id, BackendServer.Request q,
			String idKey) {
		long t = num(q.get("timestamp")), i = num(q.get(idKey));
		boolean newer = q.get("orderby").equals("1");
		List<T> out = new ArrayList<T>();
		for (T x : newestFirst) {
			long c = Long.compare(time.applyAsLong(x), t);
			if (c == 0 && i != 0)
				c = Long.compare(id.applyAsLong(x), i);
			if (t == 0 || (newer ? c > 0 : c < 0))
				out.add(x);
		}
		int limit = q.get("limit").isEmpty() ? out.size() : Math.min(out.size(), (int) num(q.get("limit")));
		// newer ones: those next to the one the app has
		return t != 0 && newer ? out.subList(out.size() - limit, out.size()) : out.subList(0, limit);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** A number sent as text ("" and "null" are 0). */
	static long num(String s) {
		return s.isEmpty() || s.equals("null") ? 0 : (long) Double.parseDouble(s);
	}

	static String name(User u) {
		return (u.fname + " " + u.lname).trim().isEmpty() ? u.username : (u.fname + " " + u.lname).trim();
	}

	/** The address shown for a point (the stand-in has no geocoder: the coordinates). */
	static String place(String lat, String lon) {
		return lat.isEmpty() ? "" : String.format(java.util.Locale.US, "%.3f, %.3f", Double.parseDouble(lat), Double.parseDouble(lon));
	}

	/** Distance in km between two points sent as text. */
	static double km(String lat1, String lon1, String lat2, String lon2) {
		double a = Math.toRadians(Double.parseDouble(lat1)), b = Math.toRadians(Double.parseDouble(lat2));
		double d = Math.toRadians(Double.parseDouble(lon2) - Double.parseDouble(lon1));
		return 6371 * Math.acos(Math.min(1, Math.sin(a) * Math.sin(b) + Math.cos(a) * Math.cos(b) * Math.cos(d)));
	}

	/** Keeps an audio part (if sent) and returns the URL it is served at, else null. */
	static String saveAudio(BackendServer s, BackendServer.Request q, String part) {
		if (!q.files.containsKey(part))
			return null;
		String name = (s.files.size() + 1) + ".mp4";
		s.files.put(name, q.files.get(part));
		return q.base + "/files/" + name;
	}

	/** The uids in a list sent as "1,2" or as a JSON array ["1","2"]. */
	static List<User> users(BackendServer s, String list) {
		List<User> out = new ArrayList<User>();
		for (String uid : list.split("[^0-9]+"))
			if (s.userById(uid) != null)
				out.add(s.userById(uid));
		return out;
	}

	/** Reads JSON text sent in a field: Map, List, String (numbers and literals as their text) or null for "". */
	static Object parse(String json) {
		return json.isEmpty() ? null : new Object() {
			int i;

			Object value() {
				while (Character.isWhitespace(json.charAt(i)))
					i++;
				char c = json.charAt(i);
				if (c == '{' || c == '[') {
					Map<String, Object> map = new LinkedHashMap<String, Object>();
					List<Object> list = new ArrayList<Object>();
					for (i++; json.charAt(i) != (c == '{' ? '}' : ']');)
						if (json.charAt(i) == ',' || Character.isWhitespace(json.charAt(i)))
							i++;
						else if (c == '[')
							list.add(value());
						else {
							String key = (String) value();
							i = json.indexOf(':', i) + 1;
							map.put(key, value());
						}
					i++;
					return c == '{' ? map : list;
				}
				StringBuilder out = new StringBuilder();
				if (c != '"') {
					while (i < json.length() && ",]} \t\r\n".indexOf(json.charAt(i)) < 0)
						out.append(json.charAt(i++));
					return out.toString();
				}
				for (i++; (c = json.charAt(i++)) != '"';) {
					if (c == '\\') {
						c = json.charAt(i++);
						c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
						if (c == 'u') {
							c = (char) Integer.parseInt(json.substring(i, i + 4), 16);
							i += 4;
						}
					}
					out.append(c);
				}
				return out.toString();
			}
		}.value();
	}
}
