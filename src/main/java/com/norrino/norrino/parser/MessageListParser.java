/*
 * Parses a JSON message-list response on a background thread and reports the outcome to a Handler
 * on the main thread. The constructor fixes which keys are read: two top-level strings, plus the
 * per-item keys under the "data" array. doInBackground fills the shared fields messagecount,
 * errorCode and messageList and returns 9002 for success, or 9003 for an "error" key or a parse
 * failure. onPostExecute then reads those fields to build the Message it sends.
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
 * this class is used to parse the message list
 * 
 */

public class MessageListParser extends AsyncTask<String, Void, Integer> {

    private Context                    context;
    private String                     status;
    private String                     message;
    private String                     errorCode;
    private String                     messagecount;
    private Handler                    handler;
    private JsonTag                    jsTags;

    /**
     * Keyed by each item's msgid parsed as an int, with each value a HashMap of that item's
     * sub-tag values. It stays null when the response has no "data" array.
     */
    ParceableSparseArray               messageList;

    public MessageListParser(Context c, Handler mHandler)
    {
        handler = mHandler;
        context = c;
        messageList = null;
        // Order matters here: doInBackground reads stringTags by index 0 and 1 and customTags by
        // index 0, so reordering these adds changes which keys are read.
        ArrayList<String> stringTags = new ArrayList<String>();
        ArrayList<CustomTag> customTags = new ArrayList<CustomTag>();
        ArrayList<String> subTags = new ArrayList<String>();
        stringTags.add("message");
        stringTags.add("messagecount");
        subTags.add("creatorimage");
        subTags.add("count");
        subTags.add("userpic");
        subTags.add("msgid");
        subTags.add("sender");
        subTags.add("uid");
        subTags.add("msgcontent");
        subTags.add("timestamp");
        subTags.add("readstatus");
        subTags.add("lastsendername");
        subTags.add("arrowflag");
        subTags.add("type");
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
             message = jsObject.optString(jsTags.stringTags.get(0));
             messagecount = jsObject.optString(jsTags.stringTags.get(1));
            // A non-empty "error" value returns 9003 without reading "data"; message and
            // messagecount have already been read by then.
            if (!jsObject.optString("error").contentEquals("")) {
                errorCode = jsObject.optString("error");
                return 9003;
            } else {
                jsArray = jsObject.optJSONArray(jsTags.customTags.get(0).tag);
                if (jsArray != null) {
                    for (int i = 0; i < jsArray.length(); i++) {
                        JSONObject jsSubObject = (JSONObject) jsArray.get(i);
                        // Created lazily, so an empty "data" array still leaves messageList null.
                        if (messageList == null) {
                            messageList = new ParceableSparseArray();
                        }
                        if (jsSubObject != null) {
                            HashMap<String, Object> details = new HashMap<String, Object>();

                            for (int j = 0; j < jsTags.customTags.get(0).subTags.size(); j++) {
                                String tag = jsTags.customTags.get(0).subTags.get(j);
                                // The "userpic" value is stored as a list. With count "1" it is a
                                // one-element list holding the userpic string. Otherwise it holds
                                // the entries of "userpicarray", or is an empty list if that array
                                // is absent. For example, count "3" with userpicarray ["a","b"]
                                // gives ["a","b"].
                                if (tag == "userpic") {
                                    String value;
                                    ArrayList<String> value1 = new ArrayList<String>();
                                    if (jsSubObject.optString("count").equals("1")) {
                                        value = jsSubObject.optString(tag);
                                        value1.add(value.toString());
                                    } else {
                                        JSONArray arr = jsSubObject.optJSONArray("userpicarray");
                                        if (arr != null) {
                                            for (int k = 0; k < arr.length(); k++) {
                                                value1.add(arr.getString(k));
                                            }
                                        }
                                    }
                                    details.put(tag, value1);
                                } else {
                                    String value;
                                    // optString yields "" for a missing key, so every sub-tag gets
                                    // an entry in details.
                                    value = jsSubObject.optString(tag);
                                    details.put(tag, value);
                                }
                            }
                            // A missing or non-numeric msgid gives a string that Integer.parseInt
                            // rejects, which is caught below as 9003.
                            String key = details.get("msgid").toString();
                            messageList.put(Integer.parseInt(key), details);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON ends the task with 9003 while errorCode stays null.
            e.printStackTrace();
            return 9003;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 9003;
        }

        return 9002;
    }

    /**
     * Runs on the UI thread. For 9002 it first stores messagecount in ParsedData, then sends the
     * list under "data", which may be null.
     */
    protected void onPostExecute(Integer result)
    {
        if (result == 9002) {
            Bundle b = new Bundle();
            b.putParcelable("data", messageList);
            ParsedData.getInstance().insertStringData("messagecount", messagecount);
            Message m = handler.obtainMessage();
            m.arg1 = 9002;
            m.setData(b);
            handler.sendMessage(m);
        } else if (result == 9003) {
            Bundle b = new Bundle();
            // errorCode is set only by the "error" branch, so parse failures send a bundle without
            // "error".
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
