/*
 * Turns a JSON response holding a "userlist" array into one string map per user and stores each
 * map in the shared ParsedData singleton, then reports the outcome to a Handler. onPreExecute
 * clears the singleton's map user list and sets the data reference that doInBackground relies on.
 * onPostExecute then posts arg1 9002 for success or 9003 for failure. Each run replaces the
 * earlier map user list instead of adding to it.
 */
package com.norrino.norrino.parser;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.norrino.norrino.data.ParsedData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class is used to parse the map screen data which is a list of users whose
 * lat lon should be shown as markers over the map screen
 * 
 */

public class MapDataParser extends AsyncTask<String, Void, Integer> {

    private String              status;
    private String              message;
    private Handler             handler;
    private ParsedData          data;
    private ArrayList<String>   tagKeys;

    public MapDataParser(Handler mHandler)
    {
        handler = mHandler;
        // Every user map gets exactly these nine keys, whatever the JSON element holds.
        tagKeys = new ArrayList<String>();
        tagKeys.add("uid");
        tagKeys.add("friendstatus");
        tagKeys.add("uname");
        tagKeys.add("fname");
        tagKeys.add("lname");
        tagKeys.add("user_token_lat");
        tagKeys.add("user_token_lon");
        tagKeys.add("userthumb");
        tagKeys.add("profilestatus");
    }

    @Override
    protected void onPreExecute()
    {
        // This runs on the UI thread before doInBackground, so users from an earlier parse never
        // mix with this one.
        data = ParsedData.getInstance();
        data.freeMapUserList();
    }

    @Override
    protected Integer doInBackground(String... urls)
    {
        // The single argument is the raw JSON text itself, not an address to fetch.
        String jsonString = urls[0];
        JSONObject jsObject;
        JSONArray responseJSArray;

        try {
            jsObject = new JSONObject(jsonString);
            responseJSArray = jsObject.optJSONArray("userlist");
            if (responseJSArray != null) {
                for (int i = 0; i < responseJSArray.length(); i++) {
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    JSONObject olObj = responseJSArray.optJSONObject(i);
                    for (int j = 0; j < tagKeys.size(); j++) {
                        String value;
                        String key = tagKeys.get(j);
                        // optString yields an empty string for an absent key, so a user without
                        // "userthumb" still gets that key mapped to "".
                        value = olObj.optString(key);
                        hashMap.put(key, value);
                    }
                    data.insertMapUser(hashMap);
                }
                // Success is reported even for an empty array, which leaves the cleared list
                // empty.
                return 9002;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return 9003;
        }
        // This is reached only when "userlist" is missing or is not an array.
        return 9003;
    }

    protected void onPostExecute(Integer result)
    {
        if (9002 == result) {
            Message msg = handler.obtainMessage();
            msg.arg1 = 9002;
            handler.sendMessage(msg);
        } else if (9003 == result) {
            Message msg = handler.obtainMessage();
            msg.arg1 = 9003;
            handler.sendMessage(msg);
        }
    }
}
