package com.norrino.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Friend paths of the backend stand-in (see BackendServer): another user's profile, friend requests (send, list,
 * accept, reject), unfriending, following (subscribing to) a user and the list of those one follows. The friends
 * themselves are kept in User.friends / User.friendSince.
 */
public class Friends {
	/** Already friends, or the request was already sent. */
	static final String ALREADY = "100041";

	/** Each user's incoming friend requests (sender uids, oldest first). */
	static final Map<User, Set<Integer>> requests = new WeakHashMap<User, Set<Integer>>();
	/** The uids of the users each user follows. */
	static final Map<User, Set<Integer>> follows = new WeakHashMap<User, Set<Integer>>();

	static void routes(final BackendServer s) {
		s.signedIn("/norrino/getaboutme.php", "token", (q, u) -> {
			User o = s.userById(q.get("uid"));
			if (o == null)
				return BackendServer.error(Feeds.NOT_FOUND);
			Object latest = "";
			for (Feeds.Post p : Feeds.posts(o))
				if (Feeds.canSee(u, p))
					latest = Feeds.item(p, u);
			boolean shown = Maps.shown(u, o);
			Json details = new Json().put("fav_color", o.fav_color).put("fav_brands", o.fav_brands).put("fav_fish", o.fav_fish)
					.put("fav_call", o.fav_call).put("brag_pic", o.bragpic).put("brag_pic_big", o.bragpic)
					.put("about_me", o.about_me);
			Json data = new Json().put("uid", o.uid + "").put("email", o.email).put("gender", o.gender).put("userpic", o.userpic)
					.put("userpic_big", o.userpic_big).put("username", o.username).put("fullname", Feeds.name(o))
					.put("fname", o.fname).put("lname", o.lname).put("coverpic", o.coverpic).put("status", o.status)
					.put("friend", requests(o).contains(u.uid) ? "pending" : requests(u).contains(o.uid) ? "recieved" : "0")
					.put("friendstatus", u.friends.contains(o.uid) ? "1" : "0").put("subscriberstatus", follows(u, o) ? "1" : "0")
					.put("lat", shown ? o.lat : "").put("lon", shown ? o.lon : "").put("latestpost", latest)
					.put("radar", o.radar).put("profiledetails", Collections.singletonList(details));
			return new Json().put("message", "getaboutme").put("data", data).toString();
		});
		// the same reply as /app/friendList.php, the main screen's sync
		s.routes.put("/norrino/friendList.php", q -> s.routes.get("/app/friendList.php").answer(q));
		s.signedIn("/norrino/subscriberList.php", "user_token_id", (q, u) -> {
			List<Json> data = new ArrayList<Json>();
			for (int uid : follows(u)) {
				User o = s.users.get(uid);
				data.add(new Json().put("fname", o.fname).put("lname", o.lname).put("userthumb", o.userpic)
						.put("friendstatus", u.friends.contains(uid) ? "1" : "0").put("subscribername", o.username)
						.put("subscriberid", uid + "").put("status", "1"));
			}
			return new Json().put("message", "subscriberList").put("friendnumber", data.size() + "").put("data", data)
					.toString();
		});
		s.signedIn("/norrino/friendRequestList.php", "user_token_id", (q, u) -> {
			List<Json> list = new ArrayList<Json>();
			for (int uid : requests(u)) {
				User o = s.users.get(uid);
				list.add(new Json().put("username", o.username).put("lname", o.lname).put("fname", o.fname)
						.put("friendid", uid + "").put("userthumb", o.userpic));
			}
			return new Json().put("status", "success").put("requestlist", list).toString();
		});
		s.signedIn("/norrino/friendRequest.php", "user_token_id", (q, u) -> {
			User o = s.userById(q.get("friendid"));
			if (o == null || o == u)
				return BackendServer.error(Feeds.NOT_FOUND);
			if (u.friends.contains(o.uid) || !requests(o).add(u.uid))
				return BackendServer.error(ALREADY);
			o.friendrequestcount = requests(o).size();
			// until the request is answered the sender follows the user's public posts
			if (follows(u).add(o.uid))
				u.subscribercount++;
			Notifications.add(o, u, "friendrequest", Collections.singletonMap("itemid", u.uid + ""));
			return new Json().put("message", "friendRequest").toString();
		});
		s.signedIn("/norrino/friendAccept.php", "user_token_id", (q, u) -> {
			List<Json> list = new ArrayList<Json>(), content = new ArrayList<Json>();
			for (User o : Feeds.users(s, q.get("friendid"))) {
				if (!requests(u).remove(o.uid))
					continue;
				u.friends.add(o.uid);
				o.friends.add(u.uid);
				u.friendSince.put(o.uid, Feeds.now());
				o.friendSince.put(u.uid, Feeds.now());
				u.friendcount = u.friends.size();
				o.friendcount = o.friends.size();
				Notifications.add(o, u, "friendaccept", Collections.singletonMap("itemid", u.uid + ""));
				list.add(new Json().put("friendname", o.username).put("friendfname", o.fname).put("friendlname", o.lname)
						.put("friendid", o.uid + "").put("userthumb", o.userpic).put("subscriberstatus", follows(u, o) ? "1" : "0")
						.put("status", "1").put("profilestatus", o.status));
				content.add(new Json().put("frienduid", o.uid + "").put("friendfname", o.fname).put("friendlname", o.lname)
						.put("frienduname", o.username).put("friendthumb", o.userpic));
			}
			u.friendrequestcount = requests(u).size();
			if (list.isEmpty())
				return BackendServer.error(Feeds.NOT_FOUND);
			Feeds.post(u, "friend", "2", "", "", content);
			return new Json().put("status", "accept").put("timestamp", Feeds.now() + "").put("friendlist", list).toString();
		});
		s.signedIn("/norrino/friendReject.php", "user_token_id", (q, u) -> {
			for (User o : Feeds.users(s, q.get("friendid")))
				requests(u).remove(o.uid);
			u.friendrequestcount = requests(u).size();
			return new Json().put("message", "friendReject").toString();
		});
		s.routes.put("/norrino/deletefriend.php", q -> {
			User u = s.user(q.get("user_token_id"));
			User o = s.userById(q.get("friendid"));
			if (u == null)
				return BackendServer.error(BackendServer.BAD_TOKEN);
			if (o == null || !u.friends.remove(o.uid))
				return BackendServer.error(Feeds.NOT_FOUND);
			o.friends.remove(u.uid);
			// friendSince of a former friend: when it ended (friendList.php reports it as removed)
			u.friendSince.put(o.uid, Feeds.now());
			o.friendSince.put(u.uid, Feeds.now());
			u.friendcount = u.friends.size();
			o.friendcount = o.friends.size();
			return new Json().put("message", "deletefriend").toString();
		});
		s.signedIn("/norrino/addSubscriber.php", "user_token_id", (q, u) -> {
			User o = s.userById(q.get("subscriberid"));
			if (o == null || o == u)
				return BackendServer.error(Feeds.NOT_FOUND);
			if (!follows(u).add(o.uid))
				return BackendServer.error(ALREADY);
			u.subscribercount++;
			Notifications.add(o, u, "subscribe", Collections.singletonMap("itemid", u.uid + ""));
			return new Json().put("message", "Subscribed").toString();
		});
		s.signedIn("/norrino/unSubscribe.php", "user_token_id", (q, u) -> {
			if (!follows(u).remove(Integer.valueOf((int) Feeds.num(q.get("subscriberid")))))
				return BackendServer.error(Feeds.NOT_FOUND);
			u.subscribercount--;
			return new Json().put("message", "unSubscribe").toString();
		});
	}

	/** The uids of the users whose friend requests to u are pending. */
	public static Set<Integer> requests(User u) {
		return requests.computeIfAbsent(u, k -> new LinkedHashSet<Integer>());
	}

	/** The uids of the users u follows. */
	public static Set<Integer> follows(User u) {
		return follows.computeIfAbsent(u, k -> new LinkedHashSet<Integer>());
	}

	/** Whether u follows (is subscribed to) o. */
	static boolean follows(User u, User o) {
		return follows(u).contains(o.uid);
	}
}
