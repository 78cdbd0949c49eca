/*
 * Handles GCM callbacks for the app. onRegistered sends the new registration ID to the server: it
 * goes to the update endpoint together with the stored user token if one exists, and to the
 * removal endpoint otherwise. The handler marks the device as registered on the server only when
 * the reply message is "updateDeviceToken". onMessage shows a notification only when the message's
 * "id" matches this device's registration ID. generateNotification also requires a stored token;
 * it updates counters in ParsedData, broadcasts "update_count_intent", and posts a notification
 * that opens NorrinoMainActivity with the message extras. onUnregistered only clears the local
 * registered flag.
 */
package com.norrino.norrino;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.PostNetworkRequest;
import com.norrino.norrino.utility.UtilityFunctions;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GCMIntentService receives the messages that come through the GCM sender
 */
public class GCMIntentService extends GCMBaseIntentService implements NorrinoConstants {
    /**
     * Holds the request from the most recent onRegistered call; each registration replaces it.
     */
    PostNetworkRequest postNetworkRequest;

    /**
     * constructor that takes the unique key provided by google
     */
    public GCMIntentService() {
        // This sender ID is passed to the base class to identify the GCM sender the service works
        // with.
        super("YOUR_GCM_SENDER_ID");

    }

    /**
     * here need to display the error mesage for now do nothing
     *
     * @param context
     * @param errorId
     */

    @Override
    protected void onError(Context context, String errorId) {

    }

    /**
     * here need to display the total number of deleted messages
     * for now do nothing
     *
     * @param context
     * @param total
     */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        super.onDeletedMessages(context, total);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // Returning the base result keeps the library's default decision on whether to retry.
        return super.onRecoverableError(context, errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();

        // Each empty check short-circuits before contentEquals, so a missing "id" or a device that
        // is not yet registered drops the message silently instead of failing.
        if (!TextUtils.isEmpty(bundle.getString("id")) && !TextUtils.isEmpty(GCMRegistrar.getRegistrationId(context)) && bundle.getString("id").contentEquals(GCMRegistrar.getRegistrationId(context)))
            generateNotification(context, bundle);
    }


