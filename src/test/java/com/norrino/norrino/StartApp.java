package com.norrino.norrino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

/**
 * The README's start command (not run as a test by default): the host's part and no more. It starts the backend
 * stand-in, launches SplashActivity under Robolectric, runs its looper and follows each activity the app starts,
 * as a device would, printing each screen and the texts it shows, until the app waits for the user.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		System.out.println("Backend stand-in on " + System.getProperty("norrino.server"));
		Activity screen = start(SplashActivity.class, new Intent());
		while (screen != null) {
			Intent started = null;
			// At most 50 rounds of 100 ms of looper time; a screen that starts nothing in that
			// time ends the run.
			for (int i = 0; i < 50 && started == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				// Real time for background threads, whose replies come through the looper.
				Thread.sleep(10);
				started = shadowOf(screen).getNextStartedActivity();
			}
			System.out.println("Screen: " + screen.getClass().getSimpleName());
			for (String text : texts(screen.getWindow().getDecorView()))
				System.out.println("  " + text);
			// Each next activity gets the intent the previous screen sent.
			screen = started == null ? null : start(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
		}
		System.out.println("The app waits for the user.");
	}
}
