/*
 * Parses the server's reply to accepting friend requests on a background thread and reports the
 * outcome to the caller's Handler. doInBackground turns each entry of the "friendlist" array into
 * a Friend stored in FriendsDatabase. For each such entry it also lowers the shared
 * "friendrequestcount" in ParsedData by one. onPostExecute then sends a Message whose arg1 is 9002
 * on success or 9003 on failure, with any server error string in the bundle under "error".
 */
package com.norrino.norrino.parser;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.database.FriendsDatabase;
import com.norrino.norrino.friends.Friend;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcceptRequestParser extends AsyncTask<String, Void, Integer> {

	/**
	 * Keys read from the reply by index: stringTags index 0 is "status", and customTags index 0
	 * names the "friendlist" array together with its per-friend keys, so the order set in the
	 * constructor matters.
	 */
	private JsonTag jsTags;
	private Context context;
	private Handler handler;
	private FriendsDatabase db;
	private String status;
	private String errorCode;
	ParsedData data;

	public AcceptRequestParser(Context context, Handler handler) {
		this.handler = handler;
		this.context = context;
		data = ParsedData.getInstance();
		ArrayList<String> stringTags = new ArrayList<String>();
		ArrayList<CustomTag> customTags = new ArrayList<CustomTag>();
		ArrayList<String> subTags = new ArrayList<String>();

		stringTags.add("status");
		stringTags.add("timestamp");

		subTags.add("friendname");
		subTags.add("friendfname");
		subTags.add("friendlname");
		subTags.add("friendid");
		subTags.add("userthumb");
		subTags.add("subscriberstatus");
		subTags.add("status");
		subTags.add("profilestatus");

		CustomTag tag = new CustomTag("friendlist", subTags);
		customTags.add(tag);

		jsTags = new JsonTag(stringTags, customTags);
	}

	@Override
	protected Integer doInBackground(String... args) {

		String jsonString = args[0];
		// The database is opened on the worker thread, using the context saved by the constructor.
		db = new FriendsDatabase(context);
		try {
			JSONObject jsObject = new JSONObject(jsonString);

			// optString yields an empty string for an absent key, so only a non-empty "error"
			// value ends parsing here, and that value is kept for onPostExecute.
			if (!jsObject.optString("error").contentEquals("")) {

				errorCode = jsObject.optString("error");
				return 9003;
			}
			
			status = jsObject.optString(jsTags.stringTags.get(0));

			// Only an "accept" status stores friends; any other status still reaches the 9002
			// return with nothing written.
			if(status.contentEquals("accept"))
			{
				JSONArray jsArray = jsObject.optJSONArray(jsTags.customTags
						.get(0).tag);

				if (jsArray != null) {

					for (int i = 0; i < jsArray.length(); i++) {

						JSONObject jsSubObject = (JSONObject) jsArray.get(i);

						if (jsSubObject != null) {
							HashMap<String, String> details = new HashMap<String, String>();
							Friend frnd = new Friend();
							// Every per-friend key is copied, a missing key becoming an empty
							// string, so the Friend setters below get "" rather than null.
							for (int j = 0; j < jsTags.customTags.get(0).subTags
									.size(); j++) {
								String tag = jsTags.customTags.get(0).subTags
										.get(j);
								String value = jsSubObject.optString(tag);
								
								details.put(tag, value);
							}
							
							frnd.setUserName(details.get("friendname"));
							frnd.setFirstName(details.get("friendfname"));
							frnd.setLastName(details.get("friendlname"));
							frnd.setId(details.get("friendid"));
							frnd.setProfilestatus(details.get("profilestatus"));
							frnd.setImageUrl(details.get("userthumb"));
							db.addFriend(frnd);
							
							// one pending request has been handled
							Integer count=Integer.parseInt(data.getStringData("friendrequestcount")) - 1;
							// Example: a stored count of "3" with two friends in the array ends as
							// "1"; the stored value has to be a decimal integer string or parseInt
							// throws NumberFormatException.
							data.insertStringData("friendrequestcount",count+"");
						}
					}
				}
			
		}

		return 9002;

		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed JSON also reports 9003, but errorCode is then still null, so no "error"
			// entry is sent.
			return 9003;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		
				// Runs on the UI thread after doInBackground; the success message carries an empty
				// bundle, so the receiver learns only that it worked.
				if (result == 9002) {
		    			Bundle b = new Bundle();
		    				Message m = handler.obtainMessage();
			    			m.arg1 =  9002;
			    			m.setData(b);
			    			handler.sendMessage(m);
		    			}
		 else if (result == 9003) {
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
