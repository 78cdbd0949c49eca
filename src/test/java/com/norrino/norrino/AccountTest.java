package com.norrino.norrino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.project.NorrinoMainActivity;

import org.junit.Test;

/** The account jobs, from the app's start against the backend stand-in. */
public class AccountTest extends AppTestBase {

	@Test
	public void signInLetsARegisteredUserInAndRefusesAWrongPassword() throws Exception {
		registered("ann@example.com", "ann", "secret");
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
