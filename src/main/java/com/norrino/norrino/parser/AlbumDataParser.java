/*
 * Parses a JSON album response on a background thread into the shared ParsedData singleton and
 * reports the outcome to a Handler. The constructor builds the tag lists, and onPreExecute clears
 * earlier album data before parsing starts. doInBackground reads each entry of the "data" array,
 * or of "result" if "data" is absent, into a map keyed by the sub-tags and stores it under its id.
 * onPostExecute then posts 9002 or 9003 as arg1.
 */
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

public class AlbumDataParser extends AsyncTask<String, Void, Integer> {

	JsonTag jsonTags;

	ArrayList<String> stringTags;
	ArrayList<CustomTag> customTags;
	Handler handler;
	String message;
	ParsedData data;
	String errorCode;

	public AlbumDataParser(Handler handler) {
		this.handler = handler;
		data = ParsedData.getInstance();

		stringTags = new ArrayList<String>();
		customTags = new ArrayList<CustomTag>();

		stringTags.add("message");

		// These names serve both as the JSON fields read from each album entry and as the keys of
		// the stored map.
		ArrayList<String> customStringTags = new ArrayList<String>();
		customStringTags.add("timestamp");
		customStringTags.add("id");
		customStringTags.add("name");
		customStringTags.add("desc");
		customStringTags.add("count");
		customStringTags.add("image");
		customStringTags.add("privacy");

		CustomTag tag = new CustomTag("data", customStringTags);
		customTags.add(tag);

		jsonTags = new JsonTag(stringTags, customTags);

	}

	@Override
	protected void onPreExecute() {
		data.freeAlbumData();
	}

	@Override
	protected Integer doInBackground(String... params) {
		String resultData = params[0];
		JSONObject jsObject;
		String tag;

		try {
			jsObject = new JSONObject(resultData);
			tag=jsonTags.stringTags.get(0);
			if(jsObject!=null)
			{

				// optString gives "" for an absent key, so any non-empty "error" value ends
				// parsing with 9003 and keeps that value for onPostExecute.
				if (!jsObject.optString("error").contentEquals("")) {

					errorCode = jsObject.optString("error");
					return 9003;
				}
				message=jsObject.optString(tag);
				tag=jsonTags.customTags.get(0).tag;
				JSONArray responseJSArray =jsObject.optJSONArray(tag);

				if(responseJSArray==null)
				{
					responseJSArray =jsObject.optJSONArray("result");

				}
				int _id = 0;


				// If neither key holds an array, responseJSArray stays null, the loop runs zero
				// times and the result is still 9002. Elements that are not objects are skipped.
				for(int i=0;responseJSArray!=null && i<responseJSArray.length();i++)
				{
					jsObject = responseJSArray.optJSONObject(i);
					if(jsObject!=null)
					{

						HashMap<String, Object> hashMap=new HashMap<String, Object>();

						int size = jsonTags.customTags.get(0).subTags.size();
						for (int j = 0; j < size; j++) {

							tag = jsonTags.customTags.get(0).subTags.get(j);
							String value = jsObject.optString(tag);
							hashMap.put(tag, value);
							if (tag.contentEquals("id")) {
								// Every field, id included, is stored as a string; the parsed id
								// becomes the key for insertAlbumData.
								_id = Integer.parseInt(value);
							}

						}

						data.insertAlbumData(_id, hashMap);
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
	protected void onPostExecute(Integer _result) {
		Message msg = handler.obtainMessage();

		if (_result == 9002) {
			msg.arg1 = 9002;
			handler.sendMessage(msg);
		}	else if (_result == 9003) {
			Bundle b = new Bundle();
			// errorCode is set only in the "error" field case, so after a JSONException the bundle
			// goes out empty.
			if (errorCode != null)
				b.putString("error", errorCode);
			Message m = handler.obtainMessage();
			m.arg1 = 9003;
			m.setData(b);
			handler.sendMessage(m);

		}
	}
}
