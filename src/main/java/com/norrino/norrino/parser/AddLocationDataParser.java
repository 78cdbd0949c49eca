/*
 * Parses the reply to an add-location request off the main thread and hands its "message",
 * "status" and "locationid" values to the caller's Handler. doInBackground accepts either a JSON
 * array, reading its first object, or a single JSON object, and stores the three values in fields.
 * onPostExecute then sends arg1 9002 with them in a bundle, or 9003 with no data when neither form
 * parsed.
 */
package com.norrino.norrino.parser;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddLocationDataParser extends AsyncTask<String, Void, String> {
	
	Handler handler;
	private ArrayList<String> tagKeys;
	
	String message;
	String status; 
	String locationId;

	public AddLocationDataParser(Handler handler) {
		this.handler = handler;

		tagKeys = new ArrayList<String>();
		tagKeys.add("message");
		tagKeys.add("status");		
		tagKeys.add("locationid");
	}

	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(String... params) {
		String resultData = params[0];
		JSONArray responseJSArray;
		try {			
			responseJSArray = new JSONArray(resultData);
			JSONObject jsObject;
			if (responseJSArray != null) {
				// optJSONObject returns null for an empty array or a non-object first element, so
				// the fields then stay null while the result is still "success".
				jsObject = responseJSArray.optJSONObject(0);
				if (jsObject != null) {					
					message = jsObject.optString(tagKeys.get(0));
					status = jsObject.optString(tagKeys.get(1));					
					locationId = jsObject.optString(tagKeys.get(2));
				}
			}
		} catch (JSONException e) {
			// the response may be a single object instead of an array
			try {
				JSONObject jsObject = new JSONObject(resultData);
				if (jsObject != null) {					
					message = jsObject.optString(tagKeys.get(0));
					status = jsObject.optString(tagKeys.get(1));
					locationId = jsObject.optString(tagKeys.get(2));
				}

			} catch (JSONException e1) {
				e1.printStackTrace();
				return null;
			}
		}
		return "success";

	}

	@Override
	protected void onPostExecute(String resultData) {
		if ("success".equals(resultData)) {

			Bundle bundle = new Bundle();
			bundle.putString("message", message);		
			bundle.putString("status", status);
			// The receiver finds the id under "location_id", which differs from the JSON key
			// "locationid".
			bundle.putString("location_id", locationId);

			Message msg = handler.obtainMessage();
			msg.arg1 = 9002;
			msg.setData(bundle);

			handler.sendMessage(msg);
		}
		else
		{
			Message msg = handler.obtainMessage();
			msg.arg1 = 9003;
			handler.sendMessage(msg);
		}
		
	}

}
