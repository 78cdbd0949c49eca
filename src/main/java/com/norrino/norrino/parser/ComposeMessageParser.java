/*
 * Parses a JSON response holding a user's previous messages off the main thread and passes the
 * result to a Handler. The constructor fixes which keys are read: one top-level string and, for
 * each element of one array, a set of sub-keys. doInBackground fills a map of message details
 * keyed by message id. It returns 9002 when parsing finishes, or 9003 on an error entry, malformed
 * JSON or a non-numeric id. onPostExecute then posts a Message whose arg1 carries that code.
 */
package com.norrino.norrino.parser;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norrino.norrino.utility.ParceableSparseArray;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class: Parsing class for previous messages of users.
 */

public class ComposeMessageParser extends AsyncTask<String, Void, Integer> {

    /**
     * Key lists built in the constructor; doInBackground reads only the first string tag and the
     * first custom tag.
     */
    private JsonTag jsTags;

    private String message;
    /**
     * Stays null when the response has no array or an empty one, so the success bundle then holds
     * a null value.
     */
    ParceableSparseArray messageList = null;
    private Context context;
    private Handler handler;
    private String errorCode;

    public ComposeMessageParser(Context context, Handler handler) {
        this.handler = handler;
        this.context = context;
        ArrayList<String> stringTags = new ArrayList<String>();
        ArrayList<CustomTag> customTags = new ArrayList<CustomTag>();
        ArrayList<String> subTags = new ArrayList<String>();
        stringTags.add("message");
        subTags.add("lat");
        subTags.add("lon");
        subTags.add("loc");
        subTags.add("map_status");
        subTags.add("address_status");
        subTags.add("senderid");
        subTags.add("msgid");
        subTags.add("msgtext");
        subTags.add("type");
        subTags.add("sendername");
        subTags.add("audiourl");
        subTags.add("imageurl");
        subTags.add("timestamp");

        CustomTag tag = new CustomTag("previousmessage", subTags);
        customTags.add(tag);
        jsTags = new JsonTag(stringTags, customTags);
    }

    @Override
    protected Integer doInBackground(String... params) {
        String jsonString = params[0];

        int id = 0;
        try {
            JSONObject jsObject = new JSONObject(jsonString);
            // optString yields an empty string for an absent key, so any non-empty "error" value
            // stops parsing before any message is read.
            if (!(jsObject.optString("error").contentEquals(""))) {
                errorCode = jsObject.optString("error");
                return 9003;
            }
            message = jsObject.optString(jsTags.stringTags.get(0));
            JSONArray jsArray = jsObject.optJSONArray(jsTags.customTags.get(0).tag);
            if (jsArray != null) {
                for (int i = 0; i < jsArray.length(); i++) {
                    JSONObject jsSubObject = (JSONObject) jsArray.get(i);
                    if (messageList == null)
                        messageList = new ParceableSparseArray();
                    if (jsSubObject != null) {
                        HashMap<String, Object> details = new HashMap<String, Object>();
                        for (int j = 0; j < jsTags.customTags.get(0).subTags.size(); j++) {
                            String tag = jsTags.customTags.get(0).subTags.get(j);
                            String value = jsSubObject.optString(tag);
                            details.put(tag, value);
                            // A missing or empty "msgid" makes parseInt throw, which ends the
                            // whole parse with 9003 and discards the elements already read.
                            if (tag.contentEquals("msgid")) {
                                id = Integer.parseInt(value);
                            }

                        }
                        // Each sub-key is stored as a string, and absent ones as empty strings;
                        // for example, an element with msgid "42" is stored under key 42.
                        messageList.put(id, details);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();

            return 9003;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 9003;
        }
        return 9002;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result == 9002) {

            Bundle b = new Bundle();
            b.putParcelable("data", messageList);
            Message m = handler.obtainMessage();
            m.arg1 = 9002;
            m.setData(b);
            handler.sendMessage(m);
        } else if (result == 9003) {
            Bundle b = new Bundle();
            // Only the server-error path sets errorCode, so JSON or number failures send an empty
            // bundle.
            if (errorCode != null)
                b.putString("error", errorCode);
            Message m = handler.obtainMessage();
            m.arg1 = 9003;
            m.setData(b);
            handler.sendMessage(m);
        }

    }
}
