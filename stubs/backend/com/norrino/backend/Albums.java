package com.norrino.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Album and photo paths of the backend stand-in (see BackendServer): albums (each user has Profile, Colours and
 * Brag Pic; wall post photos go to Colours), the photos in them (kept in User.photos), photo details, edits, tags,
 * deletion, and the photos or trophies of a time span.
 */
public class Albums {
	static final String[] DEFAULTS = { "Profile", "Colours", "Brag Pic" };
	/** No photos to show. */
	static final String NO_PHOTOS = "999001";
	/** What the delete replies carry on success. */
	static final String DELETED = "300004";

	public static class Album {
		public final long id = ++Feeds.ids;
		final long timestamp = Feeds.now();
		public String name, desc, privacy;

		Album(String name, String desc, String privacy) {
			this.name = name;
			this.desc = desc;
			this.privacy = privacy;
		}
	}

	static final Map<User, List<Album>> albums = new WeakHashMap<User, List<Album>>();

	static void routes(final BackendServer s) {
		s.signedIn("/norrino/getownalbums.php", "token", (q, u) -> {
			User owner = q.get("uid").isEmpty() ? u : s.userById(q.get("uid"));
			if (owner == null)
				return BackendServer.error(Feeds.NOT_FOUND);
			List<Json> data = new ArrayList<Json>();
			for (Album a : albums(owner))
				if (Feeds.canSee(u, owner, a.privacy)) {
					List<Map<String, String>> photos = photos(u, owner, p -> (a.id + "").equals(p.get("albumid")));
					data.add(new Json().put("timestamp", a.timestamp + "").put("id", a.id + "").put("name", a.name)
							.put("desc", a.desc).put("count", photos.size() + "").put("privacy", a.privacy)
							.put("image", photos.isEmpty() ? "" : photos.get(photos.size() - 1).get("imagethumb")));
				}
			return new Json().put("message", "getownalbums").put("data", data).toString();
		});
		s.signedIn("/norrino/getownphotos.php", "token", (q, u) -> {
			return photoList(u, photos(u, u, p -> true), "getownphotos");
		});
		s.signedIn("/app/listphotos.php", "token", (q, u) -> {
			User owner = q.get("uid").isEmpty() ? u : s.userById(q.get("uid"));
			if (owner == null)
				return BackendServer.error(Feeds.NOT_FOUND);
			return photoList(u, photos(u, owner, p -> q.get("albumid").equals(p.get("albumid"))), "listphotos");
		});
		s.signedIn("/norrino/getownphotos_timestamp.php", "token", (q, u) -> {
			User owner = q.get("uid").isEmpty() ? u : s.userById(q.get("uid"));
			if (owner == null)
				return BackendServer.error(Feeds.NOT_FOUND);
			long start = Feeds.num(q.get("start")), end = q.get("end").equals("0") ? Long.MAX_VALUE : Feeds.num(q.get("end"));
			return photoList(u, photos(u, owner, p -> Feeds.num(p.get("timestamp")) >= start
					&& Feeds.num(p.get("timestamp")) <= end), "getownphotos_timestamp");
		});
		// the same list as the trophy screen's (see Trophies)
		for (String path : new String[] { "/norrino/listtrophies.php", "/norrino/listtrophies_timestamp.php" })
			s.routes.put(path, q -> s.routes.get("/app/listtrophies.php").answer(q));
		s.routes.put("/norrino/addalbum.php", q -> {
			User u = s.user(q.get("token"));
			if (u == null)
				return "[" + BackendServer.error(BackendServer.BAD_TOKEN) + "]";
			Album a = addAlbum(u, q.get("title"), q.get("desc"), q.get("privacy"));
			// this reply is an array
			return "[" + new Json().put("message", "addalbum").put("albumid", a.id + "") + "]";
		});
		s.signedIn("/norrino/updatealbum.php", "token", (q, u) -> {
			Album a = album(u, q.get("albumid"));
			if (a == null)
				return BackendServer.error(Feeds.NOT_FOUND);
			a.name = q.get("title");
			a.desc = q.get("desc");
			a.privacy = q.get("privacy");
			return new Json().put("message", "Album have been Updated").toString();
		});
		s.signedIn("/app/deletealbum.php", "token", (q, u) -> {
			Album a = album(u, q.get("albumid"));
			if (a == null || albums(u).indexOf(a) < DEFAULTS.length)
				return BackendServer.error(Feeds.NOT_FOUND);
			albums(u).remove(a);
			u.photos.removeIf(p -> (a.id + "").equals(p.get("albumid")));
			// this reply names its result "msg"
			return new Json().put("msg", DELETED).toString();
		});
		s.signedIn("/app/photodetail.php", "token", (q, u) -> {
			User owner = owner(s, q.get("photoid"));
			if (owner == null || !Feeds.canSee(u, owner, photo(owner, q.get("photoid")).get("privacy")))
				return BackendServer.error(Feeds.NOT_FOUND);
			return new Json().put("status", "success").put("message", "photodetail")
					.put("result", Collections.singletonList(detail(s, u, owner, photo(owner, q.get("photoid"))))).toString();
		});
		s.signedIn("/app/deletephoto.php", "token", (q, u) -> {
			if (owner(s, q.get("photoid")) != u)
				return BackendServer.error(Feeds.NOT_FOUND);
			u.photos.remove(photo(u, q.get("photoid")));
			return new Json().put("message", DELETED).toString();
		});
		s.signedIn("/norrino/editphoto.php", "token", (q, u) -> {
			Map<String, String> p = photo(u, q.get("photo_id"));
			if (p == null)
				return BackendServer.error(Feeds.NOT_FOUND);
			p.put("name", q.get("title"));
			p.put("description", q.get("desc"));
			p.put("trophy", q.get("trophy"));
			p.put("lat", q.get("lat"));
			p.put("lon", q.get("lon"));
			p.put("address", Feeds.place(q.get("lat"), q.get("lon")));
			p.put("privacy", q.get("privacy"));
			if (album(u, q.get("album_id")) != null)
				p.put("albumid", q.get("album_id"));
			String audio = Feeds.saveAudio(s, q, "audio");
			if (audio != null || q.get("removeaudio").equals("1"))
				p.put("audio", audio == null ? "" : audio);
			return new Json().put("message", "editphoto")
					.put("photodetails", Collections.singletonList(detail(s, u, u, p))).toString();
		});
		s.signedIn("/norrino/tagphoto.php", "token", (q, u) -> {
			Map<String, String> p = photo(u, q.get("photoid"));
			if (p == null)
				return BackendServer.error(Feeds.NOT_FOUND);
			List<String> tags = new ArrayList<String>();
			List<Json> taglist = new ArrayList<Json>();
			for (User f : Feeds.users(s, q.get("friendid"))) {
				if (!("," + p.get("tags") + ",").contains("," + f.uid + ","))
					Notifications.add(f, u, "tag", Collections.singletonMap("itemid", p.get("id")));
				tags.add(f.uid + "");
				taglist.add(new Json().put("username", f.username).put("userthumb", f.userpic).put("fname", f.fname)
						.put("uid", f.uid + ""));
			}
			p.put("tags", String.join(",", tags));
			return new Json().put("status", "success").put("photoid", p.get("id")).put("message", "tagphoto")
					.put("taglist", taglist).toString();
		});
	}

