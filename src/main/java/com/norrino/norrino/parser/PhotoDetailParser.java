/*
 * Parses a photo-detail JSON response off the UI thread into the shared ParsedData singleton, then
 * reports back through the Handler. onPreExecute fetches the singleton. doInBackground clears the
 * old photo detail, copies the listed keys of the first "result" entry into a map, and turns each
 * "taglist" entry into a Friend. onPostExecute posts arg1 9002 on success, or 9003 with an
 * optional "error" string.
 */
package com.norrino.norrino.parser;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.friends.Friend;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoDetailParser extends AsyncTask<String, Void, Integer> {

	private Handler handler;

	/**
	 * Keys copied from the photo object. A key missing from the JSON is stored as an empty string,
	 * because optString returns "" for missing keys.
	 */
	private ArrayList<String> detailKeys;
	private ArrayList<String> tagKeys;

	private ParsedData data;
	private String status;
	private String message;
	private String errorCode;

	public PhotoDetailParser(Handler handler) {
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

		tagKeys = new ArrayList<String>();

		tagKeys.add("name");
		tagKeys.add("userthumb");
		tagKeys.add("fname");
		tagKeys.add("fid");

	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so data is set by the time parsing needs
		// it.
		data = ParsedData.getInstance();

	}

	@Override
	protected Integer doInBackground(String... params) {
		String jsonString = params[0];

		try {

			JSONObject jsObject = new JSONObject(jsonString);
			JSONArray responseJSArray = null;
			if (jsObject != null) {
				// optString yields "" when "error" is absent, so only a non-empty server error
				// takes this branch, and then nothing is stored.
				if (!jsObject.optString("error").contentEquals("")) {
					errorCode = jsObject.optString("error");

					return 9003;
				}

				status = jsObject.optString("status");
				message = jsObject.optString("message");
				responseJSArray = jsObject.optJSONArray("result");

				if (responseJSArray != null) {

					// The previous detail is dropped only when a "result" array is present; a
					// response without one leaves the stored detail as it was.
					data.freePhotoDetailData();

					int size = detailKeys.size();

					
					HashMap<String, String> hashMap = new HashMap<String, String>();

					// Only the first element is read. An empty array leaves the detail cleared
					// with nothing inserted.
					jsObject = responseJSArray.optJSONObject(0);
					if (jsObject != null) {
						int i;
						for (i = 0; i < size; i++) {
							String key = detailKeys.get(i);
							String value = jsObject.optString(key);
							hashMap.put(key, value);
						}
						data.insertPhotoDetail(hashMap);

						JSONArray responseSubJSArray = jsObject.optJSONArray("taglist");
						if (responseSubJSArray != null && responseSubJSArray.length() > 0) {
							for (i = 0; i < responseSubJSArray.length(); ++i) {
								jsObject = responseSubJSArray.optJSONObject(i);
								if (jsObject != null) {
									hashMap = new HashMap<String, String>();
									
									Friend frnd = new Friend();

									// size is reused here, so from the first tag on it holds the
									// tag key count; the detail loop has already finished by then.
									size = tagKeys.size();

									for (int j = 0; j < size; j++) {
										String key = tagKeys.get(j);
										String value = jsObject.optString(key);
										hashMap.put(key, value);
									}

									frnd.setUserName(hashMap.get("name"));
									frnd.setId(hashMap.get("fid"));
									frnd.setImageUrl(hashMap.get("userthumb"));
									frnd.setFirstName(hashMap.get("fname"));

									data.insertPhotoTagDetail(frnd);
									
								}
							}

						}
					}

				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed JSON also maps to 9003, but errorCode stays null, so the bundle carries no
			// "error" entry.
			return 9003;
		}
		return 9002;
	}

	@Override
	protected void onPostExecute(Integer result) {

		// The success message carries no data; receivers read the parsed detail from ParsedData.
		if (9002 == result.intValue()) {
			Message m = handler.obtainMessage();
			m.arg1 = 9002;
			handler.sendMessage(m);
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
