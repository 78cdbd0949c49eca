package com.norrino.backend;

import java.util.Collections;
import java.util.Map;

/**
 * Profile and settings paths of the backend stand-in (see BackendServer): status, profile and brag pictures, about-me
 * details, name/email, password, deactivation, magazine subscription, notification settings and feed radius.
 */
class Settings {
	static final String WRONG_PASSWORD = "100020";
	static final String NO_PICTURE = "100021";
	/** Days a deactivated account is kept before it is deleted for good. */
	static final int DEACTIVE_DAYS = 30;

	static void routes(final BackendServer s) {
		s.signedIn("/norrino/statusupdate.php", "token", (q, u) -> {
			u.status = q.get("status");
			if (!q.get("lat").isEmpty()) {
				u.lat = q.get("lat");
				u.lon = q.get("lon");
			}
			u.updated = now();
			Feeds.Post p = Feeds.post(u, "statusupdate", "0", q.get("lat"), q.get("lon"),
					Collections.singletonList(new Json().put("status", u.status)));
			p.addressStatus = q.get("addressstatus");
			Notifications.toFriends(s, u, "status", p.cid + "");
			return new Json().put("message", "statusupdate").put("status", u.status).toString();
		});
		s.signedIn("/norrino/updateprofilepic.php", "token", (q, u) -> {
			String pic = s.saveFile(q, "userpic");
			if (pic == null)
				return BackendServer.error(NO_PICTURE);
			u.userpic = u.userpic_big = pic;
			u.updated = now();
			Map<String, String> photo = Albums.addPhoto(u, "Profile", pic, "", "0", "", "", false);
			Feeds.post(u, "profilepicupdate", "0", "", "", new Json().put("imagethumb", pic).put("imagefull", pic)
					.put("userPhotosId", photo.get("id")));
			Notifications.toFriends(s, u, "photo", photo.get("id"));
			// this reply names the large picture userpic and the thumb userthumb
			return new Json().put("message", "updateprofilepic").put("userpic", u.userpic_big).put("userthumb", u.userpic)
					.toString();
		});
		s.signedIn("/norrino/aboutme.php", "token", (q, u) -> {
			u.fname = q.get("fname");
			u.lname = q.get("lname");
			u.gender = q.get("gender");
			u.bday = q.get("bday");
			u.about_me = q.get("about_me");
			u.fav_fish = q.get("fav_fish");
			u.fav_brands = q.get("fav_brands");
			u.fav_call = q.get("fav_fish_call");
			String pic = s.saveFile(q, "bragpic");
			if (pic != null)
				Albums.addPhoto(u, "Brag Pic", pic, "", "0", "", "", false);
			u.bragpic = pic != null ? pic : q.get("bragpic");
			u.updated = now();
			return new Json().put("message", "aboutme").put("fname", u.fname).put("lname", u.lname).put("gender", u.gender)
					.put("bday", u.bday).put("bragpic", u.bragpic).put("fav_color", u.fav_color)
					.put("fav_brands", u.fav_brands).put("fav_fish", u.fav_fish).put("fav_call", u.fav_call)
					.put("about_me", u.about_me).toString();
		});
		s.routes.put("/norrino/deactive_day_count.php", q -> new Json().put("message", "deactive_day_count")
				.put("days", String.valueOf(DEACTIVE_DAYS)).toString());
		s.signedIn("/norrino/deleteUser.php", "token", (q, u) -> {
			u.user_status = "0";
			s.tokens.remove(q.get("token"));
			return new Json().put("message", "User have been deactivated").toString();
		});
		s.signedIn("/norrino/changePassword.php", "token", (q, u) -> {
			if (!u.pass.equals(q.get("oldpass")))
				return BackendServer.error(WRONG_PASSWORD);
			u.pass = q.get("password");
			return new Json().put("message", "changePassword").toString();
		});
		s.signedIn("/norrino/updateuser.php", "token", (q, u) -> {
			User other = s.userByName(q.get("email"));
			if (other != null && other != u)
				return BackendServer.error(Account.EMAIL_TAKEN);
			u.fname = q.get("fname");
			u.lname = q.get("lname");
			u.email = q.get("email").trim();
			u.updated = now();
			return new Json().put("message", "User have been Updated").put("fname", u.fname).put("lname", u.lname)
					.put("email", u.email).toString();
		});
		s.signedIn("/norrino/updatemagazenestatus.php", "token", (q, u) -> {
			u.magazene_status = q.get("magazene");
			return new Json().put("message", "updatemagazenestatus").put("status", u.magazene_status).toString();
		});
		s.signedIn("/norrino/getnotificationsettings.php", "token", (q, u) -> {
			Json j = new Json().put("message", "getnotificationsettings");
			for (String key : u.notificationSettings.keySet())
				j.put(key, u.notificationSettings.get(key));
			return j.toString();
		});
		s.signedIn("/norrino/notification_settings.php", "token", (q, u) -> {
			for (String key : u.notificationSettings.keySet())
				// the screen sends the hotspots setting as "hotspot"
				u.notificationSettings.put(key, q.get(key.equals("hotspots") ? "hotspot" : key));
			return new Json().put("message", "notification_settings").toString();
		});
		s.signedIn("/norrino/updateradius.php", "token", (q, u) -> {
			u.radius = q.get("radius");
			return new Json().put("message", "Radius has been updated").put("radius", u.radius).toString();
		});
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
