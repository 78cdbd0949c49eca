/*
 * Copies a caller-chosen set of top-level string fields from a JSON response into the ParsedData
 * singleton and signals the Handler. The JsonTag passed in decides which keys are read, and each
 * is stored through insertStringData, with an empty string for a missing key.
 */
package com.norrino.norrino.parser;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.ParsedData;

import org.json.JSONException;
import org.json.JSONObject;

public class WholeJsonParser extends AsyncTask<String, Void, Integer> implements
		NorrinoConstants {
	public WholeJsonParser(Context context, JsonTag tags, Handler handler) {

		this.jsonTags = tags;
		data = ParsedData.getInstance();

		this.handler = handler;
	}

	Handler handler;
	JsonTag jsonTags;
	String errorCode;
	ParsedData data;
	int auth;

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Integer doInBackground(String... params) {
		String jsonString = params[0];
		try {

			JSONObject jsObject = new JSONObject(jsonString);

			// A non-empty "error" stops the parse before anything is stored.
			if (!jsObject.optString("error").contentEquals("")) {
				errorCode = jsObject.optString("error");

				return 9003;
			}
			
			for (int j1 = 0; j1 < jsonTags.stringTags.size(); j1++) {
				String tag = jsonTags.stringTags.get(j1);
				String value = jsObject.optString(tag);
				data.insertStringData(tag, value);
			}

		} catch (JSONException e) {

			e.printStackTrace();
			return 9003;
		}

		return 9002;

	}

	@Override
	protected void onPostExecute(Integer result) {
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		// Success sends no bundle; readers fetch the values from ParsedData by tag name.
		if (result.intValue() == 9002) {
			msg.arg1 = 9002;
			handler.sendMessage(msg);
		} else if (result.intValue() == 9003) {
			msg.arg1 = 9003;

			if (errorCode != null) {
				b.putString("error", errorCode);
			}
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

}
