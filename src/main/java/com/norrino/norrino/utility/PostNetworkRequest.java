/*
 * Sends a multipart POST on a background thread and reports the outcome to a Handler. Each new
 * request records its URL and creation time in the shared static tasks list, and the entry is
 * removed when the task finishes or is cancelled. doInBackground posts only when NetworkManagement
 * reports a connection, and keeps the body only for status 200, setting fileSent. onPostExecute
 * then sends arg1 9000 with the body under "response", or 9001 otherwise.
 */
package com.norrino.norrino.utility;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norrino.norrino.network.NetworkManagement;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Http multipart POST request async task; reports the result to the given handler.
 */

public class PostNetworkRequest extends AsyncTask<Void, Void, String> {
	/**
	 * Shared by all instances; entries are matched by URL in removeTaskbyUrl.
	 */
	public static ArrayList<NetworkTasks> tasks = new ArrayList<PostNetworkRequest.NetworkTasks>();

	Context context;
	NetworkManagement network;
	boolean fileSent = false;
	private Handler handler;
	private String url;

	public class NetworkTasks {
		long taskId;
		String tag;

		public NetworkTasks(long taskId, String tag) {
			this.taskId = taskId;
			this.tag = tag;
		}
	}
	
	private MultipartEntity mPartEntity;

	public PostNetworkRequest(String url, MultipartEntity mPartEntity, Context mContext, Handler handler) {
		this.context = mContext;
		this.mPartEntity = mPartEntity;
		this.handler = handler;
		this.url = url;

		tasks.add(new PostNetworkRequest.NetworkTasks(System.currentTimeMillis(), this.url));
	}

	@Override
	protected void onPreExecute() {
		// Created on the UI thread before doInBackground, which calls isConnected on it.
		network = new NetworkManagement(context);
	}

	@Override
	protected String doInBackground(Void... params) {
		String mResponse = null;

		if (network.isConnected()) {
			HttpParams httpParameters = new BasicHttpParams();
			// Only the connect timeout is set, to 5000 ms; no read timeout is set here.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);

			HttpPost httpPOSTRequest = new HttpPost(serverUrl(url));

			httpPOSTRequest.setEntity(mPartEntity);

			try {
				HttpResponse response = httpClient.execute(httpPOSTRequest);			
				StatusLine sl = response.getStatusLine();
				int statusCode = sl.getStatusCode();
				System.out.println(statusCode);
				if (statusCode == 200) {
					fileSent = true;
					mResponse = UtilityFunctions.buildStringResponse(response);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Releases the client's connections whether the request succeeded, got another
				// status or threw.
				httpClient.getConnectionManager().shutdown();
			}
		}

		return mResponse;
	}

	@Override
	protected void onCancelled() {

		removeTaskbyUrl(url);
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(String response) {
		if (handler != null) {
			if (fileSent) {
				Bundle bundle = new Bundle();
				bundle.putString("response", response);
				Message msg = handler.obtainMessage();
				msg.arg1 = 9000;
				msg.setData(bundle);
				handler.sendMessage(msg);
			} else {
				Message msg = handler.obtainMessage();
				msg.arg1 = 9001;
				handler.sendMessage(msg);
			}
		}

		removeTaskbyUrl(url);
	}

	/** The url with its scheme and host replaced by the system property norrino.server when it is set. */
	public static String serverUrl(String url) {
		String server = System.getProperty("norrino.server");
		return server == null ? url : server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
	}

	public static void removeTaskbyUrl(String url) {
		// Only the first entry whose tag equals url is removed, so other requests to the same URL
		// stay listed.
		int index = -1;
		for (int i = 0; i < tasks.size(); i++) {
			if (tasks.get(i).tag.contentEquals(url)) {
				index = i;
				break;
			}
		}
		if (index != -1)
			tasks.remove(index);
	}

}
