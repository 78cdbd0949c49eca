package com.norrino.backend;

import java.util.Random;

/**
 * Account paths of the backend stand-in (see BackendServer): sign up (two steps), sign in, reactivation,
 * password reset by a mailed code, own profile, sign out and push device tokens.
 */
class Account {
	static final String BAD_LOGIN = "100001";
	static final String USERNAME_TAKEN = "100002";
	static final String EMAIL_TAKEN = "100003";
	static final String NO_SUCH_EMAIL = "100004";
	static final String BAD_CODE = "100005";
	static final String NO_RESET = "100006";

	static final Random random = new Random();

	static void routes(final BackendServer s) {
		s.routes.put("/app/userRegister.php", q -> {
			for (User u : s.users.values()) {
				if (u.username.equalsIgnoreCase(q.get("uname")))
					return BackendServer.error(USERNAME_TAKEN);
				if (u.email.equalsIgnoreCase(q.get("email")))
					return BackendServer.error(EMAIL_TAKEN);
			}
			User u = new User(s.users.size() + 1, q.get("email"), q.get("uname"), q.get("pass"));
			u.fname = q.get("fname");
			u.lname = q.get("lname");
			u.gender = q.get("gender");
			u.bday = q.get("bday");
			u.lat = q.get("lat");
			u.lon = q.get("lon");
			String pic = s.saveFile(q, "userpic");
			if (pic != null)
				u.userpic = u.userpic_big = pic;
			s.users.put(u.uid, u);
			return signedIn(s, u, "userRegister");
		});
		s.routes.put("/norrino/userLogin.php", q -> {
			User u = s.userByName(q.get("email"));
			if (u == null || !u.pass.equals(q.get("pass")))
				return BackendServer.error(BAD_LOGIN);
			if (!q.get("lat").isEmpty()) {
				u.lat = q.get("lat");
				u.lon = q.get("lon");
			}
			return signedIn(s, u, "userLogin");
		});
		s.signedIn("/norrino/update_user_status.php", "token", (q, u) -> {
			u.user_status = q.get("status");
			return new Json().put("message", "update_user_status").toString();
		});
		s.signedIn("/norrino/signup2.php", "user_token_id", (q, u) -> {
			// "Skip" sends empty fields: keep what is there
			if (!q.get("fname").isEmpty())
				u.fname = q.get("fname");
			if (!q.get("lname").isEmpty())
				u.lname = q.get("lname");
			if (!q.get("gender").isEmpty())
				u.gender = q.get("gender");
			if (!q.get("bday").isEmpty())
				u.bday = q.get("bday");
			String pic = s.saveFile(q, "bragpic");
			if (pic != null)
				u.bragpic = pic;
			u.updatesignup2status = "1";
			return new Json().put("message", "signup2").put("email", u.email).put("userpic", u.userpic)
					.put("token", q.get("user_token_id")).put("username", u.username).put("coverpic", u.coverpic)
					.put("status", u.status).put("uid", u.uid).toString();
		});
		s.routes.put("/app/forgotPassword.php", q -> {
			User u = s.userByName(q.get("email"));
			if (u == null)
				return BackendServer.error(NO_SUCH_EMAIL);
			u.resetCode = String.format("%06d", random.nextInt(1000000));
			u.resetVerified = false;
			System.out.println("Mail to " + u.email + ": your Norrino password reset code is " + u.resetCode);
			return new Json().put("message", "forgotPassword").toString();
		});
		s.routes.put("/app/verifyForgotPasswordCode.php", q -> {
			User u = s.userByName(q.get("email"));
			if (u == null || u.resetCode == null || !u.resetCode.equals(q.get("code").trim()))
				return BackendServer.error(BAD_CODE);
			u.resetVerified = true;
			return new Json().put("message", "verifyForgotPasswordCode").put("uid", u.uid).toString();
		});
		s.routes.put("/norrino/resetPassword.php", q -> {
			User u = s.userById(q.get("uid"));
			if (u == null || !u.resetVerified)
				return BackendServer.error(NO_RESET);
			u.pass = q.get("password");
			u.resetCode = null;
			u.resetVerified = false;
			return new Json().put("message", "resetPassword").toString();
		});
		s.signedIn("/app/getaboutme.php", "token", (q, u) -> {
			return u.profile(new Json().put("message", "getaboutme")).toString();
		});
		s.routes.put("/app/signout.php", q -> {
			if (s.tokens.remove(q.get("token")) == null)
				return BackendServer.error(BackendServer.BAD_TOKEN);
			return new Json().put("message", "User successfully signed out").toString();
		});
		s.signedIn("/app/updateDeviceToken.php", "token", (q, u) -> {
			removeDevice(s, q.get("deviceToken"));
			u.deviceTokens.add(q.get("deviceToken"));
			return new Json().put("message", "updateDeviceToken").toString();
		});
		s.routes.put("/app/removeDeviceToken.php", q -> {
			removeDevice(s, q.get("deviceToken"));
			return new Json().put("message", "removeDeviceToken").toString();
		});
	}

	/** The reply of sign-in and sign-up: a new token, the account's state and its profile. */
	static String signedIn(BackendServer s, User u, String message) {
		return u.profile(new Json().put("message", message).put("token", s.newToken(u)).put("id", u.uid)
				.put("user_status", u.user_status).put("feedstatus", u.feedstatus).put("mapstatus", u.mapstatus)
				.put("profileshowstatus", u.profileshowstatus).put("updatesignup2status", u.updatesignup2status))
				.toString();
	}

	static void removeDevice(BackendServer s, String deviceToken) {
		for (User u : s.users.values())
			u.deviceTokens.remove(deviceToken);
	}
}
