// Stand-in for org.brickred.socialauth.android.SocialAuthAdapter of SocialAuth for Android (not served by any registry),
// including signOut(String), which only the app's fork of the library had.
package org.brickred.socialauth.android;

import android.content.Context;

import org.brickred.socialauth.Profile;

/**
 * No provider can be reached: authorize answers with DialogListener.onError, as the library does when the
 * provider's site is unreachable, so nobody is ever signed in and the calls that need a sign-in fail too.
 */
public class SocialAuthAdapter {
	public enum Provider {
		FACEBOOK
	}

	private final DialogListener dialogListener;

	public SocialAuthAdapter(DialogListener listener) {
		this.dialogListener = listener;
	}

	public void authorize(Context context, Provider provider) {
		dialogListener.onError(new SocialAuthError("Could not reach " + provider));
	}

	public void getUserProfileAsync(SocialAuthListener<Profile> listener) {
		listener.onError(new SocialAuthError("Not signed in"));
	}

	public void updateStatus(String message, SocialAuthListener<Integer> listener, boolean shareOption) {
		listener.onError(new SocialAuthError("Not signed in"));
	}

	/** Nothing is signed in, so there is nothing to sign out of. */
	public void signOut(String providerName) {
	}
}