	/** A user's albums, the default ones first. */
	public static List<Album> albums(User u) {
		return albums.computeIfAbsent(u, k -> {
			List<Album> list = new ArrayList<Album>();
			for (String name : DEFAULTS)
				list.add(new Album(name, "", "0"));
			return list;
		});
	}

	static Album album(User u, String id) {
		for (Album a : albums(u))
			if (id.equals(a.id + ""))
				return a;
		return null;
	}

	/** The id of a user's album of this name (e.g. "Profile", "Brag Pic"), "" if none. */
	public static String albumId(User u, String name) {
		for (Album a : albums(u))
			if (a.name.equals(name))
				return a.id + "";
		return "";
	}

	/** Adds an album to a user's albums and returns it. */
	public static Album addAlbum(User u, String name, String desc, String privacy) {
		Album a = new Album(name, desc, privacy);
		albums(u).add(a);
		return a;
	}

	/** Adds a photo to a user's album of this name (see User.photos for its keys). */
	public static Map<String, String> addPhoto(User u, String album, String url, String caption, String privacy,
			String lat, String lon, boolean trophy) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("id", ++Feeds.ids + "");
		p.put("cid", ++Feeds.ids + "");
		p.put("name", caption);
		p.put("description", caption);
		p.put("imagethumb", url);
		p.put("fullimage", url);
		p.put("timestamp", Feeds.now() + "");
		p.put("lat", lat);
		p.put("lon", lon);
		p.put("address", Feeds.place(lat, lon));
		p.put("likestatus", "0");
		p.put("likecount", "0");
		p.put("commentcount", "0");
		p.put("trophy", trophy ? "1" : "0");
		p.put("albumid", albumId(u, album));
		p.put("privacy", privacy);
		p.put("audio", "");
		p.put("tags", "");
		u.photos.add(p);
		Feeds.owners.put(p.get("cid"), u);
		return p;
	}

	/** The photos of owner that u may see and that match. */
	static List<Map<String, String>> photos(User u, User owner, java.util.function.Predicate<Map<String, String>> match) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Map<String, String> p : owner.photos)
			if (Feeds.canSee(u, owner, p.getOrDefault("privacy", "0")) && match.test(p))
				out.add(p);
		return out;
	}

	static Map<String, String> photo(User owner, String id) {
		for (Map<String, String> p : owner.photos)
			if (id.equals(p.get("id")))
				return p;
		return null;
	}

	static User owner(BackendServer s, String photoId) {
		for (User o : s.users.values())
			if (photo(o, photoId) != null)
				return o;
		return null;
	}

	/** The photo list reply (PhotosDataParser, AllPhotosDataParser); error 999001 when there is none. */
	static String photoList(User u, List<Map<String, String>> photos, String message) {
		if (photos.isEmpty())
			return new Json().put("message", "error").put("error", NO_PHOTOS).toString();
		List<Json> data = new ArrayList<Json>();
		for (Map<String, String> p : photos)
			data.add(new Json().put("name", p.get("name")).put("description", p.get("description")).put("id", p.get("id"))
					.put("imagethumb", p.get("imagethumb")).put("fullimage", p.get("fullimage")).put("cid", p.get("cid"))
					.put("likestatus", Feeds.likeStatus(p.get("cid"), u)).put("timestamp", p.get("timestamp"))
					.put("lat", p.get("lat")).put("lon", p.get("lon")).put("likecount", p.get("likecount")));
		return new Json().put("status", "success").put("message", message).put("data", data).toString();
	}

	/** A photo's details (PhotoDetailParser, UpdatePhotoDataParser) for viewer u. */
	static Json detail(BackendServer s, User u, User owner, Map<String, String> p) {
		Album a = album(owner, p.getOrDefault("albumid", ""));
		List<Json> taglist = new ArrayList<Json>();
		for (User f : Feeds.users(s, p.getOrDefault("tags", "")))
			taglist.add(new Json().put("name", Feeds.name(f)).put("userthumb", f.userpic).put("fname", f.fname)
					.put("fid", f.uid + ""));
		String cid = p.get("cid");
		return new Json().put("photoid", p.get("id")).put("lat", p.get("lat")).put("lon", p.get("lon"))
				.put("caption", p.get("name")).put("trophystatus", p.get("trophy")).put("album", a == null ? "" : a.name)
				.put("album_id", a == null ? "0" : a.id + "").put("image", p.get("fullimage"))
				.put("imagethumb", p.get("imagethumb")).put("audiourl", p.getOrDefault("audio", ""))
				.put("privacy", p.getOrDefault("privacy", "0")).put("commentcount", Feeds.list(Feeds.comments, cid).size() + "")
				.put("likecount", Feeds.list(Feeds.likes, cid).size() + "").put("likestatus", Feeds.likeStatus(cid, u))
				.put("timestamp", p.get("timestamp")).put("username", owner.username).put("userthumb", owner.userpic)
				.put("fname", owner.fname).put("lname", owner.lname).put("name", Feeds.name(owner))
				.put("uid", owner.uid + "").put("cid", cid).put("status", owner.status).put("taglist", taglist);
	}
}
