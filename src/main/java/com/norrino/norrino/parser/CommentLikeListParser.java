/*
 * Parses a list of either likes or comments and sends it, with the total count, to the caller's
 * Handler in a ParceableSparseArray keyed by each entry's numeric id. The constructor's
 * commentlike flag picks the per-entry keys. doInBackground uses the same flag to read "likecount"
 * or "commentcount". onPostExecute sends arg1 9002 with "data" and "count" bundle entries, or 9003
 * with any server "error" string.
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

public class CommentLikeListParser extends AsyncTask<String, Void, Integer> {

	private JsonTag jsTags;
	private Handler handler;
	/**
	 * Filled by doInBackground and handed over whole in the success bundle.
	 */
	ParceableSparseArray friends = new ParceableSparseArray();
	int commentlike;
	private String errorCode;
	/**
	 * Starts empty; optString also yields "" when the count key is absent.
	 */
	private String count="";

	public CommentLikeListParser(Context context, Handler handler,
			int commentlike) {
		this.handler = handler;
		this.commentlike = commentlike;

		ArrayList<String> stringTags = new ArrayList<String>();
		ArrayList<CustomTag> customTags = new ArrayList<CustomTag>();
		ArrayList<String> subTags = new ArrayList<String>();

		stringTags.add("status");
		stringTags.add("message");

		subTags.add("userthumb");
		subTags.add("uid");
		subTags.add("timestamp");

		subTags.add("name");

		// 1 = list of likes, otherwise list of comments
		if (commentlike == 1) {
			subTags.add("likeid");
			subTags.add("liketype");
		}else {
			subTags.add("commentid");
			subTags.add("comment");
			subTags.add("location");
			subTags.add("lat");
			subTags.add("lon");
			subTags.add("address_status");
		}

		CustomTag tag = new CustomTag("result", subTags);
		customTags.add(tag);

		jsTags = new JsonTag(stringTags, customTags);
	}

	@Override
	protected Integer doInBackground(String... args) {

		String jsonString = args[0];
		try {
			int _id = 0;
			JSONObject jsObject = new JSONObject(jsonString);

			// optString returns "" for a missing key, so only a non-empty "error" value stops
			// parsing here.
			if (!jsObject.optString("error").contentEquals("")) {

				errorCode = jsObject.optString("error");
				return 9003;
			}
			// An absent or non-array "result" leaves the list empty but still reports success with
			// the count.
			JSONArray jsArray = jsObject.optJSONArray(jsTags.customTags.get(0).tag);
			if (commentlike==1) {
				count=jsObject.optString("likecount");
			}else {
				count=jsObject.optString("commentcount");
			}

			if (jsArray != null) {

				for (int i = 0; i < jsArray.length(); i++) {

					if(friends==null)

					{

						friends = new ParceableSparseArray();

					}
					JSONObject jsSubObject = (JSONObject) jsArray.get(i);
					if (jsSubObject != null) {
						HashMap<String, Object> details = new HashMap<String, Object>();

						for (int j = 0; j < jsTags.customTags.get(0).subTags
								.size(); j++) {
							String tag = jsTags.customTags.get(0).subTags
									.get(j);
							String value = jsSubObject.optString(tag);
							details.put(tag, value);
							// Only one of the two id keys is in the list for a given mode, so _id
							// becomes that entry's own id. An empty or non-numeric id makes
							// parseInt throw NumberFormatException.
							if(tag.contentEquals("commentid") || tag.contentEquals("likeid") ){
								_id = Integer.parseInt(value);
							}
						}
						friends.put(_id, details);

					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return 9003;
		}

		return 9002;
	}

	@Override
	protected void onPostExecute(Integer result) {

		if (result == 9002) {
			Bundle b = new Bundle();
			// The sparse array goes in as a Parcelable so the whole list travels inside the
			// Message bundle.
			b.putParcelable("data", friends);
			b.putString("count", count);

			Message m = handler.obtainMessage();
			m.arg1 = 9002;
			m.setData(b);
			handler.sendMessage(m);

		}

		else if (result == 9003) {
			// A JSON parse failure reaches this branch with errorCode still null, so the bundle is
			// then empty.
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
