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
 * this class is used to parse the message detail
 * 
 */

public class MessageDetailParser extends AsyncTask<String, Void, Integer> {

    private Context                    context;
    private String                     message;
    private Handler                    handler;
    private JsonTag                    jsTags;
    private String                     count;
    private String                     msgid;
    private String                     errorCode;
    private String                     messagecount;
    ParceableSparseArray               messageList = null;

    /**
     * The order of stringTags is read back by index in doInBackground (0 message, 1 count, 2
     * msgid, 3 messagecount), so new tags must be added without shifting those positions.
     */
    public MessageDetailParser(Context c, Handler mHandler)
    {
        handler = mHandler;
        context = c;
        ArrayList<String> stringTags = new ArrayList<String>();
        ArrayList<CustomTag> customTags = new ArrayList<CustomTag>();
        ArrayList<String> subTags = new ArrayList<String>();
        stringTags.add("message");
        stringTags.add("count");
        stringTags.add("msgid");
        stringTags.add("messagecount");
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
        CustomTag tag = new CustomTag("data", subTags);
        customTags.add(tag);
        jsTags = new JsonTag(stringTags, customTags);
    }

    @Override
    protected Integer doInBackground(String... urls)
    {
        // Only the first argument is used, and it is the JSON response text itself rather than a
        // URL.
        String jsonString = urls[0];
        JSONObject jsObject;
        JSONArray jsArray;

        try {
            jsObject = new JSONObject(jsonString);
            message = jsObject.optString(jsTags.stringTags.get(0));
            count = jsObject.optString(jsTags.stringTags.get(1));
            msgid = jsObject.optString(jsTags.stringTags.get(2));
            messagecount = jsObject.optString(jsTags.stringTags.get(3));
            // A non-empty error field fails the whole parse, and the data array is never read.
            if (!jsObject.optString("error").contentEquals("")) {
                errorCode = jsObject.optString("error");
                return 9003;
            } else {
                jsArray = jsObject.optJSONArray(jsTags.customTags.get(0).tag);
                if (jsArray != null) {
                    for (int i = 0; i < jsArray.length(); i++) {
                        JSONObject jsSubObject = (JSONObject) jsArray.get(i);
                        // The list is created only when the data array has at least one element,
                        // so a missing or empty array still reports 9002 with a null data entry.
                        if (messageList == null) {
                            messageList = new ParceableSparseArray();
                        }
                        if (jsSubObject != null) {
                            HashMap<String, Object> details = new HashMap<String, Object>();
                            int intMsgID = 0;
                            for (int j = 0; j < jsTags.customTags.get(0).subTags.size(); j++) {
                                String value;
                                String tag = jsTags.customTags.get(0).subTags.get(j);
                                value = jsSubObject.optString(tag);
                                details.put(tag, value);
                                // msgid is also the list key. A missing or non-numeric msgid makes
                                // parseInt throw, which fails the whole parse with 9003.
                                if (tag.contentEquals("msgid"))
                                    intMsgID = Integer.parseInt(value);
                            }
                            messageList.put(intMsgID, details);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Parse failures report 9003 without an error code, so the handler receives an empty
            // bundle.
            e.printStackTrace();
            return 9003;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 9003;
        }
        return 9002;
    }

    protected void onPostExecute(Integer result)
    {
        if (result == 9002) {
            Bundle b = new Bundle();
            b.putString("count", count);
            // messagecount goes to the shared ParsedData store rather than into the bundle, while
            // count travels in the bundle.
            ParsedData.getInstance().insertStringData("messagecount", messagecount);
            b.putParcelable("data", messageList);
            Message m = handler.obtainMessage();
            m.arg1 = 9002;
            m.setData(b);
            handler.sendMessage(m);
        } else if (result == 9003) {
            Bundle b = new Bundle();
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