    /**
     * method to register on server
     *
     * @param context
     * @param registrationId
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onRegistered(Context context, String registrationId) {
        // With a null context nothing is sent.
        if (context != null) {
            MultipartEntity mPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            // Whether a user token is stored decides which endpoint receives the registration ID.
            String token = MovtonPreferences.getPreferenceInstance(context).getToken();
            if (!TextUtils.isEmpty(token)) {
                try {
                    mPartEntity.addPart("token", new StringBody(token));
                    mPartEntity.addPart("deviceToken", new StringBody(registrationId));
                    mPartEntity.addPart("mobiletype", new StringBody("3"));
                    postNetworkRequest = new PostNetworkRequest("https://api.example/app/updateDeviceToken.php", mPartEntity, context, handler);
                    postNetworkRequest.execute();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }else{
                try {
                    mPartEntity.addPart("deviceToken", new StringBody(registrationId));
                    // This path needs no user token, and the handler only acts on a reply whose
                    // message is "updateDeviceToken".
                    postNetworkRequest = new PostNetworkRequest("https://api.example/app/removeDeviceToken.php", mPartEntity, context, handler);
                    postNetworkRequest.execute();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        // Only the local flag is cleared here; no request goes to the server.
        GCMRegistrar.setRegisteredOnServer(context, false);
    }


    /**
     * clear all the notification that's available currently
     *
     * @param context
     */
    public static void clearallNotifications(Context context) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(ns);
        // cancelAll removes every notification this app currently shows, including the fixed-id
        // privacy ones.
        notificationManager.cancelAll();
    }

    @SuppressWarnings("deprecation")
	private void generateNotification(Context context, Bundle bundle) {
        // Without a stored token, nothing happens: no notification is shown, no counters are
        // updated and no broadcast is sent.
        if(!TextUtils.isEmpty(MovtonPreferences.getPreferenceInstance(this).getToken())){
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(ns);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

            // method to send a notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            // The time-based id differs every tenth of a second, so separate messages stack rather
            // than replace each other; for example, 1,234,567 ms gives id 12,345. The int cast
            // keeps only the low 32 bits of large values.
            int nId=(int)(System.currentTimeMillis()/100);

            try {
                // If "notidetails" is not valid JSON, the exception is caught below, the
                // time-based id is kept and no privacy flag is set.
                JSONObject jsonObject = new JSONObject(bundle.getString("notidetails"));
                int notificationType = UtilityFunctions.getNotificationType(jsonObject.optString("type"));
                // privacy notifications use a fixed id so a newer one replaces the older
                if(notificationType == 14){
                    nId = 14;
                    // The matching privacy preference flag is set as well, before the notification
                    // is posted.
                    MovtonPreferences.getPreferenceInstance(this).setShowPrivacyFriends(true);
                }else if(notificationType == 15){
                    nId = 15;
                    MovtonPreferences.getPreferenceInstance(this).setShowPrivacyPrivate(true);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }



            builder.setOngoing(false);
            builder.setSmallIcon(R.drawable.ic_movtanalert_white);
            // The same "message" extra is used as the ticker, the collapsed text and the expanded
            // big text.
            builder.setTicker(bundle.getString("message"));
            builder.setContentTitle("Norrino");
            builder.setContentText(bundle.getString("message"));

            bigTextStyle.bigText(bundle.getString("message"));

            builder.setWhen(System.currentTimeMillis());
            builder.setStyle(bigTextStyle);

            Notification notification = builder.build();

            // The pattern starts after 0 ms and then alternates on and off: 300 on, 200 off, 300
            // on, 200 off. The LED blinks green for 500 ms on and 500 ms off. These fields are set
            // after build(), so they apply to the built notification.
            notification.vibrate = new long[]{0, 300, 200, 300, 200};
            notification.ledARGB = 0xff00ff00; // Green
            notification.ledOnMS = 500;
            notification.ledOffMS = 500;
            // Auto-cancel removes the notification when it is tapped, and the default sound is
            // added to any defaults already set.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND;

            Intent notificationIntent = new Intent(context, NorrinoMainActivity.class);
            // A unique action makes each intent differ under Intent equality, so with request code
            // 0 and FLAG_UPDATE_CURRENT a new notification does not overwrite the extras of an
            // earlier one's PendingIntent.
            notificationIntent.setAction(String.valueOf(System.currentTimeMillis()));
            // These flags bring an existing NorrinoMainActivity to the top and deliver the intent
            // to it instead of stacking a new instance.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtras(bundle);
            PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentIntent = intent;

            // Counters are updated only if ParsedData already exists, and only for the keys the
            // message carries.
            ParsedData parsedData = ParsedData.getInstanceIfExists();
            if(parsedData!=null){
                if(bundle.containsKey("friendrequestcount")){
                    parsedData.insertStringData("friendrequestcount", bundle.getString("friendrequestcount"));
                }
                if(bundle.containsKey("messagecount")){
                    parsedData.insertStringData("messagecount", bundle.getString("messagecount"));
                }
                if(bundle.containsKey("notificationcount")){
                    parsedData.insertStringData("notificationcount", bundle.getString("notificationcount"));
                }
                Intent i = new Intent("update_count_intent");
                // The broadcast is local, so only receivers inside this app get it.
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            }

            // Posting with an id already in use replaces that notification, which is how the fixed
            // privacy ids 14 and 15 keep only the newest.
            notificationManager.notify(nId, notification);
        }
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int resultCode = msg.arg1;
            // Only the success code is handled; any other result code is ignored.
            switch (resultCode) {
                // request succeeded
                case 9000:
                    String responseString = msg.getData().getString("response");
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(responseString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A body that failed to parse leaves jsonObject null, so the registered flag
                    // stays unchanged.
                    if (jsonObject != null && jsonObject.optString("message").contentEquals("updateDeviceToken")) {
                        if (getBaseContext() != null)
                            GCMRegistrar.setRegisteredOnServer(getBaseContext(), true);
                    }
                    break;
            }
        }
    };
}
