/*
 * Parses one page of a user's feed off the main thread and merges it into shared feed data.
 * doInBackground turns each element of the "data" array into a model held in a local list.
 * onPostExecute runs on the main thread, inserts those models into the FeedsGlobalData and reports
 * to the listener. It reports success, failure, or 9004 when a later page comes back empty.
 */
package com.norrino.norrino.parser;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.FeedDataModel;
import com.norrino.norrino.data.FeedsGlobalData;
import com.norrino.norrino.feeds.FeedsUtility;
import com.norrino.norrino.interfaces.TaskResponseListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class: Parsing class for feeds of a user.
 */
public class FeedParser extends AsyncTask<String, Void, Integer> implements NorrinoConstants {

    private FeedsGlobalData feedGlobalData;
    private String message;
    /**
     * Supplied by the caller and only tested for being above zero, which tells a later page from
     * the first.
     */
    private int currentPositionOfInsertion = 0;
    TaskResponseListener mListener;
    private ArrayList<FeedDataModel> newFeedsList;

    public FeedParser(TaskResponseListener listener, int currentPos, FeedsGlobalData data) {

        this.mListener = listener;
        currentPositionOfInsertion = currentPos;
        feedGlobalData = data;
        newFeedsList = new ArrayList<FeedDataModel>();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected Integer doInBackground(String... params) {
        String jsString = params[0];
        JSONArray jsArray;
        JSONObject jsObjet, jsSubObjet;

        try {
            // A null or empty response fails at once without parsing.
            if (TextUtils.isEmpty(jsString)) {
                return 9003;
            }
            jsObjet = new JSONObject(jsString);
            message = jsObjet.optString("message");
            // A "message" other than "feed" parses nothing but still returns 9002, so the listener
            // gets success with no new feeds.
            if (message.equalsIgnoreCase("feed")) {
                jsArray = jsObjet.optJSONArray("data");
                if (jsArray != null && jsArray.length() > 0) {
                    for (int i = 0; i < jsArray.length(); i++) {
                        // optJSONObject returns null for an element that is not an object, and
                        // that null is passed on to the model builder.
                        jsSubObjet = jsArray.optJSONObject(i);
                        newFeedsList.add(FeedsUtility.getFeedDataModel(jsSubObjet));
                    }
                } else {
                    // No more feeds to append after the first page
                    if (currentPositionOfInsertion > 0) {
                        return 9004;
                    }
                }
            }
        } catch (JSONException e) {
            return 9003;
        }
        // An empty first page (position 0) also ends here, so 9004 is reported only for later
        // pages.
        return 9002;
    }


    @Override
    protected void onPostExecute(Integer result) {

        Bundle b = new Bundle();
        if (result == 9002) {
            // Shared data is changed only here, on the main thread, after the background parse has
            // succeeded.
            for (FeedDataModel feed : newFeedsList) {
                feedGlobalData.insertData(feed);
            }
            if (mListener != null) {
                mListener.taskSuccess(0, b);
            }
        } else if (result == 9003) {
            if (mListener != null) {
                mListener.taskFailed(0, b);
            }
        } else if (result == 9004) {
            // Only this path puts a value in the bundle; success and failure send it empty.
            b.putInt("result", 9004);
            if (mListener != null) {
                mListener.taskSpecial(0, b);
            }
        }
    }
}
