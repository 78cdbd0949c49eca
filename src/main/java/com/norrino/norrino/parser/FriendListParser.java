/*
 * Parses a friend-list JSON response on a background thread and applies each friend entry to the
 * local friends database, then reports the outcome to a Handler on the main thread. The
 * constructor builds the tag table, and doInBackground reads it by list position: top-level string
 * keys plus the "data" array and its per-friend keys. A non-empty "error" value stops the parse
 * before the array is touched. Otherwise each entry is deleted, updated or inserted according to
 * its "status". onPostExecute sends arg1 9002 with "friendno" in the bundle, or 9003 with "error"
 * when an error string was found.
 */
package com.norrino.norrino.parser;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.database.FriendsDatabase;
import com.norrino.norrino.friends.Friend;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListParser extends AsyncTask<String, Void, Integer> {

	private Handler handler;
	private JsonTag jsTags;
	private String errorCode, message, timestamp, friendno;
	private Context context;
	private FriendsDatabase db;
	private ParsedData data;

	public FriendListParser(Context context, Handler handler) {
		this.handler = handler;
		this.context = context;
		this.data = ParsedData.getInstance();

		ArrayList<String> stringTags = new ArrayList<String>();
		ArrayList<CustomTag> customTags = new ArrayList<CustomTag>();
		ArrayList<String> subTags = new ArrayList<String>();

		// doInBackground reads these by index (0 message, 1 timestamp, 2 friendnumber), so
		// inserting or reordering entries changes which key each index fetches.
		stringTags.add("message");
		stringTags.add("timestamp");
		stringTags.add("friendnumber");
		subTags.add("friendname");
		subTags.add("friendfname");
		subTags.add("friendlname");
		subTags.add("friendid");
		subTags.add("status");
		subTags.add("profilestatus");
		subTags.add("userthumb");	
		subTags.add("subsrciberstatus");
		CustomTag tag = new CustomTag("data", subTags);
		customTags.add(tag);

		jsTags = new JsonTag(stringTags, customTags);
	}

	// Returns 9002 on success, 9003 on failure
	@Override
	protected Integer doInBackground(String... params) {
		String value = null;
		String jsonString = params[0];
		// The database helper is opened here on the worker thread, and every delete, update and
		// insert below runs through it.
		db = new FriendsDatabase(context);
		try {
			JSONObject jsObject = new JSONObject(jsonString);
			message = jsObject.optString(jsTags.stringTags.get(0));
			// The error check comes after message is read but before the array, so an error
			// response changes no rows and no stored timestamp.
			if (!(jsObject.optString("error").contentEquals(""))) {
				errorCode = jsObject.optString("error");
				return 9003;
			}
			JSONArray jsArray = jsObject
					.optJSONArray(jsTags.customTags.get(0).tag);

			// A response without a "data" array still returns 9002, and friendno stays null in the
			// success bundle.
			if (jsArray != null) {
				// The timestamp is saved only when at least one entry came back; an empty array
				// leaves the stored timestamp unchanged.
				if (jsArray.length() > 0) {
					timestamp = jsObject.optString(jsTags.stringTags.get(1));
					friendno = jsObject.optString(jsTags.stringTags.get(2));
					MovtonPreferences.getPreferenceInstance(context)
							.setFriendListTimeStamp(timestamp);
				}
				Friend frnd;
				JSONObject jsSubObject;
				for (int i = 0; i < jsArray.length(); i++) {
					jsSubObject = (JSONObject) jsArray.get(i);
					if (jsSubObject != null) {
						HashMap<String, String> details = new HashMap<String, String>();
						frnd = new Friend();
						for (int j = 0; j < jsTags.customTags.get(0).subTags
								.size(); j++) {	
							String tag = jsTags.customTags.get(0).subTags
									.get(j);
							// optString yields "" for an absent key, so every sub-tag in details
							// maps to a non-null string and the status comparisons below cannot
							// see null.
							value = jsSubObject.optString(tag);
							details.put(tag, value);
						}
						frnd.setUserName(details.get("friendname"));
						frnd.setFirstName(details.get("friendfname"));
						frnd.setLastName(details.get("friendlname"));
						frnd.setId(details.get("friendid"));
						frnd.setImageUrl(details.get("userthumb"));
						frnd.setProfilestatus(details.get("profilestatus"));
						// status 2 = removed, 3 = changed, otherwise new
						if (details.get("status").contentEquals("2")) {
							db.deleteFriend(frnd.getId());
						} else if(details.get("status").contentEquals("3")){
							db.updateFriend(frnd);
						}else { 
							db.addFriend(frnd);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return 9003;
		}
		return 9002;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (result == 9002) {
			Bundle b = new Bundle();
			b.putString("friendno", friendno);
			Message m = handler.obtainMessage();
			m.arg1 = 9002;
			m.setData(b);
			handler.sendMessage(m);
		} else if (result == 9003) {
			Bundle b = new Bundle();
			if (errorCode != null)
				b.putString("error", errorCode);

			Message m = handler.obtainMessage();
			m.arg1 = 9003;
			m.setData(b);
			handler.sendMessage(m);
		}
	}

}
