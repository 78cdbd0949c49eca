/*
 * Stores feed items from the JSON string handed to the constructor into the offline feeds table in
 * the background, then reports the outcome to a listener on the main thread. doInBackground parses
 * the payload, queues an insert for each qualifying item and a delete that trims the oldest rows,
 * and applies them all in one batch. It returns 9002 on success or 9003 on a JSON or batch error.
 * onPostExecute turns that code into a listener callback tagged 1. The varargs passed to execute
 * are ignored.
 */
package com.norrino.norrino.database;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.interfaces.TaskResponseListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask class Provide result on TaskResponseListener interface
 */
public class InsertFeedData extends AsyncTask<String, Void, Integer> implements NorrinoConstants {
	Context mContext;
	TaskResponseListener mListener;
	String data;
	public InsertFeedData(Context context,
			TaskResponseListener listener, String data) {
		super();
		mContext = context;
		mListener = listener;
		this.data = data;
	}

	
	@Override
	protected Integer doInBackground(String... params) {
		
		// Inserts and the trim delete are collected here so they run together in a single
		// applyBatch call.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		JSONObject jsObject;
		JSONArray jsArray;
		JSONObject jsSubObjet;
		
		try {
			jsObject = new JSONObject(data);
			
			String message = jsObject.optString("message");
			// Any other message, or a missing or empty data array, skips all database work but
			// still returns 9002.
			if (message.equalsIgnoreCase("feed")) {
				
				jsArray = jsObject.optJSONArray("data");

				if (jsArray != null && jsArray.length() > 0) {
					Cursor c = null;
					
					String cid;
					String timestamp = null;
					// Stays 0 if the MIN query yields no row, so the timestamp test below then
					// passes for every item.
					long minofflineTime = 0;
					
					// fetch Min timestamp of offline table
					c = mContext.getContentResolver().query(DatabaseUtility.URI_TABLE_FEEDS,
							new String[] { "MIN(" + DatabaseUtility.COLUMN_FEEDS_TIMESTAMP+ ")" }, null,
							null, null);

					if (c != null && c.getCount() > 0) {
						c.moveToFirst();
						minofflineTime = c.getLong(0);
					}

					// fetch oflline data
					c = mContext.getContentResolver().query(
							DatabaseUtility.URI_TABLE_FEEDS, null, null, null,
							DatabaseUtility.COLUMN_FEEDS_TIMESTAMP + " ASC");

					for (int i = 0; i < jsArray.length(); i++) {

						jsSubObjet = jsArray.optJSONObject(i);

						cid = jsSubObjet.optString("cid");
						timestamp = jsSubObjet.optString("timestamp");

						// An item is stored if it is no older than the oldest saved feed, or if
						// the table currently holds fewer than 40 rows.
						if (Long.parseLong(timestamp) >= minofflineTime
								|| (c != null && c.getCount() < 40)) {

							ops.add(ContentProviderOperation
									.newInsert(DatabaseUtility.URI_TABLE_FEEDS)
									.withValue(DatabaseUtility.COLUMN_FEEDS_CID, cid)
									.withValue(DatabaseUtility.COLUMN_FEEDS_CONTENT,
											jsSubObjet.toString())
									.withValue(DatabaseUtility.COLUMN_FEEDS_TIMESTAMP,
											timestamp).build());

						}

					}

					// Rows queued above are not applied yet, so this count covers only rows
					// already in the table.
					c = mContext.getContentResolver().query(
							DatabaseUtility.URI_TABLE_FEEDS, null, null, null,
							DatabaseUtility.COLUMN_FEEDS_TIMESTAMP + " ASC");

					if (c != null && c.getCount() > 0) {

						// keep at most 40 offline feeds, drop the oldest
						int diff = c.getCount() - 40;

						if (diff > 0) {
							c.moveToPosition(diff - 1);
							ops.add(ContentProviderOperation
									.newDelete(DatabaseUtility.URI_TABLE_FEEDS)
									.withSelection(
											DatabaseUtility.COLUMN_FEEDS_TIMESTAMP
													+ " <=?",
											new String[] { String.valueOf(c.getLong(c
													.getColumnIndex(DatabaseUtility.COLUMN_FEEDS_TIMESTAMP))) })
									.build());

						}
						c.close();
					}
					
					
					try {
						
						mContext.getContentResolver().applyBatch(
								DatabaseUtility.AUTHORITIES, ops);

					} catch (RemoteException e) {
						e.printStackTrace();
						return 9003;
					} catch (OperationApplicationException e) {
						e.printStackTrace();
						return 9003;
					}
				}

			}

		} catch (JSONException e1) {
			e1.printStackTrace();
			return 9003;
		}

		return 9002;
	}

	@Override
	protected void onPostExecute(Integer result) {

		if (mListener != null) {
			Bundle b = new Bundle();
			// Only a success passes the original JSON back; a failure gets an empty bundle.
			if (result == 9002) {
				
				b.putString("data", data);
				mListener.taskSuccess(1, b);
				} 
			
			else if (result == 9003) {
				mListener.taskFailed(1, b);
			} 
			
			  else if(result == 9004){

				  b.putInt("result", 9004);
				  mListener.taskSpecial(1, b);
			  }
			  
		}
	}

}
