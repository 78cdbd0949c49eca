/*
 * Parses a notification list response into one flat string map per notification and sends the list
 * to a Handler under "data". On success it also stores the response's "notificationcount" in the
 * ParsedData singleton. doInBackground fills Data, message, notificationcount and errorCode, and
 * onPostExecute uses them afterwards on the UI thread to post arg1 9002 or 9003. Each
 * notification's nested "content" object is merged into the same map as its top-level fields
 * instead of being kept as a sub-map.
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

/**
 * this class is used to parse the notification
 * 
 */

public class NotificationsParser extends AsyncTask<String, Void, Integer> {

    private Context                    context;
    private ProgressDialog             dialog;
    private String                     message;
    private String                     errorCode;
    private String                     notificationcount;

    private Handler                    handler;
    private JsonTag                    jsTags;
    private ParsedData                 data;

    /**
     * These are the keys read from each notification's "content" object. None of them repeats a
     * top-level sub tag, so merging them never overwrites a field.
     */
    ArrayList<String>                  contentTags;

    /**
     * The list is allocated when the array has at least one element, even if every element is
     * skipped. An empty or missing "data" array therefore sends null, while a non-empty one sends
     * a list.
     */
    ArrayList<HashMap<String, String>> Data = null;

    public NotificationsParser(Context c, Handler mHandler)
    {
        handler = mHandler;
        context = c;
        data = ParsedData.getInstance();
        ArrayList<String> stringTags = new ArrayList<String>();
        ArrayList<CustomTag> customTags = new ArrayList<CustomTag>();
        ArrayList<String> subTags = new ArrayList<String>();
        contentTags = new ArrayList<String>();
        stringTags.add("message");
        stringTags.add("notificationcount");
        subTags.add("uid");
        subTags.add("type");
        subTags.add("timestamp");
        subTags.add("read_status");
        subTags.add("username");
        subTags.add("userthumb");
        subTags.add("fname");
        subTags.add("lname");
        subTags.add("content");
        contentTags.add("message");
        contentTags.add("msgid");
        contentTags.add("itemid");
        contentTags.add("notiid");
        contentTags.add("count");
        CustomTag tag = new CustomTag("data", subTags);
        customTags.add(tag);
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
            if (!jsObject.optString("error").contentEquals("")) {
                errorCode = jsObject.optString("error");
                return 9003;
            } else {
                // These are read only after the error check passes. stringTags index 0 is
                // "message" and index 1 is "notificationcount", so the add order in the
                // constructor matters.
                message = jsObject.optString(jsTags.stringTags.get(0));
                notificationcount = jsObject.optString(jsTags.stringTags.get(1));
                jsArray = jsObject.optJSONArray(jsTags.customTags.get(0).tag);
                if (jsArray != null) {
                    for (int i = 0; i < jsArray.length(); i++) {
                        // optJSONObject returns null for an element that is not an object, and
                        // such elements are skipped without leaving a placeholder.
                        JSONObject jsSubObject = jsArray.optJSONObject(i);
                        if (Data == null) {
                            Data = new ArrayList<HashMap<String, String>>();
                        }

                        if (jsSubObject != null) {
                            HashMap<String, String> subData = new HashMap<String, String>();
                            for (int j = 0; j < jsTags.customTags.get(0).subTags.size(); j++) {
                                String value;
                                String tag = jsTags.customTags.get(0).subTags.get(j);
                                // The "content" key itself never enters the map. For example,
                                // {"uid":"7","content":{"msgid":"3"}} gives uid "7" and msgid "3",
                                // with the other seven top-level keys and the other four content
                                // keys set to "". When "content" is absent or not an object, none
                                // of the five content keys is added, unlike top-level keys, which
                                // default to "".
                                if (tag.contentEquals("content")) {
                                    JSONObject jsSubSubobject = jsSubObject.optJSONObject(tag);
                                    if (jsSubSubobject != null) {
                                        for (int l = 0; l < contentTags.size(); l++) {
                                            value = jsSubSubobject.optString(contentTags.get(l));
                                            subData.put(contentTags.get(l), value);
                                        }
                                    }
                                } else {
                                    value = jsSubObject.optString(tag);
                                    subData.put(tag, value);
                                }
                            }
                            Data.add(subData);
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
            b.putSerializable("data", Data);
            // The count is stored only on success, so a failed parse leaves any earlier stored
            // count untouched.
            ParsedData.getInstance().insertStringData("notificationcount", notificationcount);
            Message m = handler.obtainMessage();
            m.arg1 = 9002;
            m.setData(b);
            handler.sendMessage(m);
        } else if (result == 9003) {
            Bundle b = new Bundle();
            // The "error" key is absent on JSON syntax failures, where errorCode stays null.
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
