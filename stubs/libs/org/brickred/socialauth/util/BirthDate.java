// Stand-in for org.brickred.socialauth.util.BirthDate of SocialAuth (not served by any registry).
package org.brickred.socialauth.util;

/** A date of birth; the month is 1-based. */
public class BirthDate {
	private int day;
	private int month;
	private int year;

	public int getDay() {
		return day;
	}

	public int getMonth() {
		return month;
	}

	public int getYear() {
		return year;
	}
}
