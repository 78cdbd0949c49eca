/*
 * Reads cached feed rows off the main thread and hands them to a TaskResponseListener as a single
 * JSON string. doInBackground parses each stored content value, newest timestamp first, and wraps
 * the resulting array as an object with message "feed" and the array under data. It then returns a
 * status code, which onPostExecute reports on the UI thread under request id 2.
 */
package com.norrino.norrino.database;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.interfaces.TaskResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask class Provide result on TaskResponseListener interface
 */
public class GetOfflineFeeds extends
AsyncTask<String, Void, Integer> implements NorrinoConstants {
	Context mContext;
	TaskResponseListener mListener;
	String data;

	
	public GetOfflineFeeds(Context context,
			TaskResponseListener listener) {
		super();
		mContext = context;
		mListener = listener;
	}

	@Override
	protected Integer doInBackground(String... params) {
		
		
		JSONArray jsArray;

		jsArray = new JSONArray();

		Cursor c = mContext.getContentResolver().query(
				DatabaseUtility.URI_TABLE_FEEDS,
				new String[] { DatabaseUtility.COLUMN_FEEDS_CONTENT }, null,
				null, DatabaseUtility.COLUMN_FEEDS_TIMESTAMP + " DESC");

		JSONObject jsObject;
		// A row whose content is not valid JSON is skipped after its stack trace is printed, so
		// one bad row does not drop the others.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();

			do {
				try {
					jsObject = new JSONObject(c.getString(0));
					jsArray.put(jsObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} while (c.moveToNext());
		}

		jsObject = new JSONObject();
		try {

			jsObject.put("message", "feed");
			jsObject.put("data", jsArray);
		} catch (JSONException e) {
			e.printStackTrace();
			return 9003;
		}
		// Written on the background thread and read in onPostExecute; AsyncTask makes the value
		// visible there.
		data = jsObject.toString();
		return 9002;
	}

	@Override
	protected void onPostExecute(Integer result) {

		
		Bundle b = new Bundle();
		// 9002 sends the JSON string under the key data, while 9003 sends an empty bundle to
		// taskFailed.
		if (result == 9002) {
			
			b.putString("data", data);
			if (mListener != null)
				mListener.taskSuccess(2, b);
			} 
		
		else if (result == 9003) {
		
			if (mListener != null)
				mListener.taskFailed(2, b);
		} 
		
		  else if(result == 9004){

			  b.putInt("result", 9004);
			  if (mListener != null){
				  mListener.taskSpecial(2, b);
			  }
		  }
		  

	}


};
