package com.norrino.norrino.parser;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norrino.norrino.data.ParsedData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a photo list from the JSON string given to execute, stores each entry in ParsedData keyed
 * by its "id", and reports a result code through arg1.
 */
public class AllPhotosDataParser extends AsyncTask<String, Void, Integer> {

	private JsonTag jsonTags;
	ArrayList<String> customStringTags;
	ArrayList<CustomTag> customTags;
	private Handler handler;
	private ParsedData data;
	private String errorCode;

	private boolean dataParseSuccess = false;

	public AllPhotosDataParser(Handler handler) {
		this.handler = handler;
		data = ParsedData.getInstance();

		customTags = new ArrayList<CustomTag>();
		customStringTags = new ArrayList<String>();

		customStringTags.add("name");
		customStringTags.add("description");
		customStringTags.add("id");
		customStringTags.add("imagethumb");
		customStringTags.add("fullimage");
		customStringTags.add("timestamp");
		customStringTags.add("cid");
		customStringTags.add("likestatus");
		customStringTags.add("likecount");

		CustomTag tag = new CustomTag("data", customStringTags);
		customTags.add(tag);

		// No plain string tags are read here, so none are passed.
		jsonTags = new JsonTag(null, customTags);
	}

	@Override
	protected void onPreExecute() {
		// Runs on UI Thread 

		data.freePhotoData();
	}

	@Override
	// Runs in Background process
	protected Integer doInBackground(String... arg0) {
		String resultData = arg0[0];
		JSONObject jsObject;
		JSONArray jsArray;
		String tag, value;
		HashMap<String, Object> hashMap;
		int _id = 0;

		try {

			jsObject = new JSONObject(resultData);
			if (jsObject != null) {
				// A non-empty "error" field stops parsing before any photo is stored.
				if (!jsObject.optString("error").contentEquals("")) {

					errorCode = jsObject.optString("error");
					return 9003;
				}
				// Only the "data" array is read. When it is absent, nothing is stored and 9002 is
				// returned.
				jsArray = jsObject.optJSONArray(jsonTags.customTags.get(0).tag);
				if (jsArray != null) {
					for (int i = 0, size1 = jsArray.length(); i < size1; i++) {
						// Unlike optJSONObject, this throws for a non-object element, which fails
						// the whole parse with 9003.
						jsObject = jsArray.getJSONObject(i);
						hashMap = new HashMap<String, Object>();

						for (int j = 0, size2 = jsonTags.customTags.get(0).subTags.size(); j < size2; j++) {
							tag = jsonTags.customTags.get(0).subTags.get(j);
							value = jsObject.optString(tag);
							hashMap.put(tag, value);
							if (tag.contentEquals("id")) {
								// An empty or non-numeric "id" throws NumberFormatException, which
								// is returned as 9003. Photos inserted before that entry stay
								// stored.
								_id = Integer.parseInt(value);
							}
						}

						data.insertPhotoData(_id, hashMap);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return 9003;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return 9003;
		}

		return 9002;
	}

	@Override
	// Runs on UI Thread
	protected void onPostExecute(Integer _result) {
		Message msg = handler.obtainMessage();

		if (_result == 9002) {
			msg.arg1 = 9002;
			handler.sendMessage(msg);
		}	else if (_result == 9003) {
			Bundle b = new Bundle();
			// errorCode is null after a parse exception, so the bundle is then empty.
			if (errorCode != null)
				b.putString("error", errorCode);
			Message m = handler.obtainMessage();
			m.arg1 = 9003;
			m.setData(b);
			handler.sendMessage(m);

		}
	}

}
