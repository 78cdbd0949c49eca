/*
 * Creates and rebuilds the local SQLite schema of three tables (feeds, posts and friends) in the
 * database named and versioned by DatabaseUtility. onCreate builds each CREATE TABLE statement
 * from DatabaseUtility's column constants. onUpgrade and deleteAllTables both drop the three
 * tables by literal name and then call onCreate, so an upgrade or a reset discards every stored
 * row.
 */
package com.norrino.norrino.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		// SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file when the
		// database is first opened and calls onCreate or onUpgrade to match; null selects the
		// default cursor factory.
		super(context, DatabaseUtility.DATABASE_NAME, null,
				DatabaseUtility.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// feeds table, one row per cid
		StringBuilder str = new StringBuilder();
		str.append("CREATE TABLE ");
		str.append(DatabaseUtility.TABLE_FEEDS);
		str.append(" (");
		str.append(DatabaseUtility.COLUMN_FEEDS_ID);
		str.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		str.append(DatabaseUtility.COLUMN_FEEDS_CID);
		str.append(" TEXT,");
		str.append(DatabaseUtility.COLUMN_FEEDS_CONTENT);
		str.append(" TEXT,");
		str.append(DatabaseUtility.COLUMN_FEEDS_TIMESTAMP);
		// Stored as a number so that GetOfflineFeeds can sort feed rows newest first with ORDER BY
		// timestamp DESC.
		str.append(" BIGINT,");
		// UNIQUE on cid with ON CONFLICT REPLACE makes an insert with an existing cid delete the
		// old row before inserting the new one, so the table holds at most one row per cid and the
		// replacement gets a fresh _ID.
		str.append("UNIQUE (");
		str.append(DatabaseUtility.COLUMN_FEEDS_CID);
		str.append(") ON CONFLICT REPLACE");
		str.append(");");
		db.execSQL(str.toString());

		// posts table
		str = new StringBuilder();
		str.append("CREATE TABLE ");
		str.append(DatabaseUtility.TABLE_POSTS);
		str.append(" (");
		str.append(DatabaseUtility.COLUMN_POSTS_ID);
		str.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		str.append(DatabaseUtility.COLUMN_POSTS_TEXT);
		str.append(" TEXT,");
		str.append(DatabaseUtility.COLUMN_POSTS_IMAGES);
		str.append(" TEXT,");
		str.append(DatabaseUtility.COLUMN_POSTS_AUDIO);
		str.append(" TEXT,");
		str.append(DatabaseUtility.COLUMN_POSTS_LAT);
		str.append(" TEXT,");
		str.append(DatabaseUtility.COLUMN_POSTS_LON);
		str.append(" TEXT,");
		str.append(DatabaseUtility.COLUMN_POSTS_ADDRESS);
		str.append(" TEXT,");
		str.append(DatabaseUtility.COLUMN_POSTS_SID);
		str.append(" TEXT,");
		str.append(DatabaseUtility.COLUMN_POSTS_PRIVACY);
		str.append(" INT,");
		str.append(DatabaseUtility.COLUMN_POSTS_ISTROPHY);
		str.append(" TINYINT,");
		str.append(DatabaseUtility.COLUMN_POSTS_ISLOCATION);
		str.append(" TINYINT,");
		str.append(DatabaseUtility.COLUMN_POSTS_IS_POSTED);
		str.append(" TINYINT");
		str.append(");");
		db.execSQL(str.toString());
		// UNIQUE on the friend id with ON CONFLICT REPLACE lets FriendsDatabase.addFriend
		// overwrite a stored friend simply by inserting again with the same id.
		String table_frnds = "create table " + DatabaseUtility.TABLE_FRIENDS
				+ "("
				+ "  _id integer autoincreament primary key, "
				+ DatabaseUtility.COLUMN_FRIENDS_USER_NAME
				+ " varchar,"
				+ DatabaseUtility.COLUMN_FRIENDS_FIRST_NAME
				+ " varchar,"
				+ DatabaseUtility.COLUMN_FRIENDS_LAST_NAME
				+ " varchar,"
				+ DatabaseUtility.COLUMN_FRIENDS_ID
				+ " varchar,"
				+ DatabaseUtility.COLUMN_FRIENDS_URL
				+ " text,"
				+ DatabaseUtility.COLUMN_FRIENDS_PROFILE_STATUS
				+ " text,"
				+ "UNIQUE (" + DatabaseUtility.COLUMN_FRIENDS_ID + ") ON CONFLICT REPLACE"
				+ ")";
		db.execSQL(table_frnds);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The literal names equal TABLE_FEEDS, TABLE_POSTS and TABLE_FRIENDS. IF EXISTS keeps a
		// missing table from raising an error before onCreate rebuilds all three.
		db.execSQL("DROP TABLE IF EXISTS feeds");
		db.execSQL("DROP TABLE IF EXISTS posts");
		db.execSQL("DROP TABLE IF EXISTS Friend");
		onCreate(db);

	}
	
	public boolean deleteAllTables()
    {
        // Opening the writable database can itself run onCreate or onUpgrade on first access,
        // before the drops below run.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS feeds");
		db.execSQL("DROP TABLE IF EXISTS posts");
		db.execSQL("DROP TABLE IF EXISTS Friend");
		onCreate(db);
        // Reaching this line means every execSQL succeeded, because a SQL failure throws instead
        // of returning false.
        return true;
    }

}
