/*
 * Parses a JSON response listing message friends into Friend objects and hands them to a Handler
 * in a Bundle, together with the response's "initiator" value. The constructor fixes which
 * top-level and per-friend keys are read. doInBackground fills the friends list and errorCode off
 * the UI thread, and onPostExecute reads those fields afterwards to send arg1 9002 on success or
 * 9003 on failure. An "error" value counts as failure even when the rest of the response is well
 * formed.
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
 * This class is used as the parser of the message friend list
 * 
 */

public class MessageFriendListParser extends AsyncTask<String, Void, Integer> {

    private String    message;
    private Handler   handler;
    private ParsedData data;
    private JsonTag jsTags;
    private Context context;
    private String initiator;
    private String errorCode;

    /**
     * The list is created on the first array element, so it stays null when "data" is missing or
     * empty, and the success Bundle then carries null under "data".
     */
    ArrayList<Friend>       friends   = null;

    public MessageFriendListParser(Context c, Handler mHandler)
    {
        handler = mHandler;
        context = c;
        data = ParsedData.getInstance();
        ArrayList<String> stringTags = new ArrayList<String>();
        ArrayList<CustomTag> customTags = new ArrayList<CustomTag>();
        ArrayList<String> subTags = new ArrayList<String>();
        stringTags.add("message");
        stringTags.add("initiator");
        subTags.add("fid");
        subTags.add("username");
        subTags.add("fname");
        subTags.add("lname");
        subTags.add("userthumb");
        subTags.add("profilestatus");
        CustomTag tag = new CustomTag("data", subTags);
        customTags.add(tag);
        // Index 0 of the string tags is "message" and index 1 is "initiator". doInBackground reads
        // them by these positions, so reordering the adds changes which field lands where.
        jsTags = new JsonTag(stringTags, customTags);

    }

    @Override
    protected Integer doInBackground(String... urls)
    {
        String jsonString = urls[0];
        JSONObject jsObject;
        JSONArray jsArray;

        try {
            jsObject = new JSONObject(jsonString);
            // Both values are read before the error check, so initiator is set even on an error
            // response, though only the success path sends it.
            message = jsObject.optString(jsTags.stringTags.get(0));
            initiator = jsObject.optString(jsTags.stringTags.get(1));
            // Any non-empty "error" string ends parsing here with 9003 and keeps the code for
            // onPostExecute.
            if (!jsObject.optString("error").contentEquals("")) {
                errorCode = jsObject.optString("error");
                return 9003;
            } else {
                jsArray = jsObject.optJSONArray(jsTags.customTags.get(0).tag);
                if (jsArray != null) {
                    for (int i = 0; i < jsArray.length(); i++) {
                        JSONObject jSubObject = (JSONObject) jsArray.get(i);
                        if (friends == null) {
                            friends = new ArrayList<Friend>();
                        }

                        if (jSubObject != null) {
                            HashMap<String, String> details = new HashMap<String, String>();
                            Friend frnd = new Friend();
                            for (int j = 0; j < jsTags.customTags.get(0).subTags.size(); j++) {
                                String value;
                                String tag = jsTags.customTags.get(0).subTags.get(j);
                                // Missing keys come back as empty strings, so every Friend gets
                                // all six fields set, possibly to "".
                                value = jSubObject.optString(tag);
                                details.put(tag, value);
                            }
                            frnd.setUserName(details.get("username"));
                            frnd.setFirstName(details.get("fname"));
                            frnd.setLastName(details.get("lname"));
                            frnd.setId(details.get("fid"));
                            frnd.setImageUrl(details.get("userthumb"));
                            frnd.setProfilestatus(details.get("profilestatus"));
                            // Status is fixed to "1" for every parsed friend instead of being read
                            // from the response.
                            frnd.setStatus("1");
                            friends.add(frnd);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return 9003;
        }

        return 9002;
    }

    protected void onPostExecute(Integer result)
    {
        if (result == 9002) {
            Bundle b = new Bundle();
            b.putSerializable("data", friends);
            b.putString("initiator", initiator);
            Message m = handler.obtainMessage();
            m.arg1 = 9002;
            m.setData(b);
            handler.sendMessage(m);
        } else if (result == 9003) {
            Bundle b = new Bundle();
            // A JSON syntax failure leaves errorCode null, so the failure Bundle is then empty;
            // only a server-supplied error adds the "error" key.
            if (errorCode != null) {
                b.putString("error", errorCode);
            }
            Message m = handler.obtainMessage();
            m.arg1 = 9003;
            m.setData(b);
            handler.sendMessage(m);
        }
    }
}
