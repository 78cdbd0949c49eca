/*
 * Parses a profile JSON reply off the main thread and reports to a Handler with a Message whose
 * arg1 is 9002 on success or 9003 on failure. The constructor fixes the keys to read,
 * doInBackground flattens the "data" object and the first "profiledetails" entry into one string
 * map, and onPostExecute sends that map under "data".
 */
package com.norrino.norrino.parser;

import android.app.ProgressDialog;
import android.content.Context;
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

public class GetAboutMeParser extends AsyncTask<String, Void, Integer>{

	private Handler handler;
	private JsonTag jsTags;
	private String errorCode,message,status;
	private ParsedData data;
	private Context context;
	private ProgressDialog dialog;
	/**
	 * Stays null when the reply has no "data" object, and is then sent as null with a success
	 * message.
	 */
	HashMap<String, String> Data=null;
	ArrayList<String>aboutTags;
	
	public GetAboutMeParser(Context context,Handler handler)
	{
		this.handler=handler;
		this.context=context;

		ArrayList<String> stringTags=new ArrayList<String>();
		ArrayList<CustomTag> customTags= new ArrayList<CustomTag>();
		ArrayList<String> subTags=new ArrayList<String>();
		aboutTags=new ArrayList<String>();
		stringTags.add("message");
		subTags.add("email");
		subTags.add("gender");
		subTags.add("userpic");
		subTags.add("userpic_big");
		subTags.add("username");
		subTags.add("fullname");
		subTags.add("fname");
		subTags.add("lname");
		subTags.add("coverpic");
		subTags.add("status");
		subTags.add("profiledetails");
		subTags.add("friend");
		subTags.add("friendstatus");
		subTags.add("subscriberstatus");
		subTags.add("lat");
		subTags.add("lon");
		subTags.add("latestpost");
		subTags.add("radar");

		// keys read from the first entry of "profiledetails"
		aboutTags.add("fav_color");
		aboutTags.add("fav_brands");
		aboutTags.add("fav_fish");
		aboutTags.add("fav_call");
		aboutTags.add("brag_pic");
		aboutTags.add("brag_pic_big");
		aboutTags.add("about_me");

		// doInBackground reaches this single tag as customTags.get(0); it names the "data" object
		// and lists the fields copied from it.
		CustomTag tag = new CustomTag("data", subTags);
		customTags.add(tag);
		
		jsTags= new JsonTag(stringTags, customTags);
		data=ParsedData.getInstance();
	}
	// Returns 9002 on success, 9003 on failure
	@Override
	protected Integer doInBackground(String... params) {
		String value=null;
		String jsonString=params[0];
		try
		{
			JSONObject jsObject=new JSONObject(jsonString);
			// optString gives "" for an absent key, so only a present, non-empty "error" ends the
			// parse early.
			if (!(jsObject.optString("error").contentEquals("")))
			{
				errorCode=jsObject.optString("error");
				return 9003;
			}
			message=jsObject.optString(jsTags.stringTags.get(0));
			JSONObject jsSubObject=jsObject.optJSONObject(jsTags.customTags.get(0).tag);			
			
			if(jsSubObject!=null)
			{
				if(Data==null)
					Data = new HashMap<String, String>();
				for(int i=0;i<jsTags.customTags.get(0).subTags.size();i++)
				{
					String tag=jsTags.customTags.get(0).subTags.get(i);				
					if(tag.contentEquals("profiledetails"))
					{
						// The array itself is not stored; each about-me key comes from its first
						// element, and a missing array or non-object first element falls back to
						// an empty object, so every about-me key then maps to "".
						JSONArray details =jsSubObject.optJSONArray(tag); 
						JSONObject object = (details != null) ? details.optJSONObject(0) : null;
						if (object == null)
							object = new JSONObject();
						for(int j=0;j<aboutTags.size();j++)
						{
							value=object.optString(aboutTags.get(j));
							Data.put(aboutTags.get(j), value);
						}
						
					}
					else
					{
						// A field missing from "data" is still stored, e.g. a reply without "lat"
						// gives lat -> "".
						value=jsSubObject.optString(tag);
						Data.put(tag, value);
					}										
				}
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
	protected void onPostExecute(Integer result) {
		if(result==9002)
		{
			
			Bundle b=new Bundle();
			{
					b.putSerializable("data", Data);
					Message m=handler.obtainMessage();
					m.arg1=9002;
					m.setData(b);
					handler.sendMessage(m);
			}
		}
		else
			if(result==9003)
			{
				Bundle b=new Bundle();
				// Only the "error" check sets errorCode, so a JSONException failure sends an empty
				// bundle.
				if(errorCode!=null)
					b.putString("error", errorCode);
				Message m=handler.obtainMessage();
				m.arg1=9003;
				m.setData(b);
				handler.sendMessage(m);
			}
	}

}
