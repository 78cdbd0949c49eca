/*
 * Uploads locally stored posts that are not yet marked as posted, sending one multipart HTTP
 * request per post while the service runs in the foreground with a progress notification. onCreate
 * builds the notification builder and starts the foreground state. onHandleIntent then queries the
 * posts table for rows with isposted 0, updates the notification, and passes each row's columns to
 * onPost. onPost builds the request body, sends it through postNetworkRequest (which uses
 * buildStringResponse to read the reply), and on a "wallpost" message marks the row as posted and
 * sends a local broadcast. The builder and notification manager are shared fields set in onCreate,
 * so onCreate must run before any intent is handled.
 */
package com.norrino.norrino.network;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.MovtonPreferences;
import com.norrino.norrino.database.DatabaseUtility;
import com.norrino.norrino.utility.PostNetworkRequest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class SendPendingPosts extends IntentService implements NorrinoConstants{

	
	  /**
	   * Created once in onCreate and reused for every progress update, so a title or text set
	   * earlier carries over into later notifications.
	   */
	  NotificationCompat.Builder mBuilder;
	  NotificationManager mNM;
	  /**
	   * The same id is used for startForeground and for every notify call, so each update replaces
	   * the one ongoing notification.
	   */
	  private final int NID=101;
	public SendPendingPosts() {
		super("SendPendingPosts Service");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNM=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder =new NotificationCompat.Builder(this);

		mBuilder.setOngoing(true);
		mBuilder.setSmallIcon(R.drawable.ic_norrino_small);
		mBuilder.setTicker("Checking for pending posts");
		mBuilder.setContentTitle("Norrino");
		mBuilder.setContentText("Checking for pending posts");
		mBuilder.setWhen(System.currentTimeMillis());
		// The service is promoted to the foreground before any intent is handled, and the ongoing
		// flag keeps the notification from being dismissed while posts are sent.
		startForeground(NID, mBuilder.build());
	}

	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		Log.v("service", "starting");
		// Only rows with isposted 0 are picked; rows that onPost sets to 1 are skipped on later
		// runs.
		Cursor c=getContentResolver().query(DatabaseUtility.URI_TABLE_POSTS, null, "isposted =?", new String[]{String.valueOf(0)}, null);
		
		if(c!=null && c.getCount()>0){
			
			// For example, 3 rows give "Found 3 posts" and 1 row gives "Found 1 post".
			mBuilder.setContentTitle("Found "+c.getCount()+" post"+(c.getCount()>1?"s":""));
			mNM.notify(NID, mBuilder.build());
			
			// The count check above guarantees a first row, so the do-while body runs at least
			// once.
			c.moveToFirst();
			do {
				int postid=c.getInt(c.getColumnIndex("_ID"));
				
				String text=c.getString(c.getColumnIndex("text"));
				
				String images=c.getString(c.getColumnIndex("images"));
				int imgCount=0;
				String[] allimages=null;
				if(!TextUtils.isEmpty(images)){
					// The images column holds comma-separated file paths; for example,
					// "a.jpg,b.jpg" gives imgCount 2 and becomes parts pic0 and pic1.
					allimages=images.split(",");
					imgCount=allimages.length;
				}
				
				String audio=c.getString(c.getColumnIndex("audio"));
				File audioFile=null;
				boolean isAudio=false;
				// A null or empty audio path means no audio entry and no audio part are sent.
				if(!TextUtils.isEmpty(audio)){
					isAudio=true;
					audioFile=new File(audio);
				}
				int privacy=c.getInt(c.getColumnIndex("privacy"));
				// Both flags are stored as integers, and only the value 1 counts as true.
				boolean islocation=(c.getInt(c.getColumnIndex("islocation"))==1);
				boolean istrophy=(c.getInt(c.getColumnIndex("istrophy"))==1);
				
				String code=c.getString(c.getColumnIndex("sid"));
				
				// getPosition is zero-based, so the first row shows "sending 1 of N".
				mBuilder.setContentText("sending "+(c.getPosition()+1)+" of "+c.getCount());
				mNM.notify(NID, mBuilder.build());
				
				onPost(postid,text,imgCount,allimages,isAudio,audioFile,privacy,islocation,istrophy,code);
				
			} while (c.moveToNext());
			
			
		}
		if(c!=null)
			c.close();
		
		Log.v("service", "ending");
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("service", "ended");
	}

	/**
	 * Nothing is sent when no token is stored. If any image cannot be decoded, the method returns
	 * before sending, so the row keeps isposted 0 and is queried again on the next run.
	 */
	private void onPost(int postid,String text,int imgCount,String[] allimages,boolean isAudio,File audioFile,int privacy,
			boolean islocation,boolean istrophy,String code){
		
		MultipartEntity mPartEntity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		MovtonPreferences pref=MovtonPreferences.getPreferenceInstance(this);
		
		String token=pref.getToken();

		if(!TextUtils.isEmpty(token)){
			// "data" is a JSON array with one entry per attachment; image and audio
			// entries name the multipart part that carries the file in "keyval"

			String data="";
			// Counts the entries already written to data, so later entries know whether they need
			// a leading comma.
			int index=0;
			
			// Text that is only whitespace adds no text entry.
			if(text!=null && text.trim().length()>0){
				JSONObject textobject=new JSONObject();
				try {
					textobject.put("type", "text");
					textobject.put("data", text);
					textobject.put("keyval", "none");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				data+=textobject.toString();
				index++;
			}
			if(imgCount>0){
				// A comma is added before the first image only when a text entry comes before it;
				// commas between images are added inside the loop.
				if(index>0)
					data+=",";
				for(int i=0;i<allimages.length;i++){
					// With text and two images, data becomes the text object followed by
					// {"type":"image","keyval":"pic0"},{"type":"image","keyval":"pic1"}, matching
					// the part names added below.
					String image="{\"type\":\"image\",\"keyval\":\"pic"+i+"\"}";
					data+=image;
					if(i<allimages.length-1){
						data+=",";
					}
					
					ByteArrayOutputStream byteArrOutStream=new ByteArrayOutputStream();
					Bitmap bmp=BitmapFactory.decodeFile(allimages[i]);
					if(bmp==null)
						return;
					// Each image is re-encoded in memory as a JPEG at quality 100, and recycle
					// frees the bitmap's pixels once the bytes are taken.
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, byteArrOutStream);
					bmp.recycle();
					byte[] byteData=byteArrOutStream.toByteArray();
					ByteArrayBody byteArrBody=new ByteArrayBody(byteData, "pic"+i+".jpg");
					mPartEntity.addPart("pic"+i,byteArrBody);
					
					try {
						byteArrOutStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
			}
			
			if(isAudio){
				// index does not count images, so imgCount is checked as well to decide whether a
				// comma is needed.
				if(index>0 || imgCount>0)
					data+=",";
				String audio="{\"type\":\"audio\",\"keyval\":\"audio\"}";
				data+=audio;
				mPartEntity.addPart("audio",new FileBody(audioFile ,"mp4"));
				index++;
			}
			// Wraps the entries in a JSON array; with no text, images or audio, the result is
			// "[]".
			data="["+data+"]";
			
			
			try {
				mPartEntity.addPart("token", new StringBody(token));
				// Only the data part is given an explicit UTF-8 charset, since it carries the
				// user's post text.
				mPartEntity.addPart("data", new StringBody(data, Charset.forName("UTF-8")));
				mPartEntity.addPart("code", new StringBody(code));
				mPartEntity.addPart("privacy", new StringBody(String.valueOf(privacy)));
				String isLocationPosted="0";
				// lat and lon are sent only when the row's location flag is set and a stored
				// location exists; the address field then reports "1", and otherwise "0".
				if(islocation){
					double[] location=pref.getuserCurrentLocation();
					if(location!=null){
						isLocationPosted="1";
						mPartEntity.addPart("lat", new StringBody(String.valueOf(location[0])));
						mPartEntity.addPart("lon", new StringBody(String.valueOf(location[1])));
					}
				}
				mPartEntity.addPart("address", new StringBody(isLocationPosted));
				if(istrophy){
					mPartEntity.addPart("trophy", new StringBody(String.valueOf(1)));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// A null response, from a non-200 status or an I/O error, leaves the row unposted, so
			// it is retried on a later run.
			String response=postNetworkRequest(mPartEntity);
			if(!TextUtils.isEmpty(response)){
				JSONObject jsObject=null;
				try {
					jsObject = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(jsObject!=null){
					
					String msg=jsObject.optString("message");
					if("wallpost".equals(msg)){
						ContentValues values=new ContentValues();
						values.put("isposted", 1);
						getContentResolver().update(DatabaseUtility.URI_TABLE_POSTS, values, "_ID =?", new String[]{String.valueOf(postid)});
						
						Intent i=new Intent("post_sent_intent");
						// The id is negated before broadcasting; for example, postid 7 is sent as
						// -7.
						i.putExtra("id",postid*-1);
						LocalBroadcastManager.getInstance(this).sendBroadcast(i);
					}
					else if("Unauthorized".contentEquals(msg)){
						Intent i=new Intent("post_sent_intent");
						i.putExtra("id",postid*-1);
						i.putExtra("unauthorized",true);
						LocalBroadcastManager.getInstance(this).sendBroadcast(i);
					}
					
				}
				
			}
			
		}
		
	}
	/**
	 * Returns the body of a 200 response, or null for any other status or an exception. The
	 * connection timeout is 20 seconds, while a socket timeout of 0 means HttpClient waits for
	 * data without any limit.
	 */
	public String postNetworkRequest(MultipartEntity mPartEntity)
	{

		String mResponse=null;
		HttpParams httpParams = new BasicHttpParams();
        int timeoutConnection = 20000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        int timeoutSocket = 0;
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		String posturl="https://server.example/norrino/wallpost.php";
		// The request is sent to whatever PostNetworkRequest.serverUrl returns for this address.
		HttpPost postReq = new HttpPost(PostNetworkRequest.serverUrl(posturl));
		postReq.setEntity(mPartEntity);
		try {

			HttpResponse httpResponse = httpClient.execute(postReq);
			// Read the responses
			StatusLine status = httpResponse.getStatusLine();
			if (status.getStatusCode() == HttpStatus.SC_OK) {
				mResponse = buildStringResponse(httpResponse);
			}
		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
		} catch (IOException cpe) {
			cpe.printStackTrace();
		}
		finally
		{
			// Runs whether execute succeeds or throws, releasing the connections of this client,
			// which is created fresh for each call.
			httpClient.getConnectionManager().shutdown();
		}
		return mResponse;

	}
	
	
	/**
	 * Reads the entity as UTF-8 line by line and joins the lines with no separator, so line breaks
	 * are dropped; returns null when the response has no entity.
	 */
	private String buildStringResponse(HttpResponse httpResponse)
	{
		String result=null;
		StringBuilder sb = null;
		HttpEntity entity = httpResponse.getEntity();
		if(entity != null)
		{
			InputStream is;
			try {
				is = entity.getContent();
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				sb = new StringBuilder();
				String line = null;
				while ((line = br.readLine()) != null)
				{
					sb = sb.append(line);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			result=sb.toString();
		}
		
		return result;
	}
	
}
