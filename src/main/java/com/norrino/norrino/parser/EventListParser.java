/*
 * Parses a JSON list of events for one section off the UI thread, stores the result through
 * ParsedData and then signals a caller-supplied Handler. The constructor fixes the event field
 * names and the section label. doInBackground builds a map from event id to that event's fields
 * and hands it, with the label, to insertEventListData. onPostExecute posts an empty Bundle with
 * arg1 9002 on success, or an optional "error" string with arg1 9003. The success message itself
 * carries no event data.
 */
package com.norrino.norrino.parser;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.utility.ParceableSparseArray;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class: Parsing class for event lists of different sections, i.e: past/invited/upcoming.
 */
public class EventListParser extends AsyncTask<String, Void, Integer> {


    private JsonTag jsTags;

    private String status, message;
    private ParsedData data;
    /**
     * Section label passed unchanged to insertEventListData alongside the parsed events.
     */
    String pastInvitedUpcoming;
    private Context context;
    private Handler handler;
    private String errorCode;

    public EventListParser(Context context, Handler handler, String pastInvitedUpcoming) {
        this.handler = handler;
        this.context = context;
        ArrayList<String> stringTags = new ArrayList<String>();
        ArrayList<CustomTag> customTags = new ArrayList<CustomTag>();
        ArrayList<String> subTags = new ArrayList<String>();
        CustomTag tag;
        stringTags.add("message");
        subTags.add("eventowner");
        subTags.add("likestatus");
        subTags.add("updatenotice");
        subTags.add("eventid");
        subTags.add("cid");
        subTags.add("commentcount");
        subTags.add("likecount");
        subTags.add("lat");
        subTags.add("lon");
        subTags.add("eventname");
        subTags.add("eventdesc");
        subTags.add("eventdate");
        subTags.add("privacy");
        subTags.add("status");
        subTags.add("username");
        subTags.add("userthumb");
        subTags.add("eventthumb");
        subTags.add("detailimage");
        subTags.add("audiourl");
        subTags.add("friends");
        subTags.add("eventowneraccept");

        tag = new CustomTag("data", subTags);
        customTags.add(tag);
        jsTags = new JsonTag(stringTags, customTags);
        this.pastInvitedUpcoming = pastInvitedUpcoming;
        data = ParsedData.getInstance();

    }

    @Override
    protected Integer doInBackground(String... params) {
        String jsonString = params[0];

        int key = 0;

        // Local rather than a field, so each run builds a fresh map; it stays null until the first
        // array entry.
        ParceableSparseArray event = null;
        try {

            JSONObject jsObject = new JSONObject(jsonString);
            // optString yields an empty string when "error" is absent; a non-empty value is kept
            // and parsing stops with 9003.
            if (!(jsObject.optString("error").contentEquals(""))) {
                errorCode = jsObject.optString("error");
                return 9003;
            }
            message = jsObject.optString(jsTags.stringTags.get(0));

            // A missing "data" array skips the store entirely, so ParsedData is left untouched
            // while the handler still gets 9002.
            JSONArray jsArray = jsObject.optJSONArray(jsTags.customTags.get(0).tag);
            if (jsArray != null) {
                for (int i = 0; i < jsArray.length(); i++) {
                    JSONObject jsSubObject = (JSONObject) jsArray.get(i);
                    if (event == null)
                        event = new ParceableSparseArray();
                    if (jsSubObject != null) {
                        HashMap<String, Object> details = new HashMap<String, Object>();
                        for (int j = 0; j < jsTags.customTags.get(0).subTags.size(); j++) {
                            String tag = jsTags.customTags.get(0).subTags.get(j);
                            Object value;
                            // "friends" is always stored as a list, empty when the array is
                            // missing, so readers can iterate it without a null check.
                            if (tag == "friends") {
                                JSONArray array = jsSubObject.optJSONArray(tag);
                                ArrayList<String> info = new ArrayList<String>();
                                if (array != null) {
                                    for (int k = 0; k < array.length(); k++) {
                                        info.add(array.getString(k));
                                    }
                                }
                                value = info;
                                details.put(tag, value);

                            } else {
                                String str = jsSubObject.optString(tag);
                                value = str;
                                details.put(tag, value);

                                // The event id becomes the key; an entry with "eventid":"42" is
                                // stored under 42, and a later entry with the same id uses the
                                // same key.
                                if ((tag.contentEquals("eventid"))) {
                                    key = Integer.parseInt(str);
                                }
                            }


                        }
                        // eventid is always in the sub-tag list, so key has been set from this
                        // entry before the put.
                        event.put(key, details);
                    }

                }

                // Called once after the loop, even for an empty array, in which case event is
                // still null and null is passed.
                data.insertEventListData(event, pastInvitedUpcoming);

            }


        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON reports 9003 with errorCode still null, so no "error" entry is sent.
            return 9003;
        }

        return 9002;

    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result == 9002) {

            // The Bundle is empty on success because the parsed events were already handed to
            // ParsedData in doInBackground.
            Bundle b = new Bundle();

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
