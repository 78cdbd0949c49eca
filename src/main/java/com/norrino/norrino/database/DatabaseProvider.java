package com.norrino.norrino.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class DatabaseProvider extends ContentProvider {
	/**
	 * Static, so every provider instance and call shares the helper assigned in onCreate.
	 */
	private static DatabaseHelper mOpenHelper;

	/**
	 * Same value as DatabaseUtility.AUTHORITIES, so URIs built there match the paths registered
	 * below.
	 */
	private final static String packageName = DatabaseProvider.class.getName();

	private final static Uri CONTENT_URI_FEED = Uri.parse("content://"
			+ packageName + "/" + DatabaseUtility.TABLE_FEEDS);
	private final static Uri CONTENT_URI_POST = Uri.parse("content://"
			+ packageName + "/" + DatabaseUtility.TABLE_POSTS);
	private final static Uri CONTENT_URI_FRIEND = Uri.parse("content://"
			+ packageName + "/" + DatabaseUtility.TABLE_FRIENDS);

	private static final int FEED = 0;
	private static final int POST = 1;
	private static final int FRIEND = 2;

	/**
	 * Each path is registered without an id segment, so only the bare table URI matches; a URI
	 * such as feeds/5 yields NO_MATCH and falls to the default branches.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(DatabaseProvider.class.getName(),
				DatabaseUtility.TABLE_FEEDS, FEED);
		sUriMatcher.addURI(DatabaseProvider.class.getName(),
				DatabaseUtility.TABLE_POSTS, POST);
		sUriMatcher.addURI(DatabaseProvider.class.getName(),
				DatabaseUtility.TABLE_FRIENDS, FRIEND);
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = sUriMatcher.match(uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowid;
		switch (match) {
		case FEED:
			rowid = db.insert(DatabaseUtility.TABLE_FEEDS, null, values);
			if (rowid > 0) {
				Uri uri_ = ContentUris.withAppendedId(CONTENT_URI_FEED, rowid);
				getContext().getContentResolver().notifyChange(uri_, null);
				return uri_;
			}
			break;

		case POST:
			rowid = db.insert(DatabaseUtility.TABLE_POSTS, null, values);
			if (rowid > 0) {
				Uri uri_ = ContentUris.withAppendedId(CONTENT_URI_POST, rowid);
				getContext().getContentResolver().notifyChange(uri_, null);
				return uri_;
			}
			break;

		case FRIEND:
			rowid = db.insert(DatabaseUtility.TABLE_FRIENDS, null, values);
		if (rowid > 0) {
				Uri uri_ = ContentUris.withAppendedId(CONTENT_URI_FRIEND, rowid);
				getContext().getContentResolver().notifyChange(uri_, null);
				return uri_;
			}
			break;

		default:
			break;
		}

		// Reached for an unmatched URI or a failed insert, so callers get null in both cases.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			// The default sort uses _ID for every table. SQLite column names ignore case, so this
			// also resolves against the friends table's _id column.
			orderBy = DatabaseUtility.COLUMN_FEEDS_ID + " ASC";
		} else {
			orderBy = sortOrder;
		}

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(uri)) {
		case FEED:

			qb.setTables(DatabaseUtility.TABLE_FEEDS);
			break;

		case POST:

			qb.setTables(DatabaseUtility.TABLE_POSTS);
			break;
			
		case FRIEND:

			qb.setTables(DatabaseUtility.TABLE_FRIENDS);
			break;

		default:
			break;
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);
		// Lets the cursor's observers be told when a notification is sent for this URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Stays 0 when the URI matches no table, and no change notification is sent for updates.
		int count = 0;
		int match = sUriMatcher.match(uri);
		switch (match) {
		case FEED:
			count = db.update(DatabaseUtility.TABLE_FEEDS, values, selection,
					selectionArgs);
			break;

		case POST:
			count = db.update(DatabaseUtility.TABLE_POSTS, values, selection,
					selectionArgs);
			break;
			
		case FRIEND:
			count = db.update(DatabaseUtility.TABLE_FRIENDS, values, selection,
					selectionArgs);
			break;

		}

		return count;

	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		// Like update, this returns 0 for an unmatched URI and sends no notification.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		int match = sUriMatcher.match(uri);
		switch (match) {
		case FEED:
			count = db.delete(DatabaseUtility.TABLE_FEEDS, selection,
					selectionArgs);
			break;

		case POST:
			count = db.delete(DatabaseUtility.TABLE_POSTS, selection,
					selectionArgs);
			break;

		case FRIEND:
			count = db.delete(DatabaseUtility.TABLE_FRIENDS, selection,
					selectionArgs);
			break;
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

}
