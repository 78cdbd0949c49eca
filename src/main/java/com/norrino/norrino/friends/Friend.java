package com.norrino.norrino.friends;

import com.norrino.norrino.feeds.FeedsUtility;

public class Friend {

	String id, status, imageUrl, username, fname, lname;

	String profilestatus;

	// constructor of this bean class
	public Friend() {

	}

	// constructor of this bean class
	public Friend(String username, String fname, String lname, String imageUrl,
			String id, String profilestatus) {
		this.fname = fname;
		this.lname = lname;
		this.username = username;
		this.imageUrl = imageUrl;
		this.id = id;
		this.profilestatus = profilestatus;
	}

	/**
	 * getuserName() function of this class is used to return the userName of
	 * the users present in the friends list
	 * 
	 * @return
	 */
	public String getuserName() {

		return username;
	}

	/**
	 * getFirstName() function of this class is used to return the Firstname of
	 * the users of the friend list
	 * 
	 * @return
	 */
	public String getFirstName() {

		return fname;
	}

	public String getName() {
		return FeedsUtility.getName(fname, lname, username);
	}

	public String getLastName() {

		return lname;
	}

	/**
	 * getId() function of this class is used to return the Id of the user
	 * present in the friend list
	 * 
	 * @return
	 */
	public String getId() {

		return id;
	}

	/**
	 * getStatus() function of this class is used to return the status of the
	 * user present in the friends list
	 * 
	 * @return
	 */
	public String getStatus() {
		return status;

	}

	/**
	 * getImageUrl() function of this class is used to return the url attached
	 * to image of the user present in the userList
	 * 
	 * @return
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * setImageUrl() function of this class is used to set the url to the user
	 * picture
	 * 
	 * @param url
	 */
	public void setImageUrl(String url) {
		imageUrl = url;

	}

	/**
	 * setUserName() function of this class is used to set the name of the user
	 * in the friend list
	 * 
	 * @param name
	 */
	public void setUserName(String name) {
		username = name;

	}

	/**
	 * setFirstName() function of this class is used to set the first name of
	 * the user of the Friends list
	 * 
	 * @param name
	 */
	public void setFirstName(String name) {
		fname = name;

	}

	public void setLastName(String name) {
		lname = name;

	}

	/**
	 * setId() function of this class is used to set the Id of the user of the
	 * Friend list
	 * 
	 * @param id
	 */
	public void setId(String id) {
		this.id = id;

	}

	/**
	 * setStatus() function of this class is used to set the status of the user
	 * of the friends list
	 * 
	 * @param status
	 */
	public void setStatus(String status) {
		this.status = status;

	}

	public void setProfilestatus(String profilestatus) {
		this.profilestatus = profilestatus;
	}

	public String getProfilestatus() {
		return profilestatus;

	}
}
