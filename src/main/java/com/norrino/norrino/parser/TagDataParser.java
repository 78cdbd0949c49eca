/*
 * Parses a tag-list response for a photo, replacing the tagged friends held in the ParsedData
 * singleton, and reports the outcome through the Handler. The constructor fixes the top-level keys
 * and the per-tag keys. onPreExecute clears the stored tags on the UI thread, then doInBackground
 * appends one Friend per "taglist" entry. onPostExecute sends arg1 9002 with the response
 * "status", or 9003 otherwise.
 */
package com.norrino.norrino.parser;

import android.content.Context;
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

public class TagDataParser extends AsyncTask<String, Void, Integer> {

	Context context;
	Handler handler;
	/**
	 * stringTags indices 0 to 3 are status, photoid, message and taglist. The single custom tag
	 * has an empty name and only carries the per-tag keys.
	 */
	JsonTag jsonTags;
	ParsedData data;

	String status;
	String errorCode;
	String photoId;
	String message;

	public TagDataParser(Context context, Handler handler) {
		this.context = context;

		ArrayList<String> stringTags = new ArrayList<String>();

		stringTags.add("status");
		stringTags.add("photoid");
		stringTags.add("message");
		stringTags.add("taglist");

		ArrayList<String> tagKeys = new ArrayList<String>();

		tagKeys.add("username");
		tagKeys.add("userthumb");
		tagKeys.add("fname");
		tagKeys.add("uid");

		ArrayList<CustomTag> customTags = new ArrayList<CustomTag>();

		CustomTag tag = new CustomTag("", tagKeys);

		customTags.add(tag);

		jsonTags = new JsonTag(stringTags, customTags);

		data = ParsedData.getInstance();

		this.handler = handler;
	}

	@Override
	protected void onPreExecute() {

		// Tags are cleared before the response is read, so an error response leaves no tags
		// stored.
		data.freePhotoTagData();
	}

	@Override
	protected Integer doInBackground(String... params) {

		String jsonString = params[0];

		try {

			JSONObject jsObject = new JSONObject(jsonString);
			if (jsObject != null) {
				if (!jsObject.optString("error").contentEquals("")) {
					errorCode = jsObject.optString("error");

					return 9003;
				}

				status = jsObject.optString(jsonTags.stringTags.get(0));
				photoId = jsObject.optString(jsonTags.stringTags.get(1));
				message = jsObject.optString(jsonTags.stringTags.get(2));
				{
					JSONArray responseSubJSArray = jsObject
							.optJSONArray(jsonTags.stringTags.get(3));

					if (responseSubJSArray != null
							&& responseSubJSArray.length() > 0) {
						for (int i = 0; i < responseSubJSArray.length(); ++i) {
							// optJSONObject returns null for non-object entries, and those entries
							// are skipped.
							jsObject = responseSubJSArray.optJSONObject(i);
							if (jsObject != null) {
								HashMap<String, String> hashMap = new HashMap<String, String>();

								Friend frnd = new Friend();

								int size = jsonTags.customTags.get(0).subTags
										.size();

								for (int j = 0; j < size; j++) {
									String tag = jsonTags.customTags.get(0).subTags
											.get(j);
									String value = jsObject.optString(tag);
									hashMap.put(tag, value);
								}

								frnd.setUserName(hashMap.get("username"));
								frnd.setId(hashMap.get("uid"));
								frnd.setImageUrl(hashMap.get("userthumb"));
								frnd.setFirstName(hashMap.get("fname"));

								data.insertPhotoTagDetail(frnd);

							}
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
		Message msg = null;

		if (9002 == result.intValue()) {
			Bundle bundle = new Bundle();
			bundle.putString("status", status);
			msg = handler.obtainMessage();
			msg.arg1 = 9002;
			msg.setData(bundle);
			handler.sendMessage(msg);
		} else {
			msg = handler.obtainMessage();
			Bundle b = new Bundle();
			if (errorCode != null) {
				b.putString("error", errorCode);
			}
			msg.setData(b);
			msg.arg1 = 9003;
			handler.sendMessage(msg);
		}

	}

}
