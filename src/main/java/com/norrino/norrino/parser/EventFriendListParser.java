/*
 * Parses a JSON response holding the friend list of an event off the UI thread. It delivers the
 * list to a caller-supplied Handler as Friend objects. doInBackground reads each entry of the
 * "friendlist" array into a temporary string map and copies four of its fields into a Friend.
 * onPostExecute posts the list under "data" with arg1 9002, or an optional "error" string with
 * arg1 9003.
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

/**
 * Class: Parsing class for friendList under any event.
 */
public class EventFriendListParser extends AsyncTask<String, Void, Integer> {

    private JsonTag jsTags;

    private String message;
    /**
     * Built lazily on the first array entry; it is null when "friendlist" is absent or empty and
     * is passed on as null.
     */
    ArrayList<Friend> friends = null;
    private Handler handler;
    private ParsedData data;
    private Context context;
    private String errorCode;

    public EventFriendListParser(Context context, Handler handler) {
        this.handler = handler;
        this.context = context;
        ArrayList<String> stringTags = new ArrayList<String>();
        ArrayList<CustomTag> customTags = new ArrayList<CustomTag>();
        ArrayList<String> subTags = new ArrayList<String>();
        CustomTag tag;

        stringTags.add("message");
        // Listed second, but doInBackground only reads index 0, "message".
        stringTags.add("eventid");

        subTags.add("name");
        subTags.add("status");
        subTags.add("userthumb");
        subTags.add("uid");
        // The Friend id comes from "fid"; "uid" is read into the map but not copied into the
        // Friend.
        subTags.add("fid");

        tag = new CustomTag("friendlist", subTags);


        customTags.add(tag);
        jsTags = new JsonTag(stringTags, customTags);
        data = ParsedData.getInstance();

    }

    @Override
    protected Integer doInBackground(String... params) {
        String jsonString = params[0];

        try {
            JSONObject jsObject = new JSONObject(jsonString);
            // optString returns an empty string for a missing "error", so only a non-empty value
            // stops the parse and is passed on.
            if (!(jsObject.optString("error").contentEquals(""))) {
                errorCode = jsObject.optString("error");
                return 9003;
            }
            message = jsObject.optString(jsTags.stringTags.get(0));

            JSONArray jsArray = jsObject.optJSONArray(jsTags.customTags.get(0).tag);
            if (jsArray != null) {
                for (int i = 0; i < jsArray.length(); i++) {
                    JSONObject jSubObject = (JSONObject) jsArray.get(i);
                    if (friends == null)
                        friends = new ArrayList<Friend>();
                    if (jSubObject != null) {
                        // Gathers every sub-tag as a string, empty if missing, before the Friend
                        // is filled from it.
                        HashMap<String, String> details = new HashMap<String, String>();
                        Friend frnd = new Friend();
                        for (int j = 0; j < jsTags.customTags.get(0).subTags.size(); j++) {
                            String tag = jsTags.customTags.get(0).subTags.get(j);
                            String value = jSubObject.optString(tag);
                            details.put(tag, value);

                        }
                        // Only name, fid, userthumb and status reach the Friend; for example
                        // {"name":"A","fid":"7"} yields user name "A", id "7", and an empty image
                        // URL and status.
                        frnd.setUserName(details.get("name"));
                        frnd.setId(details.get("fid"));
                        frnd.setImageUrl(details.get("userthumb"));
                        frnd.setStatus(details.get("status"));

                        friends.add(frnd);
                    }
                }
            }
        } catch (JSONException e) {

            e.printStackTrace();

            // Malformed JSON reports 9003 without setting errorCode, so no "error" entry is sent.
            return 9003;
        }
        return 9002;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result == 9002) {

            Bundle b = new Bundle();
            // The list is placed as a Serializable, so the receiver reads it back with
            // getSerializable under "data".
            b.putSerializable("data", friends);
            Message m = handler.obtainMessage();
            m.arg1 = 9002;
            m.setData(b);
            handler.sendMessage(m);
        } else if (result == 9003) {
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
