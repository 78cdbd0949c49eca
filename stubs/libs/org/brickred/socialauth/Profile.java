// Stand-in for org.brickred.socialauth.Profile of SocialAuth (not served by any registry).
package org.brickred.socialauth;

import org.brickred.socialauth.util.BirthDate;

/** A signed-in user's profile. The SocialAuthAdapter stand-in never signs in, so it never makes one. */
public class Profile {
	private String displayName;
	private String firstName;
	private String lastName;
	private String email;
	private String gender;
	private String profileImageURL;
	private BirthDate dob;

	public String getDisplayName() {
		return displayName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}

	public String getGender() {
		return gender;
	}

	public String getProfileImageURL() {
		return profileImageURL;
	}

	public BirthDate getDob() {
		return dob;
	}
}
