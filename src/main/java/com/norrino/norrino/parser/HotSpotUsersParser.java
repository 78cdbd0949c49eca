/*
 * Parses a list of hot-spot users from a JSON reply, appending one string map per entry to the
 * shared ParsedData hot-spot user list, and reports the outcome to a Handler with arg1 9002 or
 * 9003. The hot-spot list is emptied only when the parser is built; onPreExecute and onCancelled
 * empty the saved-location list instead.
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

public class HotSpotUsersParser extends AsyncTask<String, Void, Integer> implements NorrinoConstants {
	
	private ParsedData data;
	private Handler handler;
	private String status,message;
	private ArrayList<String> tagKeys;
	
	public HotSpotUsersParser(Handler handler)
	{
		this.handler = handler;
		tagKeys = new ArrayList<String>();
		tagKeys.add("friendname");
		tagKeys.add("friendstatus");
		tagKeys.add("uid");
		tagKeys.add("lat");
		tagKeys.add("lon");
		tagKeys.add("userthumb");
		data = ParsedData.getInstance();
		data.freeHotSpotUsersList();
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
			if(jsObject!=null)
			{
				// Any key equal to "error" after trimming, in any case, makes the parse fail
				// whatever its value; the failure message then carries no error code.
				for (Iterator<?> keys = jsObject.keys(); keys.hasNext();) {
					String key = (String) keys.next();
					if (key.trim().equalsIgnoreCase("error")) {
						String value = jsObject.optString("Error");
						if(value.equals("999005"))
							return 9003;
						return 9003;
					}
				}
								
				message = jsObject.optString("message");
				JSONArray jsArray = null;
				jsArray = jsObject.optJSONArray("data");						
				
				// A missing "data" array skips the loop and still reports success with only the
				// message.
				for(int i=0;jsArray!=null && i<jsArray.length();i++)
				{
					HashMap<String, String> hashMap = new HashMap<String, String>();					
					jsObject = jsArray.optJSONObject(i);
					// Each stored map has all six keys, with "" standing in for any the entry
					// lacks.
					for(int j=0;j<tagKeys.size();j++)
					{
						String key = tagKeys.get(j);
						String value = jsObject.optString(key);
						hashMap.put(key, value);
					}
					data.insertHotSpotUsersData(hashMap);
				}				
			}		
		}
		catch (JSONException e) {
			e.printStackTrace();
			return 9003;
		}
		return 9002;
	}

	@Override
	protected void onPostExecute(Integer result) {
		Bundle bundle;
		if(result==9002)
		{
				bundle=new Bundle();
				bundle.putString("message", message);
				Message msg=handler.obtainMessage();
				msg.arg1=9002;
				msg.setData(bundle);
				handler.sendMessage(msg);
		}
		else
		{
			// Failure messages carry no bundle, so receivers see only arg1.
			Message msg=handler.obtainMessage();
			msg.arg1=9003;
			handler.sendMessage(msg);
		}
	}
	
	@Override
	protected void onCancelled() {
		data.freeSavedLocationList();
		super.onCancelled();
	}

}
