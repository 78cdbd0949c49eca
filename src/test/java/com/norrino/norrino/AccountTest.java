package com.norrino.norrino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.norrino.backend.User;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.project.LoginActivity;
import com.norrino.norrino.project.NorrinoMainActivity;

import org.junit.Test;

/** The account jobs, from the app's start against the backend stand-in. */
public class AccountTest extends AppTestBase {

	/** The app started with no saved token, then the public feed's log-in button: the sign-in screen. */
	static Activity openSignIn() throws Exception {
		Activity splash = start(SplashActivity.class, new Intent());
		Activity publicFeed = next(splash);
		assertEquals(PublicFeed.class, publicFeed.getClass());
		publicFeed.findViewById(R.id.login).performClick();
		Activity login = next(publicFeed);
		assertEquals(LoginActivity.class, login.getClass());
		return login;
	}

	static void signIn(Activity login, String name, String password) {
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.sign_in).performClick();
	}

	User registered(String email, String username, String password) {
		User user = new User(server.users.size() + 1, email, username, password);
		server.users.put(user.uid, user);
		return user;
	}

	@Test
	public void signInLetsARegisteredUserInAndRefusesAWrongPassword() throws Exception {
		registered("ann@example.com", "ann", "secret").updatesignup2status = "1";
		Activity login = openSignIn();

		signIn(login, "ann", "wrong");
		waitUntil(() -> alertText() != null);
		assertEquals(NorrinoConstants.ERROR_CODES.get("100001"), alertText());

		signIn(login, "ann@example.com", "secret");
		Activity main = next(login);
		assertEquals(NorrinoMainActivity.class, main.getClass());
		assertTrue(login.isFinishing());
		assertEquals(server.userByName("ann"), server.user(MovtonPreferences.getPreferenceInstance(main).getToken()));
	}

}
