/*
 * Parses a list of saved locations from a JSON reply and appends one string map per entry to the
 * shared ParsedData saved-location list, then tells a Handler the outcome with arg1 9002 or 9003.
 * The shared list is emptied when the parser is built, again just before it runs, and on cancel,
 * so after a run it holds only this reply's entries.
 */
package com.norrino.norrino.parser;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.ParsedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLocationDataParser extends AsyncTask<String, Void, Integer>
		implements NorrinoConstants {

	private ParsedData data;
	private Handler handler;
	private String status, message, errorCode;
	private ArrayList<String> tagKeys;

	public GetLocationDataParser(Handler handler) {
		this.handler = handler;
		tagKeys = new ArrayList<String>();
		tagKeys.add("id");
		tagKeys.add("timestamp");
		tagKeys.add("lat");
		tagKeys.add("lon");
		tagKeys.add("name");
		tagKeys.add("address");
		tagKeys.add("desc");
		tagKeys.add("checkin");
		tagKeys.add("privacy");

		data = ParsedData.getInstance();
		data.freeSavedLocationList();
	}

	@Override
	protected void onPreExecute() {
		data.freeSavedLocationList();
		super.onPreExecute();
	}

	// Returns 9002 on success, 9003 on failure
	@Override
	protected Integer doInBackground(String... params) {
		JSONObject jsObject = null;
		try {
			jsObject = new JSONObject(params[0]);
			if (jsObject != null) {
				// A non-empty "Error" value is kept as errorCode so the failure message can carry
				// it.
				if (!(jsObject.optString("Error").contentEquals(""))) {
					errorCode = jsObject.optString("Error");
					return 9003;
				}
				// Any key equal to "error" after trimming, in any case, also fails, even with an
				// empty value; this path leaves errorCode null, e.g. {"error":""} sends a failure
				// with an empty bundle.
				for (Iterator<?> keys = jsObject.keys(); keys.hasNext();) {
					String key = (String) keys.next();
					if (key.trim().equalsIgnoreCase("error")) {
						String value = jsObject.optString("Error");
						if (value.equals("999005"))
							return 9003;
						return 9003;
					}
				}
				JSONArray jsArray = null;
				message = jsObject.optString("message");
				jsArray = jsObject.optJSONArray("data");

				// An absent or non-array "data" is a failure here, while an empty array succeeds
				// with nothing inserted.
				if (jsArray == null)
					return 9003;

				for (int i = 0; i < jsArray.length(); i++) {
					HashMap<String, String> hashMap = new HashMap<String, String>();
					jsObject = jsArray.optJSONObject(i);
					// Each entry yields a map holding all nine keys, with "" for any key the entry
					// lacks.
					for (int j = 0; j < tagKeys.size(); j++) {
						String key = tagKeys.get(j);
						String value = jsObject.optString(key);
						hashMap.put(key, value);
					}
					data.insertSavedLocationData(hashMap);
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
		Bundle bundle;
		if (result == 9002) {
			bundle = new Bundle();
			bundle.putString("message", message);
			bundle.putString("status", status);
			Message msg = handler.obtainMessage();
			msg.arg1 = 9002;
			msg.setData(bundle);
			handler.sendMessage(msg);
		} else {
			Bundle b = new Bundle();
			if (errorCode != null)
				b.putString("error", errorCode);
			Message msg = handler.obtainMessage();
			msg.arg1 = 9003;
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	@Override
	protected void onCancelled() {
		data.freeSavedLocationList();
		super.onCancelled();
	}

}
