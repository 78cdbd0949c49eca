/*
 * Parses the response to a photo update, storing the first "photodetails" entry in the ParsedData
 * singleton and returning the server message through the Handler. It reads the same detail keys as
 * the photo-detail parse but takes them from "photodetails". It neither clears earlier detail data
 * first nor reads tags. onPreExecute fetches the singleton, doInBackground fills one map, and
 * onPostExecute sends arg1 9002 with "message", or 9003 with an optional "error".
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePhotoDataParser extends AsyncTask<String, Void, Integer> implements NorrinoConstants {

	private Handler handler;

	/**
	 * Each key is copied into the map; keys missing from the JSON become empty strings.
	 */
	private ArrayList<String> detailKeys;

	private ParsedData data;
	private String message;
	private String errorCode;

	public UpdatePhotoDataParser(Handler handler) {
		this.handler = handler;

		detailKeys = new ArrayList<String>();

		detailKeys.add("photoid");
		detailKeys.add("lat");
		detailKeys.add("lon");
		detailKeys.add("caption");
		detailKeys.add("trophystatus");
		detailKeys.add("album");
		detailKeys.add("album_id");
		detailKeys.add("image");
		detailKeys.add("imagethumb");
		detailKeys.add("audiourl");
		detailKeys.add("privacy");
		detailKeys.add("commentcount");
		detailKeys.add("likecount");
		detailKeys.add("likestatus");
		detailKeys.add("timestamp");
		detailKeys.add("username");
		detailKeys.add("userthumb");
		detailKeys.add("fname");
		detailKeys.add("lname");
		detailKeys.add("name");
		detailKeys.add("uid");
		detailKeys.add("cid");
		detailKeys.add("status");

	}

	@Override
	protected void onPreExecute() {
		data = ParsedData.getInstance();

	}

	@Override
	protected Integer doInBackground(String... params) {
		String jsonString = params[0];

		try {

			JSONObject jsObject = new JSONObject(jsonString);
			JSONArray responseJSArray = null;
			if (jsObject != null) {
				if (!jsObject.optString("error").contentEquals("")) {
					errorCode = jsObject.optString("error");

					return 9003;
				}

				message = jsObject.optString("message");
				responseJSArray = jsObject.optJSONArray("photodetails");

				if (responseJSArray != null) {

					int size = detailKeys.size();

					
					HashMap<String, String> hashMap = new HashMap<String, String>();

					// Only the first entry is used. An empty array stores nothing, yet the parse
					// still returns 9002.
					jsObject = responseJSArray.optJSONObject(0);
					if (jsObject != null) {
						int i;
						for (i = 0; i < size; i++) {
							String key = detailKeys.get(i);
							String value = jsObject.optString(key);
							hashMap.put(key, value);
						}
						data.insertPhotoDetail(hashMap);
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

		if (9002 == result.intValue()) {
			Bundle bundle = new Bundle();
			// message is "" when absent from the response, since optString does not return null
			// for a missing key.
			bundle.putString("message", message);
			Message msg = handler.obtainMessage();
			msg.arg1 = 9002;
			msg.setData(bundle);
			handler.sendMessage(msg);
		} else if (9003 == result.intValue()) {
			Message m;
			Bundle b = new Bundle();
			if (errorCode != null) {
				b.putString("error", errorCode);
			}
			m = handler.obtainMessage();
			m.arg1 = 9003;
			m.setData(b);
			handler.sendMessage(m);
		}

	}

}
