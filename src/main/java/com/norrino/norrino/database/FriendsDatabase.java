/*
 * Converts between Friend objects and rows of the friends table, going only through the
 * ContentResolver and URI_TABLE_FRIENDS, so every call is handled by DatabaseProvider. Rows are
 * keyed by the friend id column: adding relies on the table's replace-on-conflict rule, while
 * fetching, updating and deleting select by that id.
 */
package com.norrino.norrino.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.norrino.norrino.friends.Friend;

import java.util.ArrayList;

public class FriendsDatabase {
	
	ContentResolver cr;

	public FriendsDatabase(Context context) {
		super();
		this.cr = context.getContentResolver();
	}
	
	public void addFriend(Friend frnd) {

		ContentValues values=new ContentValues();
		
		// All six fields, including the id, are written, so inserting a friend whose id is already
		// stored replaces that row instead of adding a second one.
		values.put(DatabaseUtility.COLUMN_FRIENDS_USER_NAME, frnd.getuserName());
		values.put(DatabaseUtility.COLUMN_FRIENDS_FIRST_NAME, frnd.getFirstName());
		values.put(DatabaseUtility.COLUMN_FRIENDS_LAST_NAME,frnd.getLastName() );
		values.put(DatabaseUtility.COLUMN_FRIENDS_ID,frnd.getId() );
		values.put(DatabaseUtility.COLUMN_FRIENDS_URL, frnd.getImageUrl());
		values.put(DatabaseUtility.COLUMN_FRIENDS_PROFILE_STATUS,frnd.getProfilestatus() );
		
		cr.insert(DatabaseUtility.URI_TABLE_FRIENDS, values);
	}
	
	public Friend getFriend(String id) {
		// String.valueOf on a null id yields the text "null", so a null id looks up that literal
		// value rather than failing.
		Cursor cursor = cr.query(DatabaseUtility.URI_TABLE_FRIENDS, null,
				DatabaseUtility.COLUMN_FRIENDS_ID+"=?", new String[] { String.valueOf(id) }, null);
        Friend frnd=null;
		// A null cursor or no matching row leaves the result null. Otherwise only the first row is
		// read, and the unique id constraint allows at most one.
		if (cursor !=null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			// The constructor takes the image URL before the id, the same order getAllFrnds uses.
			frnd= new Friend(
					cursor.getString(cursor.getColumnIndex(DatabaseUtility.COLUMN_FRIENDS_USER_NAME)),
					cursor.getString(cursor.getColumnIndex(DatabaseUtility.COLUMN_FRIENDS_FIRST_NAME)),
					cursor.getString(cursor.getColumnIndex(DatabaseUtility.COLUMN_FRIENDS_LAST_NAME)),
					cursor.getString(cursor.getColumnIndex(DatabaseUtility.COLUMN_FRIENDS_URL)),
					cursor.getString(cursor.getColumnIndex(DatabaseUtility.COLUMN_FRIENDS_ID)),
					cursor.getString(cursor.getColumnIndex(DatabaseUtility.COLUMN_FRIENDS_PROFILE_STATUS))
					);
			cursor.close();
		}
		return frnd;
	}
	
	public int updateFriend(Friend frnd) {
		int result;
		ContentValues values=new ContentValues();
		
		values.put(DatabaseUtility.COLUMN_FRIENDS_USER_NAME, frnd.getuserName());
		values.put(DatabaseUtility.COLUMN_FRIENDS_FIRST_NAME, frnd.getFirstName());
		values.put(DatabaseUtility.COLUMN_FRIENDS_LAST_NAME,frnd.getLastName() );
		values.put(DatabaseUtility.COLUMN_FRIENDS_URL, frnd.getImageUrl());
		values.put(DatabaseUtility.COLUMN_FRIENDS_PROFILE_STATUS,frnd.getProfilestatus() );
		// The id is left out of values and used only in the WHERE clause. The returned count is 0
		// when no friend has that id.
		result = cr.update(DatabaseUtility.URI_TABLE_FRIENDS, values, DatabaseUtility.COLUMN_FRIENDS_ID +" = ?",  new String[] { String.valueOf(frnd.getId()) });

		return result;
			}
	
	public void deleteFriend(String id) {
	// The number of deleted rows is dropped, so callers cannot tell whether a friend with that id
	// existed.
	cr.delete(DatabaseUtility.URI_TABLE_FRIENDS,  DatabaseUtility.COLUMN_FRIENDS_ID +" = ?", new String[] { String.valueOf(id) });
	}
	
	// Get All Friends
	public ArrayList<Friend> getAllFrnds() {

		// Stays empty when the table has no rows. Appending COLLATE NOCASE to the sort order lists
		// friends by username regardless of letter case.
		ArrayList<Friend> frndList = new ArrayList<Friend>();
		// Select All Query

		Cursor cursor = cr.query(DatabaseUtility.URI_TABLE_FRIENDS,
				null, null, null, DatabaseUtility.COLUMN_FRIENDS_USER_NAME
						+ " COLLATE NOCASE");
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			// A do-while is used because moveToFirst has already placed the cursor on the first
			// row, which must be read before advancing.
			do {

				String username = cursor
						.getString(cursor
								.getColumnIndex(DatabaseUtility.COLUMN_FRIENDS_USER_NAME));
				String firstname = cursor
						.getString(cursor
								.getColumnIndex(DatabaseUtility.COLUMN_FRIENDS_FIRST_NAME));
				String lastname = cursor
						.getString(cursor
								.getColumnIndex(DatabaseUtility.COLUMN_FRIENDS_LAST_NAME));
				
				String id = cursor
						.getString(cursor.getColumnIndex(DatabaseUtility.COLUMN_FRIENDS_ID));
				String url = cursor
						.getString(cursor.getColumnIndex(DatabaseUtility.COLUMN_FRIENDS_URL));
				String profilestatus = cursor
						.getString(cursor
								.getColumnIndex(DatabaseUtility.COLUMN_FRIENDS_PROFILE_STATUS));
				Friend frndObject = new Friend(username,firstname,lastname,
						url,id,profilestatus);

				frndList.add(frndObject);

			} while (cursor.moveToNext());
		}
		return frndList;
	}
	
	public int getFriendsNo() {

		// Count all friend rows

		Cursor cursor = cr.query(DatabaseUtility.URI_TABLE_FRIENDS,
				new String[] {DatabaseUtility.COLUMN_FRIENDS_ID}, null, null, null);
		// The count of friend rows. Only the id column is projected, since no values are read.
		int size = cursor.getCount();

		return size;
	}

}
