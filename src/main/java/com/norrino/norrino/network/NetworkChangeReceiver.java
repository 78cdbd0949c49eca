/*
 * Starts the SendPendingPosts service when a broadcast arrives while the posts table holds rows
 * and a wifi or mobile network is connected or connecting.
 */
package com.norrino.norrino.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norrino.norrino.database.DatabaseUtility;

public class NetworkChangeReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Any row in the posts table counts as pending work; with no rows, or a null cursor, no
		// service is started.
		Cursor c=context.getContentResolver().query(DatabaseUtility.URI_TABLE_POSTS, null, null, null, null);
		if(c!=null && c.getCount()>0){
			
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if ((wifi != null && wifi.isConnectedOrConnecting()) || (mobile != null && mobile.isConnectedOrConnecting())) {
				
				Intent i=new Intent(context,SendPendingPosts.class);
				context.startService(i);
			}
		}
		// Closed after both branches so the cursor is released whether or not the service was
		// started.
		if(c!=null)
			c.close();
	}

}
