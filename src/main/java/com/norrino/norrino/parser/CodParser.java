/*
 * Parses a single content-detail reply into a flat map of string values, stores it in ParsedData
 * through insertCodData, then reports 9002 or 9003 to the caller's Handler. onPreExecute fetches
 * the ParsedData singleton before doInBackground runs, so the parser relies on AsyncTask's normal
 * call order. Failure is reported when the reply has an "error" key, lacks a "content" object or
 * is not valid JSON.
 */
package com.norrino.norrino.parser;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norrino.norrino.data.ParsedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CodParser extends AsyncTask<String, Void, Integer> {
	private String message;
	private Handler handler;
	private ParsedData data;
	private String status;
	/**
	 * Keys copied from the "content" object, fifteen in all; each becomes a map entry, empty when
	 * absent from the reply.
	 */
	private ArrayList<String> detailKeys;
	private String errorcode;
	private ArrayList <String> tagKeys;

	public CodParser(Handler handler) {
		this.handler = handler;
		detailKeys = new ArrayList<String>();
		
			detailKeys.add("pid");
			detailKeys.add("lat");
			detailKeys.add("lon");
			detailKeys.add("detailimage");
			detailKeys.add("audiourl");
			detailKeys.add("commentcount");
			
			detailKeys.add("likecount");
			detailKeys.add("likestatus");
			detailKeys.add("timestamp");
			detailKeys.add("name");
			detailKeys.add("userthumb");
			detailKeys.add("status");
			detailKeys.add("uid");
			
			detailKeys.add("cid");
			detailKeys.add("loc");
	}

	@Override
	protected void onPreExecute() {
		data = ParsedData.getInstance();
	}

	@Override
	protected Integer doInBackground(String... args) {

		String resultData = args[0];
		JSONObject jsObject = null;
		
		try {

			jsObject = new JSONObject(resultData);
			if (jsObject != null) {
				Iterator<?> keys = jsObject.keys();
				boolean isErrorPresent = false;
				while (keys.hasNext()) {
					// Any key equal to "error" after trimming and ignoring case marks failure. The
					// stored code is read from the exact key "error", so it is empty when the key
					// differs in case or spacing.
					if (((String) keys.next()).trim().equalsIgnoreCase("error")) {
						isErrorPresent = true;
						errorcode=jsObject.optString("error");
						break;
					}
					
				}
				if (!isErrorPresent) {
					message = jsObject.optString("message");
					JSONObject jsSubObject = jsObject.optJSONObject("content");
					String tag;
					String value;
					if (jsSubObject != null) {
						HashMap<String, String> hashMap = new HashMap<String, String>();
						int size = detailKeys.size();

						for (int i = 0; i < size; i++) {
							tag = detailKeys.get(i);
							value = jsSubObject.optString(tag);
							hashMap.put(tag, value);
							}

							// The map holds every one of the fifteen detail keys, empty strings
							// standing in for absent values.
							data.insertCodData(hashMap);
						
					}
					else {
						// A reply without a "content" object counts as failure, with no error code
						// set.
						return 9003;
					}

				}
				else {
					return 9003;
				}

			}
			else {
				return 9003;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return 9003;
		}

		return 9002;

	}

	@Override
	protected void onPostExecute(Integer _result) {

		// The success message carries no data; the parsed map exists only in ParsedData.
		if (9002 == _result) {
			Message msg = handler.obtainMessage();
			msg.arg1 = 9002;
			handler.sendMessage(msg);
		} else if (9003 == _result) {
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			if(errorcode!=null)
			b.putString("error", errorcode);
			msg.arg1 = 9003;
			msg.setData(b);
			handler.sendMessage(msg);

					}
	}

}
