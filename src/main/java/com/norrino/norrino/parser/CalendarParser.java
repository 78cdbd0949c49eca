/*
 * Turns a calendar reply into per-day counts of five kinds of entries, stored in the ParsedData
 * singleton, and reports 9002 or 9003 to the caller's Handler. The "data" object holds one array
 * per kind ("event", "anchor", "trophy", "location", "photo"), each containing Unix timestamps in
 * seconds. doInBackground formats each timestamp as a dd/MM/yyyy day key and increments that
 * kind's counter in the day's map. onPostExecute runs afterwards on the main thread and sends the
 * result code, with any server "error" string on failure.
 */
package com.norrino.norrino.parser;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norrino.norrino.data.ParsedData;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarParser extends AsyncTask<String, Void, Integer> {
	
	private JsonTag jsTags;
	private Context context;
	private Handler handler;
	private String message;
	private String status;
	private String errorCode;
	private ParsedData data;
	
	public CalendarParser(Context context, Handler handler) {
		this.handler = handler;
		this.context = context;

		ArrayList<String> stringTags = new ArrayList<String>();
		ArrayList<CustomTag> customTags = new ArrayList<CustomTag>();
		ArrayList<String> subTags = new ArrayList<String>();
		
		stringTags.add("status");
		stringTags.add("message");
		

		subTags.add("event");
		subTags.add("anchor");
		subTags.add("trophy");
		subTags.add("location");
		subTags.add("photo");

		CustomTag tag = new CustomTag("data",subTags);
		customTags.add(tag);

		jsTags = new JsonTag(stringTags, customTags);
		data = ParsedData.getInstance();
	}

	@Override
	protected Integer doInBackground(String... arg0) {
		String resultData = arg0[0];
		// Stays null until some kind has an array; if none does, insertCalendarData receives null.
		HashMap<String, HashMap<String, Integer>> dateList = null;
		try {
			JSONObject jsObject = new JSONObject(resultData);
			if (!jsObject.optString("error").contentEquals("")) {
				errorCode = jsObject.optString("error");
				return 9003;
			}
			status = jsObject.optString(jsTags.stringTags.get(0));
			message = jsObject.optString(jsTags.stringTags.get(1));

			// If "data" is absent or not an object, nothing is stored but the result is still
			// 9002.
			JSONObject jsSubObject = jsObject.optJSONObject(jsTags.customTags
					.get(0).tag);

			if (jsSubObject != null) {
				
				for (int j = 0; j < jsTags.customTags.get(0).subTags.size(); j++) {
					String tag = jsTags.customTags.get(0).subTags.get(j);
					JSONArray jsArray = jsSubObject.optJSONArray(tag);
					if (jsArray != null) {
						ArrayList<String> list = new ArrayList<String>();
						
						
						for (int i = 0; i < jsArray.length(); i++) {
							list.add(jsArray.optString(i));
						}
						
						// SimpleDateFormat uses the device's default time zone, so the day a
						// timestamp is counted under depends on that zone.
						SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
						long timeStampLong;
						Date timeStamp;
						HashMap<String, Integer> listItems;
						
						if(dateList==null)
						{
							dateList = new HashMap<String, HashMap<String, Integer>>();
						}
						// count the entries of each kind per day
						for(int k=0;k<list.size();k++)
						{
							// Timestamps are seconds, and Date expects milliseconds. Example:
							// "86400" becomes 86400000 ms, one day after the epoch. A non-numeric
							// entry makes parseLong throw NumberFormatException.
							timeStampLong = Long.parseLong(list.get(k)) * 1000L;
							timeStamp = new Date(timeStampLong);						
							
							// A day seen for the first time gets a map with all five kinds, the
							// current kind at 1 and the rest at 0. The tag always comes from the
							// five literals in subTags, so one branch matches and the increment
							// below always finds a value.
							if((listItems = dateList.get(dateFormat.format(timeStamp)))==null)
							{							
								listItems = new HashMap<String, Integer>();
								if(tag=="event")
								{
									listItems.put(tag,1);
									listItems.put("location",0);
									listItems.put("anchor",0);
									listItems.put("trophy",0);
									listItems.put("photo",0);
								}
								else if (tag=="location")
								{
									listItems.put(tag,1);
									listItems.put("event",0);
									listItems.put("anchor",0);
									listItems.put("trophy",0);
									listItems.put("photo",0);
								}
								else if (tag=="trophy")
								{
									listItems.put(tag,1);
									listItems.put("location",0);
									listItems.put("anchor",0);
									listItems.put("event",0);
									listItems.put("photo",0);
								}
								else if (tag=="anchor")
								{
									listItems.put(tag,1);
									listItems.put("location",0);
									listItems.put("event",0);
									listItems.put("trophy",0);
									listItems.put("photo",0);
								}
								else if (tag=="photo")
								{
									listItems.put(tag,1);
									listItems.put("location",0);
									listItems.put("event",0);
									listItems.put("trophy",0);
									listItems.put("anchor",0);
								}
							}
							else
							{
								// Example: a second "photo" timestamp on a day already present
								// raises that day's photo count from 1 to 2, leaving the other
								// four kinds unchanged.
								listItems.put(tag, listItems.get(tag)+1);
							}
							// Needed to store a newly created day map; for an existing day it
							// stores the same map again.
							dateList.put(dateFormat.format(timeStamp), listItems);
						}						
					}
				}				
				
				// The whole day-to-counts map is handed to ParsedData in one call, after every
				// kind has been counted.
				data.insertCalendarData(dateList);
			}
		}
				
		catch(JSONException e)
		{
			e.printStackTrace();
			return 9003;
		}
		
		
		return 9002;
	}
	
	@Override
	protected void onPostExecute(Integer _result)
	{
		if (_result == 9002) {
			Bundle b = new Bundle();
			
			Message m = handler.obtainMessage();
			m.arg1 = 9002;

			m.setData(b);
			handler.sendMessage(m);
		}

		else if (_result == 9003) {
			Bundle b = new Bundle();
			if (errorCode != null)
				b.putString("error", errorCode);
			Message m = handler.obtainMessage();
			m.arg1 = 9003;
			m.setData(b);
			handler.sendMessage(m);

		}
	}

}
