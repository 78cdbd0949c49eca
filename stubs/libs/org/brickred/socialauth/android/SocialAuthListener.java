// Stand-in for org.brickred.socialauth.android.SocialAuthListener of SocialAuth for Android (not served by any registry).
package org.brickred.socialauth.android;

/** Answers the asynchronous SocialAuthAdapter calls. */
public interface SocialAuthListener<T> {
	void onExecute(String provider, T t);

	void onError(SocialAuthError error);
}
