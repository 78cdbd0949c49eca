/*
 * Holds the names shared by the helper, the provider and FriendsDatabase: the database file and
 * version, the table and column names, and the content URIs that clients pass to the
 * ContentResolver.
 */
package com.norrino.norrino.database;

import android.net.Uri;

public class DatabaseUtility {

	/**
	 * Equal to the string DatabaseProvider registers in its UriMatcher, so the three URIs below
	 * resolve to FEED, POST and FRIEND.
	 */
	public static final String AUTHORITIES = DatabaseProvider.class.getName();

	/**
	 * TABLE_FEEDS is declared further down, but it is a compile-time constant that is inlined
	 * here, so the URI gets "feeds" rather than null.
	 */
	public static final Uri URI_TABLE_FEEDS = Uri.parse("content://"
			+ AUTHORITIES + "/" + DatabaseUtility.TABLE_FEEDS);

	public static final Uri URI_TABLE_POSTS = Uri.parse("content://"
			+ AUTHORITIES + "/" + DatabaseUtility.TABLE_POSTS);

	public static final Uri URI_TABLE_FRIENDS = Uri.parse("content://"
			+ AUTHORITIES + "/" + DatabaseUtility.TABLE_FRIENDS);
	/**
	 * Offline Table
	 */

	public final static String TABLE_FEEDS = "feeds";

	public final static String TABLE_POSTS = "posts";
	public static final String TABLE_FRIENDS="Friend";

	public final static String DATABASE_NAME = "offline.db";

	/**
	 * Raising this makes DatabaseHelper.onUpgrade drop and recreate all three tables, so every
	 * cached row is lost.
	 */
	public final static int DATABASE_VERSION = 4;

	/***********************
	 * Columns of feeds
	 *****************************/
	public final static String COLUMN_FEEDS_ID = "_ID";

	/**
	 * The feeds table's unique key: inserting a row with an existing cid replaces that row.
	 */
	public final static String COLUMN_FEEDS_CID = "cid";

	public final static String COLUMN_FEEDS_CONTENT = "content";
	public static final String COLUMN_FEEDS_TIMESTAMP = "timestamp";

	/***********************
	 * Columns of posts
	 ****************************/
	public final static String COLUMN_POSTS_ID = "_ID";

	public final static String COLUMN_POSTS_TEXT = "text";
	public final static String COLUMN_POSTS_IMAGES = "images";
	public final static String COLUMN_POSTS_AUDIO = "audio";
	public final static String COLUMN_POSTS_LAT = "lat";
	public final static String COLUMN_POSTS_LON = "lon";
	public final static String COLUMN_POSTS_SID = "sid";

	public final static String COLUMN_POSTS_ADDRESS = "address";

	public final static String COLUMN_POSTS_ISTROPHY = "istrophy";
	public final static String COLUMN_POSTS_PRIVACY = "privacy";
	public final static String COLUMN_POSTS_ISLOCATION = "islocation";

	public final static String COLUMN_POSTS_IS_POSTED = "isposted";

	/*********************** Columns of friends ****************************/
	public final static String COLUMN_FRIENDS_ID = "friendid";
	public final static String COLUMN_FRIENDS_USER_NAME = "username";
	public final static String COLUMN_FRIENDS_FIRST_NAME = "firstname";
	public final static String COLUMN_FRIENDS_LAST_NAME = "lastname";
	public final static String COLUMN_FRIENDS_URL = "imageurl";
	public final static String COLUMN_FRIENDS_PROFILE_STATUS = "profilestatus";

}
