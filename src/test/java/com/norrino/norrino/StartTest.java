/*
 * Starts SplashActivity with an empty Intent and checks, through next, which activity it leads to.
 * With nothing stored, it is the public feed. With a saved token, the signup-2 flag and a stored
 * profile JSON, it is NorrinoMainActivity, with the menu and feed fragments in place.
 */
package com.norrino.norrino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.feeds.FeedFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.UtilityFunctions;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The app's start from SplashActivity. */
public class StartTest extends AppTestBase {

	@Test
	public void withoutATokenTheAppOpensThePublicFeed() throws Exception {
		assertEquals(PublicFeed.class, next(start(SplashActivity.class, new Intent())).getClass());
	}

	@Test
	public void aSignedInUserGetsTheMainScreenWithItsMenuAndFeed() throws Exception {
		MovtonPreferences pref = MovtonPreferences.getPreferenceInstance(RuntimeEnvironment.getApplication());
		// The token, the signup-2 flag and the profile file are all written before the start. The
		// first test, which writes none of them, lands on PublicFeed.
		pref.saveToken("t1");
		pref.saveSignUp2Status();
		UtilityFunctions.writeToFile(RuntimeEnvironment.getApplication(), "{\"fname\":\"Ann\",\"uid\":\"1\",\"radius\":\"50\"}");

		Activity main = next(start(SplashActivity.class, new Intent()));
		assertEquals(NorrinoMainActivity.class, main.getClass());
		FragmentActivity activity = (FragmentActivity) main;
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menuContainer) instanceof MenuItemsFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof FeedFragment);
		main.findViewById(R.id.toggle_left_menu).performClick();
		// Opening the menu must bring its item texts, such as "Messages", into the window.
		waitUntil(() -> texts(main.getWindow().getDecorView()).contains("Messages"));
	}
}
