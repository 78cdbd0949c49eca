/*
 * Answers whether an active, connected network exists; having no active network at all gives
 * false. The context is used only to reach the connectivity service.
 */
package com.norrino.norrino.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkManagement {

	private Context mContext;

	public NetworkManagement(Context context) {
		mContext = context;
	}

	public boolean isConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
