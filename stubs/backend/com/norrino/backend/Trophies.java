package com.norrino.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Trophy paths of the backend stand-in (see BackendServer): a user's trophies (the photos marked as trophy, kept in
 * User.photos) and the catch of the day (the most liked trophy of the last 24 hours).
 */
class Trophies {
	static final String NO_SUCH_USER = "100022";
	/** Catch of the day: nothing to show. */
	static final String NO_CATCH = "100015";

	static void routes(final BackendServer s) {
		s.signedIn("/app/listtrophies.php", "token", (q, u) -> {
			User owner = q.get("uid").isEmpty() ? u : s.userById(q.get("uid"));
			if (owner == null)
				return BackendServer.error(NO_SUCH_USER);
			long start = seconds(q.get("start"), 0), end = seconds(q.get("end"), Long.MAX_VALUE);
			List<Json> data = new ArrayList<Json>();
			for (Map<String, String> p : Albums.photos(u, owner, p -> "1".equals(p.get("trophy"))
					&& Long.parseLong(p.get("timestamp")) >= start && Long.parseLong(p.get("timestamp")) <= end)) {
				Json j = new Json();
				for (String key : new String[] { "name", "description", "id", "imagethumb", "fullimage", "cid", "timestamp",
						"lat", "lon", "likecount" })
					j.put(key, p.get(key));
				data.add(j.put("likestatus", Feeds.likeStatus(p.get("cid"), u)));
			}
			return new Json().put("status", "success").put("message", "listtrophies").put("data", data).toString();
		});
		s.signedIn("/norrino/catch_of_day.php", "token", (q, u) -> {
			User owner = null;
			Map<String, String> best = null;
			for (User o : s.users.values())
				for (Map<String, String> p : Albums.photos(u, o, p -> "1".equals(p.get("trophy"))
						&& Long.parseLong(p.get("timestamp")) > Settings.now() - 24 * 3600))
					if (best == null || Integer.parseInt(p.get("likecount")) > Integer.parseInt(best.get("likecount"))) {
						owner = o;
						best = p;
					}
			if (best == null)
				return BackendServer.error(NO_CATCH);
			Json content = new Json().put("pid", best.get("id")).put("lat", best.get("lat")).put("lon", best.get("lon"))
					.put("detailimage", best.get("fullimage")).put("audiourl", best.get("audio"))
					.put("commentcount", best.get("commentcount")).put("likecount", best.get("likecount"))
					.put("likestatus", Feeds.likeStatus(best.get("cid"), u)).put("timestamp", best.get("timestamp"))
					.put("name", owner.username).put("userthumb", owner.userpic).put("status", owner.status)
					.put("uid", owner.uid).put("cid", best.get("cid")).put("loc", best.get("address"));
			return new Json().put("message", "catch_of_day").put("content", content).toString();
		});
	}

	/** A time sent in unix seconds, or the given value when none was sent. */
	static long seconds(String time, long empty) {
		return time.isEmpty() ? empty : Long.parseLong(time);
	}
}
