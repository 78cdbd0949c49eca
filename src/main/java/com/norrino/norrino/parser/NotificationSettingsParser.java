/*
 * Reads eight notification setting values from a JSON response into a map and sends them to a
 * Handler in a Bundle under "data". doInBackground fills the map or records a server error code.
 * onPostExecute then posts, on the UI thread, a message with arg1 9002 for success or 9003 for
 * failure, attaching "error" when the server supplied one.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class is used to parse the notification setting
 * 
 */

public class NotificationSettingsParser extends AsyncTask<String, Void, Integer> {

    private Context       context;
    private String        status;
    private String        message;
    private Handler       handler;
    private JsonTag       jsTags;

    private ProgressDialog dialog;
    private ParsedData     data;

    private String errorCode;

    HashMap<String, String> notificationData = null;

    public NotificationSettingsParser(Context c, Handler mHandler)
    {
        handler = mHandler;
        context = c;
        ArrayList<String> stringTags = new ArrayList<String>();
        stringTags.add("photo");
        stringTags.add("status");
        stringTags.add("anchor");
        stringTags.add("hotspots");
        stringTags.add("events");
        stringTags.add("friend_request");
        stringTags.add("comment");
        stringTags.add("like");
        // No nested arrays are read, so the custom tag list is null and only stringTags is
        // consulted.
        jsTags = new JsonTag(stringTags, null);
        dialog = dialog;
        data = ParsedData.getInstance();
    }

    @Override
    protected Integer doInBackground(String... urls)
    {
        String jsonString = urls[0];
        JSONObject jsObject;

        try {
            jsObject = new JSONObject(jsonString);
            // A non-empty "error" field wins over any setting values present in the same response.
            if (!jsObject.optString("error").contentEquals("")) {
                errorCode = jsObject.optString("error");
                return 9003;
            } else {
                if (jsObject != null) {
                    String value;
                    if (notificationData == null) {
                        notificationData = new HashMap<String, String>();
                    }

                    for (int i = 0; i < jsTags.stringTags.size(); i++) {
                        String tag = jsTags.stringTags.get(i);
                        // optString returns "" for a missing setting, so the map holds all eight
                        // keys after a successful parse; for example, a response with only "like"
                        // set gives "" for the other seven.
                        value = jsObject.optString(tag);
                        notificationData.put(tag, value);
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
            b.putSerializable("data", notificationData);
            Message m = handler.obtainMessage();
            m.arg1 = 9002;
            m.setData(b);
            handler.sendMessage(m);
        } else if (result == 9003) {
            Bundle b = new Bundle();
            // errorCode stays null when the text fails to parse as JSON, so that failure sends an
            // empty Bundle.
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
