/*
 * Keeps the app's process in the foreground by posting an ongoing notification as soon as the
 * service is created; it offers no binding.
 */
package com.norrino.norrino;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.norrino.norrino.constants.NorrinoConstants;

public class TheForegroundKeeper extends Service implements NorrinoConstants {
	
	/**
	 * Id of the foreground notification; posting again with the same id updates that entry.
	 */
	private static final int NID = 0x65;
	private NotificationCompat.Builder mBuilder;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setOngoing(true);		
		mBuilder.setSmallIcon(R.drawable.ic_movtanalert_white);
		mBuilder.setContentTitle(getString(R.string.app_name));
		mBuilder.setContentText("Waiting for image..");
		mBuilder.setWhen(System.currentTimeMillis());
		Notification n = mBuilder.build();			
			startForeground(NID, n);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
