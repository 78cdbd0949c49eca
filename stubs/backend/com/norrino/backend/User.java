package com.norrino.backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** An account held by the backend stand-in (see BackendServer), with the profile the app reads. */
public class User {
	public final int uid;
	public String email, username, pass;
	public String fname = "", lname = "", gender = "", bday = "", about_me = "", status = "";
	public String userpic = "", userpic_big = "", bragpic = "", coverpic = "Default";
	public String fav_color = "", fav_brands = "", fav_fish = "", fav_call = "";
	public String radar = "0", radius = "1000", invisible24hr = "0", magazene_status = "0", lat = "", lon = "";
	/** "1" active, "0" deactivated by the user, "3" disabled by an admin. */
	public String user_status = "1";
	public String feedstatus = "0", mapstatus = "0", profileshowstatus = "1", updatesignup2status = "0";
	/** notificationcount: the unread notifications (see Notifications). */
	public int messagecount, subscribercount, friendcount, friendrequestcount, notificationcount;
	/** The code of a pending password reset (what the mail would carry), else null. */
	public String resetCode;
	/** Whether resetCode was verified, so that a new password may be set. */
	public boolean resetVerified;
	public final Set<String> deviceTokens = new HashSet<String>();
	/** Unix seconds of the last change of the name, picture or status that friends see (friendList status "3"). */
	public long updated;
	/** The uids of the friends. */
	public final Set<Integer> friends = new LinkedHashSet<Integer>();
	/** uid -&gt; unix seconds when the friendship was made; an entry of a uid no longer in friends is when it ended. */
	public final Map<Integer, Long> friendSince = new HashMap<Integer, Long>();
	/** Notifications received, oldest first (see Notifications.add). */
	public final List<Map<String, String>> notifications = new ArrayList<Map<String, String>>();
	/** Which kinds of notification are wanted, "1"/"0" (the keys of getnotificationsettings.php). */
	public final Map<String, String> notificationSettings = new LinkedHashMap<String, String>();
	/**
	 * The photos, each with the keys id, name, description, imagethumb, fullimage, cid, likestatus, timestamp (unix s),
	 * lat, lon, likecount, trophy ("1"/"0") and albumid (Albums.addPhoto adds the others it keeps).
	 */
	public final List<Map<String, String>> photos = new ArrayList<Map<String, String>>();

	public User(int uid, String email, String username, String pass) {
		this.uid = uid;
		this.email = email;
		this.username = username;
		this.pass = pass;
		for (String key : new String[] { "photo", "status", "anchor", "hotspots", "events", "friend_request", "comment", "like" })
			notificationSettings.put(key, "1");
	}

	/** Puts the profile keys (as login, sign-up and getaboutme return them). */
	public Json profile(Json j) {
		return j.put("uid", uid).put("email", email).put("username", username).put("fname", fname).put("lname", lname)
				.put("gender", gender).put("bday", bday).put("userpic", userpic).put("userpic_big", userpic_big)
				.put("bragpic", bragpic).put("coverpic", coverpic).put("status", status).put("about_me", about_me)
				.put("messagecount", messagecount).put("subscribercount", subscribercount).put("friendcount", friendcount)
				.put("friendrequestcount", friendrequestcount).put("notificationcount", notificationcount)
				.put("fav_color", fav_color).put("fav_brands", fav_brands).put("fav_fish", fav_fish).put("fav_call", fav_call)
				.put("radar", radar).put("radius", radius).put("24hrinvisible", invisible24hr)
				.put("magazene_status", magazene_status);
	}
}
