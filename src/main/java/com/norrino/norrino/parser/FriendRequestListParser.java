/*
 * Parses a pending friend-request JSON response on a background thread into Friend objects and
 * hands the list to the shared ParsedData singleton. It then notifies a Handler on the main
 * thread. Entries are read only when the top-level "status" equals "success". An "error" value
 * returns 9003 before status is checked. The success message carries an empty bundle, so receivers
 * must fetch the requests from ParsedData.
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

public class FriendRequestListParser extends AsyncTask<String, Void, Integer>{
	
	private Handler handler;
	private JsonTag jsTags;
	private String errorCode,status;
	private Context context;
	private ParsedData data;
	/**
	 * Created lazily in doInBackground. An AsyncTask instance runs only once, so this list holds
	 * only the entries from this one response.
	 */
	ArrayList<Friend> friends = null;
	
	public FriendRequestListParser(Context context,Handler handler)
	{
		this.handler=handler;
		this.context=context;
		
		ArrayList<String> stringTags=new ArrayList<String>();
		ArrayList<CustomTag> customTags= new ArrayList<CustomTag>();
		ArrayList<String> subTags=new ArrayList<String>();
		
		stringTags.add("status");
		subTags.add("username");
		subTags.add("lname");
		subTags.add("fname");
		subTags.add("friendid");
		subTags.add("userthumb");
		CustomTag tag = new CustomTag("requestlist", subTags);
		customTags.add(tag);
		
		jsTags= new JsonTag(stringTags, customTags);
		data=ParsedData.getInstance();
	}
	// Returns 9002 on success, 9003 on failure
	@Override
	protected Integer doInBackground(String... params) {
		String value=null;
		String jsonString=params[0];
		JSONArray jsArray = null;
		try
		{
			JSONObject jsObject=new JSONObject(jsonString);
			if (!(jsObject.optString("error").contentEquals("")))
			{
				errorCode=jsObject.optString("error");
				return 9003;
			}
			status=jsObject.optString(jsTags.stringTags.get(0));
			// Any other status, including "" when the key is absent, leaves jsArray null, so
			// nothing is stored but the task still returns 9002.
			if(status.contentEquals("success")){
			jsArray=jsObject.optJSONArray(jsTags.customTags.get(0).tag);
			}
			if(jsArray!=null)
			{
				
				if(friends==null)
					friends = new ArrayList<Friend>();
				JSONObject jsSubObject;
				for(int i=0;i<jsArray.length();i++)
				{
					jsSubObject=(JSONObject) jsArray.get(i);
					if(jsSubObject!=null)
					{
						HashMap<String, String> details = new HashMap<String, String>();
						Friend frnd = new Friend();
						for(int j=0;j<jsTags.customTags.get(0).subTags.size();j++)
						{
							String tag=jsTags.customTags.get(0).subTags.get(j);
							value=jsSubObject.optString(tag);
								details.put(tag, value);
						}
						// Only the username, id and thumbnail URL are copied into each Friend.
						frnd.setUserName(details.get("username"));
						frnd.setId(details.get("friendid"));
						frnd.setImageUrl(details.get("userthumb"));
						
						friends.add(frnd);
					}
				}
				
				// The whole list is handed over only after the loop finishes; an empty
				// "requestlist" array stores an empty list.
				data.insertFriendRequestListData(friends);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			// Malformed JSON returns 9003 with errorCode null, so the failure bundle has no
			// "error" key.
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
				if(errorCode!=null)
					b.putString("error", errorCode);
				
				Message m=handler.obtainMessage();
				m.arg1=9003;
				m.setData(b);
				handler.sendMessage(m);
			}
	}

}
