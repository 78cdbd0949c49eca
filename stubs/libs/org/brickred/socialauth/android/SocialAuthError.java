// Stand-in for org.brickred.socialauth.android.SocialAuthError of SocialAuth for Android (not served by any registry).
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {
	private static final long serialVersionUID = 1L;

	public SocialAuthError(String message) {
		super(message);
	}
}
