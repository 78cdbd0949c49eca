// Stand-in for com.google.analytics.tracking.android.EasyTracker of Google Analytics v3 for Android (not served by any registry).
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/** No analytics service is reached: the calls do nothing. */
public final class EasyTracker {
	private static EasyTracker instance;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	/**
	 * Empty, unlike Analytics, which tracks the activity and sends hits.
	 */
	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}

	public void send(Map<String, String> params) {
	}
}
