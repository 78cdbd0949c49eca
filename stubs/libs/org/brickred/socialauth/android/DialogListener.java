// Stand-in for org.brickred.socialauth.android.DialogListener of SocialAuth for Android (not served by any registry).
package org.brickred.socialauth.android;

import android.os.Bundle;

/** Answers SocialAuthAdapter.authorize. */
public interface DialogListener {
	void onComplete(Bundle values);

	void onError(SocialAuthError error);

	void onCancel();

	void onBack();
}
