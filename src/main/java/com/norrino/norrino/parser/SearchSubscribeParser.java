/*
 * Parses either a user search result or a subscriber list into a list of Friend objects and hands
 * it to the Handler; the mode string given to the constructor chooses which. The constructor
 * builds a JsonTag whose "data" sub-keys differ by mode: "search" reads username and uid, and any
 * other mode reads subscribername, subscriberid and status. doInBackground fills searchData from
 * the "data" array. onPostExecute sends that list in the bundle with arg1 9002, or an optional
 * "error" string with 9003.
 */
package com.norrino.norrino.parser;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.friends.Friend;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSubscribeParser extends AsyncTask<String, Void, Integer>
		implements NorrinoConstants {

	private Handler handler;
	private Context context;
	private JsonTag jsTags;
	/**
	 * Compared with contentEquals("search"), so any other value, including a different letter
	 * case, selects the subscriber layout.
	 */
	String searchSubscribe;

	private String message;

	private String number;
	private ParsedData data;
	String errorCode;

	/**
	 * Stays null when the response has no "data" array, so the success bundle then holds null
	 * under "data".
	 */
	ArrayList<Friend> searchData = null;

	public SearchSubscribeParser(Context context, Handler handler,
			String searchSubscribe) {
		this.handler = handler;
		this.context = context;
		ArrayList<String> stringTags = new ArrayList<String>();
		ArrayList<CustomTag> customTags = new ArrayList<CustomTag>();
		ArrayList<String> subTags = new ArrayList<String>();

		stringTags.add("message");
		stringTags.add("friendnumber");

		subTags.add("fname");
		subTags.add("lname");
		subTags.add("userthumb");
		subTags.add("friendstatus");

		
		
		// The mode must be non-null, as contentEquals is called on it here and again during
		// parsing.
		if (searchSubscribe.contentEquals("search")) {
			subTags.add("username");
			subTags.add("uid");

		} else {
			subTags.add("subscribername");
			subTags.add("subscriberid");
			subTags.add("status");
		}

		String tag = "data";

		CustomTag custom = new CustomTag(tag, subTags);
		customTags.add(custom);

		jsTags = new JsonTag(stringTags, customTags);

		this.searchSubscribe = searchSubscribe;
	}

	@Override
	protected Integer doInBackground(String... params) {
		String jsonString = params[0];

		try {
			JSONObject jsObject = new JSONObject(jsonString);

			if (!jsObject.optString("error").contentEquals("")) {
				errorCode = jsObject.optString("error");

				return 9003;
			}
			
			if (searchSubscribe.contentEquals("search")) {
				// The indices follow the order in the constructor: 0 is "message" and 1 is
				// "friendnumber".
				message = jsObject.optString(jsTags.stringTags.get(0));
				number = jsObject.optString(jsTags.stringTags.get(1));
			} else {
				number = jsObject.optString(jsTags.stringTags.get(0));
			}

			JSONArray jsArray = jsObject
					.optJSONArray(jsTags.customTags.get(0).tag);

			if (jsArray != null) {
				if (searchData == null) {
					searchData = new ArrayList<Friend>();
				}

				for (int i = 0; i < jsArray.length(); i++) {
					// get throws JSONException for an out-of-range index, which the catch below
					// turns into 9003.
					JSONObject jsSubObject = (JSONObject) jsArray.get(i);

					if (jsSubObject != null) {

						HashMap<String, String> details = new HashMap<String, String>();

						Friend frnd = new Friend();

						// subscriber entries with status "0" are skipped
						if (!(!searchSubscribe.contentEquals("search") && jsSubObject
								.optString("status").contentEquals("0"))
								|| searchSubscribe.contentEquals("search")) {
							
							for (int j = 0; j < jsTags.customTags.get(0).subTags
									.size(); j++) {
								String tag = jsTags.customTags.get(0).subTags
										.get(j);
								String value = jsSubObject.optString(tag);
								details.put(tag, value);
							}

							// Name and id come from mode-specific keys; the remaining fields use
							// the same keys in both modes.
							if (searchSubscribe.contentEquals("search")) {
								frnd.setUserName(details.get("username"));
								frnd.setId(details.get("uid"));
							} else {
								frnd.setUserName(details.get("subscribername"));
								frnd.setId(details.get("subscriberid"));
							}
							frnd.setImageUrl(details.get("userthumb"));
							frnd.setStatus(details.get("friendstatus"));
							frnd.setFirstName(details.get("fname"));
							frnd.setLastName(details.get("lname"));
							searchData.add(frnd);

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

		if (result.intValue() == 9002) {
			Bundle b = new Bundle();
			// The list is passed under the "data" key and is null if no "data" array was parsed.
			b.putSerializable("data", searchData);
			Message m = handler.obtainMessage();
			m.arg1 = 9002;
			m.setData(b);
			handler.sendMessage(m);
		} else if (result.intValue() == 9003) {
			Bundle b = new Bundle();
			if (errorCode != null) {
				b.putString("error", errorCode);
			}

			Message m = handler.obtainMessage();
			m.arg1 = 9003;
			m.setData(b);
			handler.sendMessage(m);
		}
	}

}
