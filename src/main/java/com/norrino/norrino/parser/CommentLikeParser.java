/*
 * Parses a JSON response listing either likes or comments off the UI thread and passes the result
 * to a caller-supplied Handler. The constructor picks which field names to read from the
 * commentlike flag. doInBackground fills the friends map and the count string from the response.
 * onPostExecute then wraps them in a Bundle and posts it to the handler, with arg1 9002 on success
 * or 9003 on failure. The task must be executed with the raw response text as its first parameter,
 * and fields carry results from the background step to the UI-thread step.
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

/***
 * Class: Parsing class for comments and likes of users.
 */
public class CommentLikeParser extends AsyncTask<String, Void, Integer> {

    /**
     * Top-level field names and the single array description this task reads, fixed once by the
     * constructor.
     */
    private JsonTag jsTags;

    private String status, message, count;
    private ParsedData data;
    /**
     * Maps each entry's id to that entry's field map; stays null when the response has no entries,
     * so the handler then receives null under "data".
     */
    ParceableSparseArray friends = null;
    private Context context;
    private Handler handler;
    private String errorCode;
    int commentlike;

    /**
     * A commentlike of 1 selects like mode and any other value selects comment mode;
     * doInBackground reads stringTags by index, so the count tag must stay third.
     */
    public CommentLikeParser(Context context, Handler handler, int commentlike) {
        this.handler = handler;
        this.context = context;

        ArrayList<String> stringTags = new ArrayList<String>();
        ArrayList<CustomTag> customTags = new ArrayList<CustomTag>();
        ArrayList<String> subTags = new ArrayList<String>();
        CustomTag tag;
        stringTags.add("status");
        stringTags.add("message");
        subTags.add("userthumb");
        subTags.add("uid");
        subTags.add("timestamp");
        subTags.add("name");
        // Like mode reads the "likearray" array keyed by likeid plus the "likecount" total; with
        // commentlike 2, for example, the task instead reads "result" keyed by commentid plus
        // "commentcount".
        if (commentlike == 1) {
            subTags.add("likeid");
            subTags.add("liketype");
            stringTags.add("likecount");
            tag = new CustomTag("likearray", subTags);
        } else {
            stringTags.add("commentcount");
            subTags.add("commentid");
            subTags.add("comment");
            subTags.add("location");
            subTags.add("lat");
            subTags.add("lon");
            subTags.add("address_status");
            tag = new CustomTag("result", subTags);
        }
        customTags.add(tag);
        jsTags = new JsonTag(stringTags, customTags);
        data = ParsedData.getInstance();

    }

    @Override
    protected Integer doInBackground(String... params) {
        String jsonString = params[0];

        int key = 0;
        try {
            JSONObject jsObject = new JSONObject(jsonString);
            // optString yields an empty string when "error" is absent, so any non-empty error
            // value stops parsing and is forwarded to the handler.
            if (!(jsObject.optString("error").contentEquals(""))) {
                errorCode = jsObject.optString("error");
                return 9003;
            }
            status = jsObject.optString(jsTags.stringTags.get(0));
            message = jsObject.optString(jsTags.stringTags.get(1));
            // Index 2 holds "likecount" or "commentcount", whichever the constructor added for the
            // chosen mode.
            count = jsObject.optString(jsTags.stringTags.get(2));
            JSONArray jsArray = jsObject.optJSONArray(jsTags.customTags.get(0).tag);
            if (jsArray != null) {
                for (int i = 0; i < jsArray.length(); i++) {
                    // Created only once an entry exists, so an absent or empty array leaves
                    // friends null.
                    if (friends == null)
                        friends = new ParceableSparseArray();
                    JSONObject jsSubObject = (JSONObject) jsArray.get(i);
                    if (jsSubObject != null) {
                        HashMap<String, Object> details = new HashMap<String, Object>();
                        // Every sub-tag is copied as a string, with missing ones stored as empty
                        // strings.
                        for (int j = 0; j < jsTags.customTags.get(0).subTags.size(); j++) {
                            String tag = jsTags.customTags.get(0).subTags.get(j);
                            String value = jsSubObject.optString(tag);
                            details.put(tag, value);
                            // Only one of these id tags is in the sub-tag list for a given mode,
                            // so the key comes from commentid in comment mode and likeid in like
                            // mode.
                            if (tag.contentEquals("commentid")) {
                                key = Integer.parseInt(value);
                            } else if (tag.contentEquals("likeid")) {
                                key = Integer.parseInt(value);
                            }

                        }
                        // The id tag is always in the sub-tag list, so key has been reassigned for
                        // this entry before the put.
                        friends.put(key, details);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            // A malformed response also reports 9003, but errorCode is still null, so the Bundle
            // then carries no "error" entry.
            return 9003;
        }
        return 9002;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result == 9002) {

            Bundle b = new Bundle();
            // Success sends the id-keyed map under "data" and the raw count string, unparsed,
            // under "count".
            b.putParcelable("data", friends);
            b.putString("count", count);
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
