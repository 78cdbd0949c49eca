package com.norrino.backend;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Paths of the signed-in shell of the backend stand-in (see BackendServer): the friend list sync (friends made,
 * ended or changed since the client's timestamp) and the user search of the menu.
 */
class MainScreen {

	static void routes(final BackendServer s) {
		s.signedIn("/app/friendList.php", "user_token_id", (q, u) -> {
			long since = Long.parseLong(q.get("clienttimestamp")), now = Settings.now();
			Set<Integer> ids = new LinkedHashSet<Integer>(u.friends);
			ids.addAll(u.friendSince.keySet());
			List<Json> data = new ArrayList<Json>();
			for (int id : ids) {
				User f = s.users.get(id);
				boolean friend = u.friends.contains(id);
				// "1" new, "2" ended, "3" changed; a change in the same second as the client's timestamp is sent again
				String status;
				if (u.friendSince.getOrDefault(id, 0L) >= since)
					status = friend ? "1" : "2";
				else if (friend && f.updated >= since)
					status = "3";
				else
					continue;
				data.add(new Json().put("friendname", f.username).put("friendfname", f.fname).put("friendlname", f.lname)
						.put("friendid", f.uid).put("status", status).put("profilestatus", f.status)
						.put("userthumb", f.userpic).put("subsrciberstatus", Friends.follows(u, f) ? "1" : "0"));
			}
			return new Json().put("message", "friendList").put("timestamp", String.valueOf(now))
					.put("friendnumber", u.friends.size()).put("data", data).toString();
		});
		s.signedIn("/app/searchuser.php", "token", (q, u) -> {
			String str = q.get("str").trim().toLowerCase();
			List<Json> data = new ArrayList<Json>();
			for (User f : s.users.values())
				if (f != u && f.user_status.equals("1") && (f.username + " " + f.fname + " " + f.lname)
						.toLowerCase().contains(str))
					data.add(new Json().put("fname", f.fname).put("lname", f.lname).put("userthumb", f.userpic)
							.put("friendstatus", u.friends.contains(f.uid) ? "1" : "0").put("username", f.username)
							.put("uid", f.uid));
			return new Json().put("message", "searchuser").put("friendnumber", data.size()).put("data", data).toString();
		});
	}
}
