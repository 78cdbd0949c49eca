/*
 * Parses a JSON photo-list response on a background thread and reports the outcome to a Handler.
 * The constructor builds the tag lists (top-level string tags plus one "data" array with its
 * per-photo keys) and clears the shared photo store. doInBackground reads each array entry into a
 * map of string values and inserts it under its numeric id. onPostExecute then sends arg1 9002 on
 * success, or 9003 on failure with any server "error" text in the bundle.
 */
package com.norrino.norrino.parser;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.norrino.norrino.data.ParsedData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotosDataParser extends AsyncTask<String, Void, Integer> {
	
	public PhotosDataParser(Handler handler){
		this.handler = handler;
		data=ParsedData.getInstance();
		String tag = "data";
		
		stringTags.add("status");
		stringTags.add("message");

		subTags.add("name");
		subTags.add("description");
		subTags.add("id");		
		subTags.add("imagethumb");
		subTags.add("fullimage");
		subTags.add("cid");
		subTags.add("likestatus");
		subTags.add("timestamp");
		subTags.add("lat");
		subTags.add("lon");
		subTags.add("likecount");
		
		CustomTag custom = new CustomTag(tag, subTags);
		customTags.add(custom);
		
		jsonTags = new JsonTag(stringTags, customTags);
		// Clears previously stored photos when the parser is built, so entries from an earlier
		// response do not remain.
		data.freePhotoData();
	}
	
	Handler handler;
	ArrayList<String> stringTags = new ArrayList<String>();
	ArrayList<CustomTag> customTags = new ArrayList<CustomTag>();
	ArrayList<String> subTags = new ArrayList<String>();
	JsonTag jsonTags;
	
	ParsedData data;
	String errorCode;
	
	String message;
	
	@Override
	protected Integer doInBackground(String... params) {
		String jsonString = params[0];
		int _id=0;
		try {
			JSONObject jsTopObject = new JSONObject(jsonString.trim());
			
			// A non-empty "error" field stops parsing before any photo is stored, and its text is
			// kept for onPostExecute.
			if (!jsTopObject.optString("error").contentEquals("")) {
				errorCode = jsTopObject.optString("error");

				return 9003;
			}

			// Reads "status", the first string tag, into message.
			message = jsTopObject.optString(jsonTags.stringTags.get(0));


			
			for (int j = 0; j < jsonTags.customTags.size(); j++) {

				JSONArray jsArray = jsTopObject
						.optJSONArray(jsonTags.customTags.get(j).tag);

				// A missing or non-array "data" value is skipped, and the run still ends as a
				// success with 9002.
				if (jsArray == null)
					continue;
				
				for (int i = 0; i < jsArray.length(); i++) {

					JSONObject jsObject = (JSONObject) jsArray.getJSONObject(i);
					HashMap<String,Object> hashMap = new HashMap<String, Object>();

					for (int k = 0; k < jsonTags.customTags.get(j).subTags
							.size(); k++) {
						String tag = jsonTags.customTags.get(j).subTags.get(k);
						String str = jsObject.optString(tag);
						// some responses carry the id as "photoid"
						if(tag.equals("id")) {
							if(TextUtils.isEmpty(str)) {
								str = jsObject.optString("photoid");
							}
						}
						if(tag.equals("id")) {
							try {
								// An id that is not an integer, for example "abc" or an empty
								// string, becomes 0.
								_id = Integer.parseInt(str);
							} catch (NumberFormatException e) {
								_id = 0;
							}
						}
						hashMap.put(tag, str);						
					}

					// Entries whose id parsed to 0 are dropped instead of inserted.
					if(_id!=0)
						data.insertPhotoData(_id, hashMap);

				}
			
		}

		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed JSON also returns 9003, but without an error string, so the bundle is
			// empty.
			return 9003;
		}
		return 9002;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		Message m = handler.obtainMessage();
		// Only 9002 and 9003 produce a message, and any other value sends nothing.
		if (result.intValue() == 9002) {
			m = handler.obtainMessage();
			m.arg1 = 9002;
			handler.sendMessage(m);
		} else if (result.intValue() == 9003) {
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
