/*
 * Parses the JSON response to creating or editing an event in the background and posts the single
 * event it describes to a caller-supplied Handler. The constructor lists the field names of the
 * "data" object. doInBackground copies each of them into EventHashMap, turning "friends" into a
 * list of strings. onPostExecute sends that map under "data" with arg1 9002, or an optional
 * "error" string with arg1 9003.
 */
package com.norrino.norrino.parser;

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
 * Class: Parsing class for the response of creating or editing an event.
 */
public class CreateEditEventParser extends AsyncTask<String, Void, Integer> {


    private JsonTag jsTags;

    private String status, message;
    private ParsedData data;
    /**
     * Field name to value for the returned event; stays null if the response has no "data" object,
     * in which case the handler receives null.
     */
    private HashMap<String, Object> EventHashMap;
    private Context context;
    Handler handler;
    private String errorCode;

    /**
     * Each sub-tag listed here becomes a key in EventHashMap, so a new event field only reaches
     * the handler once it is added to this list.
     */
    public CreateEditEventParser(Context context, Handler handler) {

        this.context = context;
        ArrayList<String> stringTags = new ArrayList<String>();
        ArrayList<CustomTag> customTags = new ArrayList<CustomTag>();
        ArrayList<String> subTags = new ArrayList<String>();

        //Overall message
        stringTags.add("message");

        // Sub Tags in "data" tag
        subTags.add("eventowner");
        subTags.add("likestatus");
        subTags.add("username");
        subTags.add("userthumb");
        subTags.add("eventid");
        subTags.add("cid");
        subTags.add("privacy");
        subTags.add("lat");
        subTags.add("lon");
        subTags.add("eventname");
        subTags.add("eventdesc");
        subTags.add("eventdate");
        subTags.add("eventthumb");
        subTags.add("detailimage");
        subTags.add("audiourl");
        subTags.add("friends");
        subTags.add("commentcount");
        subTags.add("likecount");
        subTags.add("status");
        subTags.add("eventowneraccept");
        CustomTag tag = new CustomTag("data", subTags);
        customTags.add(tag);
        jsTags = new JsonTag(stringTags, customTags);
        data = ParsedData.getInstance();
        this.handler = handler;
    }

    @Override
    protected Integer doInBackground(String... params) {
        String jsonString = params[0];

        try {
            JSONObject jsObject = new JSONObject(jsonString);
            // optString gives an empty string when "error" is missing, so only a non-empty error
            // value ends parsing with 9003 and is kept for the handler.
            if (!(jsObject.optString("error").contentEquals(""))) {
                errorCode = jsObject.optString("error");
                return 9003;
            }
            message = jsObject.optString(jsTags.stringTags.get(0));
            // optJSONObject returns null when "data" is missing or not an object; this skips the
            // copy and leaves EventHashMap null while still reporting 9002.
            JSONObject jsSubObject = jsObject.optJSONObject(jsTags.customTags.get(0).tag);
            if (jsSubObject != null) {
                if (EventHashMap == null)
                    EventHashMap = new HashMap<String, Object>();
                for (int j = 0; j < jsTags.customTags.get(0).subTags.size(); j++) {
                    String tag = jsTags.customTags.get(0).subTags.get(j);
                    Object value;
                    // "friends" holds an array, so it is copied as a list of strings; every other
                    // field goes in as a string, empty when absent.
                    if (tag == "friends") {

                        JSONArray array = jsSubObject.optJSONArray(tag);
                        if (array != null) {
                            ArrayList<String> info = new ArrayList<String>();
                            for (int i = 0; i < array.length(); i++) {
                                // Any JSONException raised while reading an element ends the whole
                                // parse with 9003.
                                info.add(array.getString(i));
                            }
                            value = info;
                            EventHashMap.put(tag, value);
                        } else {
                            // A missing or non-array "friends" is stored as null here, unlike
                            // EventListParser, which stores an empty list.
                            value = null;
                            EventHashMap.put(tag, value);
                        }
                    } else {
                        String str = jsSubObject.optString(tag);
                        value = str;
                        EventHashMap.put(tag, value);
                    }

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();

            // Malformed JSON gives 9003 with no "error" entry, since errorCode is still null.
            return 9003;
        }
        return 9002;
    }

    @Override
    protected void onPostExecute(Integer result) {

        if (result == 9002) {

            Bundle b = new Bundle();
            // The map travels as a Serializable, holding a String or an ArrayList of strings or
            // null per key.
            b.putSerializable("data", EventHashMap);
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
