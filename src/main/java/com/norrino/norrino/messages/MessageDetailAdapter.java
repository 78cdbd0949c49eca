/*
 * Fills a ListView with a chat-style conversation held as HashMap rows in a ParceableSparseArray.
 * Each row's "type" string picks one of four layouts (text, image, audio or user status), and a
 * matching bind method fills it. Each bind method shows a date header only when the row's day
 * differs from the previous row's day, and places each bubble left or right by comparing
 * "senderid" with the logged-in uid from ParsedData. Tapping an audio row starts an AsyncTask that
 * downloads the clip into one shared temp file, and each download state change calls
 * notifyDataSetChanged so getView redraws that row as a spinner or as player controls. One
 * MediaPlayer, a Handler-posted update task and seekbar listeners then share a set of control
 * fields, and setData resets all of this before swapping in new rows.
 */
package com.norrino.norrino.messages;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.calendar.EventMapFragment;
import com.norrino.norrino.constants.NorrinoConstants;
import com.norrino.norrino.data.ParsedData;
import com.norrino.norrino.likecomment.CustomSmileys;
import com.norrino.norrino.project.ImagePreview;
import com.norrino.norrino.project.NorrinoMainActivity;
import com.norrino.norrino.utility.ParceableSparseArray;
import com.norrino.norrino.utility.UtilityFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Playback state lives in adapter fields, not per row, and only the row whose position equals
 * itemClickedPosition draws spinner or controls, so at most one audio row shows them at a time.
 */
public class MessageDetailAdapter extends BaseAdapter implements NorrinoConstants{
	
	private Context mContext;
	

	/**
	 * Parceable version of SparseArray holding the messages
	 */
	private ParceableSparseArray msgDetail = new ParceableSparseArray();
	
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * -999 can never equal a list position, so while it holds every audio row draws its idle play
	 * button; the audio tap listener sets it and setData resets it.
	 */
	public int itemClickedPosition = -999;
	private AudioDownLoader mAudioDownloader;
	/**
	 * Download state of the tapped row only; written by the tap listener and onPostExecute, read
	 * in bindAudioViews.
	 */
	private AudioDownState state;
	/**
	 * NOT_STARTED tells prepareMediaPlayer to start playback at once; the tap listener resets it,
	 * so each fresh download plays as soon as its row is rebound.
	 */
	private AudioPlayingState playingState;
	/**
	 * Static, so every adapter instance shares it; downloadSoundAttachment sets it on the
	 * background thread and prepareMediaPlayer uses it as the data source.
	 */
	private static String mFileName = null;
	private MediaPlayer mPlayer = null;
	/**
	 * Created on the thread that builds the adapter, so the update task posted here runs on that
	 * thread's looper, where the views are touched.
	 */
	private Handler mPlayerHandler = new Handler();
	/**
	 * Row flagged with transient state while audio plays, so ListView keeps that row view rather
	 * than recycling it; prepareMediaPlayer clears the flag on the previous row before flagging a
	 * new one.
	 */
	private View currentlyPlayingView;
	/**
	 * These four control references point into the row last bound in FINISHED state; the update
	 * task, both listeners and prepareMediaPlayer all write through them, and bindAudioViews
	 * repoints them on each such bind.
	 */
	private TextView totalDuration;
	private TextView runningDuration;
	private SeekBar mSeekBar;
	private ImageView playPauseBtn;
	private ParsedData data;
	
	/**
	 * Images show a stub while loading and a placeholder for an empty URL, and are cached in
	 * memory and on disc; msgDetail starts empty, so getCount is 0 until setData.
	 */
	public MessageDetailAdapter(Context context) {
		mContext = context;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_stub_album)
				.showImageForEmptyUri(R.drawable.ic_empty).cacheInMemory()
				.cacheOnDisc().build();
		inflater = LayoutInflater.from(context);
		playingState = AudioPlayingState.NOT_STARTED;
		data = ParsedData.getInstance();
	}

	/**
	 * Null until an audio row is first bound in FINISHED state; after that the same player is
	 * reused for every clip.
	 */
	public MediaPlayer getMediaPlayer(){
		return mPlayer;
	}
	
	/**
	 * Because getViewTypeCount and getItemViewType are overridden, ListView only passes back a
	 * convertView of the same type, so each tag cast finds the holder class it expects.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		MessageTextListItemHolder ItemText;
		MessageImageListItemHolder ItemImage;
		MessageAudioListItemHolder ItemAudio;
		MessageUserstatusListItemHolder ItemUserstatus;

		switch (getItemViewType(position)) {
		case 0:
			if (v == null) {
				v = inflater.inflate(
						R.layout.message_detail_list_item_text, null);

				// The holder caches the child lookups in the view's tag, so findViewById runs only
				// when a row is first inflated.
				ItemText = new MessageTextListItemHolder();
				ItemText.content = (LinearLayout) v
						.findViewById(R.id.msg_content);
				ItemText.time = (TextView) v.findViewById(R.id.msg_time);
				ItemText.username = (TextView) v.findViewById(R.id.username);
				ItemText.date = (TextView) v.findViewById(R.id.msg_date);
				ItemText.typeText = (TextView) v.findViewById(R.id.type_text);
				ItemText.address = (TextView) v.findViewById(R.id.addresss);
				ItemText.map = (ImageView) v.findViewById(R.id.map);
				v.setTag(ItemText);

			} else {
				ItemText = (MessageTextListItemHolder) v.getTag();
			}

			// Binding runs for fresh and recycled rows alike, so each bind method sets every
			// visibility, colour and gravity explicitly; any state it left unset would carry over
			// from the row the view last showed.
			bindTextViews(ItemText, position);
			break;

		case 1:
			if (v == null) {
				v = inflater.inflate(
						R.layout.message_detail_list_item_image, null);

				ItemImage = new MessageImageListItemHolder();
				ItemImage.content = (LinearLayout) v
						.findViewById(R.id.msg_content);
				ItemImage.time = (TextView) v.findViewById(R.id.msg_time);
				ItemImage.username = (TextView) v.findViewById(R.id.username);
				ItemImage.date = (TextView) v.findViewById(R.id.msg_date);
				ItemImage.typeImage = (ImageView) v
						.findViewById(R.id.type_image);
				v.setTag(ItemImage);

			} else {
				ItemImage = (MessageImageListItemHolder) v.getTag();
			}

			bindImageViews(ItemImage, position);
			break;

		case 3:
			if (v == null) {
				v = inflater.inflate(R.layout.message_detail_list_item_userstatus,
						null);

				ItemUserstatus = new MessageUserstatusListItemHolder();
				ItemUserstatus.date = (TextView) v.findViewById(R.id.msg_date);
				ItemUserstatus.userstatus = (TextView) v
						.findViewById(R.id.userstatus);
				v.setTag(ItemUserstatus);

			} else {
				ItemUserstatus = (MessageUserstatusListItemHolder) v.getTag();
			}

			bindUserstatusViews(ItemUserstatus, position);
			break;

		case 2:
			if (v == null) {
				v = inflater.inflate(
						R.layout.message_detail_list_item_audio, null);

				ItemAudio = new MessageAudioListItemHolder();
				ItemAudio.content = (LinearLayout) v
						.findViewById(R.id.msg_content);
				ItemAudio.time = (TextView) v.findViewById(R.id.msg_time);
				ItemAudio.username = (TextView) v.findViewById(R.id.username);
				ItemAudio.date = (TextView) v.findViewById(R.id.msg_date);
				ItemAudio.typeAudio = (ImageView) v.findViewById(R.id.soundAttBtn);
				ItemAudio.soundLoadProgressbar = (ProgressBar) v.findViewById(R.id.loading);
				ItemAudio.sliderContainer = (LinearLayout) v.findViewById(R.id.sliderContainer);
				v.setTag(ItemAudio);

			} else {
				ItemAudio = (MessageAudioListItemHolder) v.getTag();
			}

			bindAudioViews(ItemAudio, position, v);
			break;
		}


		return v;
	}

	public void bindTextViews(MessageTextListItemHolder Item, final int position) {
		
		// valueAt indexes by position 0 to size-1, so the sort done in setData decides which
		// message each position shows.
		HashMap<String, Object> i = msgDetail.valueAt(position);
		if (i != null) {
			// The first row always shows its date header because it has no previous row to compare
			// with.
			if(position == 0) {
				Item.date.setVisibility(View.VISIBLE);
				Item.date.setText(UtilityFunctions.getDate((String)i.get("timestamp")));
			}else{
				
				// One Calendar is set twice and cloned after each set, so c1 and c2 keep separate
				// values.
				Calendar c = Calendar.getInstance();
				// timestamps are in seconds
			    c.setTimeInMillis(Long.parseLong((String)i.get("timestamp")) * 1000);
			    Calendar c1 = (Calendar) c.clone();
			    
			    // Reads the previous row's timestamp; Long.parseLong throws NumberFormatException
			    // when that value is null or not a number.
			    c.setTimeInMillis(Long.parseLong((String)(msgDetail.valueAt(position-1)).get("timestamp")) * 1000);
			    Calendar c2 = (Calendar) c.clone();
			    
			    // Matching date, month and year in the default time zone means the same day, so
			    // the header is hidden: two messages an hour apart within one day show one header,
			    // while a pair on either side of midnight show two.
			    if((c1.get(Calendar.DATE) == c2.get(Calendar.DATE)) && (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) && (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR))) {
			    	Item.date.setVisibility(View.GONE);
			    }else{
					Item.date.setVisibility(View.VISIBLE);
					Item.date.setText(UtilityFunctions.getDate((String)i.get("timestamp")));
			    }		
			}
			
			// Both status keys must be present, since contentEquals is called on them directly;
			// lat and lon are copied into finals for the click listener.
			String mapStatus = (String) i.get("map_status");
			String addressStatus = (String) i.get("address_status");
			final String lat = (String) i.get("lat");
			final String lon = (String) i.get("lon");
			
			if(mapStatus.contentEquals("1")) {
				Item.map.setVisibility(View.VISIBLE);
			}else{
				Item.map.setVisibility(View.GONE);
			}
			
			// The listener is set on every bind, even when the map icon is hidden, so a recycled
			// row always carries this row's coordinates; it opens EventMapFragment with "where"
			// set to "detail".
			Item.map.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Fragment frag = new EventMapFragment();
					Bundle b = new Bundle();
					b.putString("where", "detail");
					b.putString("lat", lat);
					b.putString("lon", lon);
					frag.setArguments(b);
					switchFragment(frag, EventMapFragment.class.getName());					
				}
			});
			
			// A sender id equal to the stored uid marks the user's own message: orange bubble,
			// right-aligned, "You" and white text; any other sender gets a white bubble, left
			// alignment, the sender name and black text.
			if ((((String) i.get("senderid")).contentEquals(data.getStringData("uid")))) { // my message list item
				Item.content.setBackgroundResource(R.drawable.ic_message_popup_orange);
				Item.username.setText("You");
				Item.typeText.setTextColor(mContext.getResources().getColor(R.color.white));
				
				// Gravity is changed on the bubble's LinearLayout params and then reassigned with
				// setLayoutParams so the new alignment is applied at the next layout pass.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)Item.content.getLayoutParams();
				lp.gravity = Gravity.RIGHT;
				Item.content.setLayoutParams(lp);
			
				Item.username.setTextColor(mContext.getResources().getColor(R.color.white));
			} else {
				Item.content.setBackgroundResource(R.drawable.ic_message_popup_white);
				Item.typeText.setTextColor(mContext.getResources().getColor(R.color.black));
				
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)Item.content.getLayoutParams();
				lp.gravity = Gravity.LEFT;
				Item.username.setText((String) i.get("sendername"));
				Item.content.setLayoutParams(lp);
			
				Item.username.setTextColor(mContext.getResources().getColor(R.color.black));
			}

			// The address line shows "loc" only when address_status is "1"; otherwise it is
			// hidden, so no stale text from a recycled row remains.
			if(addressStatus.contentEquals("1")) {
				String loc = (String) i.get("loc");
				Item.address.setVisibility(View.VISIBLE);
				Item.address.setText(loc);
			}else{
				Item.address.setVisibility(View.GONE);
			}
			
			Item.time.setText(UtilityFunctions.getTime2((String) i.get("timestamp")));	
			Item.typeText.setText(CustomSmileys.getInstance(mContext).getSmiledText((String)i.get("msgtext")));
		}
	}

	/**
	 * Uses the same date-header and sender-alignment rules as bindTextViews, but sets no message
	 * text colour.
	 */
	public void bindImageViews(MessageImageListItemHolder Item, final int position) {
		
		HashMap<String, Object> i = msgDetail.valueAt(position);
		if (i != null) {
			if(position == 0) {
				Item.date.setVisibility(View.VISIBLE);
				Item.date.setText(UtilityFunctions.getDate((String)i.get("timestamp")));
			}else{
				
				Calendar c = Calendar.getInstance();
				// timestamps are in seconds
			    c.setTimeInMillis(Long.parseLong((String)i.get("timestamp")) * 1000);
			    Calendar c1 = (Calendar) c.clone();
			    
			    c.setTimeInMillis(Long.parseLong((String)(msgDetail.valueAt(position-1)).get("timestamp")) * 1000);
			    Calendar c2 = (Calendar) c.clone();
			    
			    if((c1.get(Calendar.DATE) == c2.get(Calendar.DATE)) && (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) && (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR))) {
			    	Item.date.setVisibility(View.GONE);
			    }else{
					Item.date.setVisibility(View.VISIBLE);
					Item.date.setText(UtilityFunctions.getDate((String)i.get("timestamp")));
			    }		
			}
			
			if (((String) i.get("senderid")).contentEquals(data.getStringData("uid"))) { // my message list item
				Item.content.setBackgroundResource(R.drawable.ic_message_popup_orange);
				Item.username.setText("You");
				
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)Item.content.getLayoutParams();
				lp.gravity = Gravity.RIGHT;
				Item.content.setLayoutParams(lp);
			
				Item.username.setTextColor(mContext.getResources().getColor(R.color.white));
			} else {
				Item.content.setBackgroundResource(R.drawable.ic_message_popup_white);
				
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)Item.content.getLayoutParams();
				lp.gravity = Gravity.LEFT;
				Item.username.setText((String) i.get("sendername"));
				Item.content.setLayoutParams(lp);
			
				Item.username.setTextColor(mContext.getResources().getColor(R.color.black));
			}
			
			Item.time.setText(UtilityFunctions.getTime2((String) i.get("timestamp")));	
			// The image loads asynchronously through the shared ImageLoader, and a tap opens
			// ImagePreview with the same URL as the "url" extra.
			imageLoader.displayImage((String) i.get("imageurl"), Item.typeImage, options);
			
			final String imageurl = (String) i.get("imageurl");
			Item.typeImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ImagePreview.class);
					intent.putExtra("url", imageurl);
					mContext.startActivity(intent);					
				}
			});
		}
	}

	/**
	 * v is the whole row view; prepareMediaPlayer flags it with transient state when playback
	 * starts.
	 */
	public void bindAudioViews(MessageAudioListItemHolder Item, final int position, View v) {
		
		final int pos = position;
		
		HashMap<String, Object> i = msgDetail.valueAt(position);
		if (i != null) {
			if(position == 0) {
				Item.date.setVisibility(View.VISIBLE);
				Item.date.setText(UtilityFunctions.getDate((String)i.get("timestamp")));
			}else{
				
				Calendar c = Calendar.getInstance();
				// timestamps are in seconds
			    c.setTimeInMillis(Long.parseLong((String)i.get("timestamp")) * 1000);
			    Calendar c1 = (Calendar) c.clone();
			    
			    c.setTimeInMillis(Long.parseLong((String)(msgDetail.valueAt(position-1)).get("timestamp")) * 1000);
			    Calendar c2 = (Calendar) c.clone();
			    
			    if((c1.get(Calendar.DATE) == c2.get(Calendar.DATE)) && (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) && (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR))) {
			    	Item.date.setVisibility(View.GONE);
			    }else{
					Item.date.setVisibility(View.VISIBLE);
					Item.date.setText(UtilityFunctions.getDate((String)i.get("timestamp")));
			    }		
			}
			
			if (((String) i.get("senderid")).contentEquals(data.getStringData("uid"))) { // my message list item
				Item.content.setBackgroundResource(R.drawable.ic_message_popup_orange);
				Item.username.setText("You");
				
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)Item.content.getLayoutParams();
				lp.gravity = Gravity.RIGHT;
				Item.content.setLayoutParams(lp);
			
				Item.username.setTextColor(mContext.getResources().getColor(R.color.white));
			} else {
				Item.content.setBackgroundResource(R.drawable.ic_message_popup_white);
				
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)Item.content.getLayoutParams();
				lp.gravity = Gravity.LEFT;
				Item.username.setText((String) i.get("sendername"));
				Item.content.setLayoutParams(lp);
			
				Item.username.setTextColor(mContext.getResources().getColor(R.color.black));
			}
			
			Item.time.setText(UtilityFunctions.getTime2((String) i.get("timestamp")));	
			
			final String audiourl = (String) i.get("audiourl");
			// The order matters: state and notifyDataSetChanged come first so the spinner appears
			// at once. Then any clip playing stops, and any earlier unfinished download is
			// cancelled so its onPostExecute never runs and cannot overwrite state for the new
			// tap.
			Item.typeAudio.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					itemClickedPosition = pos;
					state = AudioDownState.DOWNLOADING;
					playingState = AudioPlayingState.NOT_STARTED;
					notifyDataSetChanged();
					if(mPlayer != null && mPlayer.isPlaying()){
						mPlayer.stop();
					}
					if(mAudioDownloader != null && !mAudioDownloader.isCancelled()) {
						mAudioDownloader.cancel(true);
					}
					mAudioDownloader = new AudioDownLoader();
					mAudioDownloader.execute(audiourl); 
				}
			});
			
			// Only the tapped row follows the download state; every other audio row falls to the
			// idle branch at the end.
			if(itemClickedPosition == position) {
				if(state == AudioDownState.DOWNLOADING) {
					Item.typeAudio.setVisibility(View.GONE);
					Item.sliderContainer.setVisibility(View.GONE);
					Item.soundLoadProgressbar.setVisibility(View.VISIBLE);
					Item.soundLoadProgressbar.setIndeterminate(true);
				}else if(state == AudioDownState.FINISHED) {
					Item.typeAudio.setVisibility(View.GONE);
					Item.soundLoadProgressbar.setIndeterminate(false);
					Item.soundLoadProgressbar.setVisibility(View.GONE);
					Item.sliderContainer.setVisibility(View.VISIBLE);
					// Controls are looked up inside this row's slider each time, repointing the
					// shared fields at the views now on screen.
					playPauseBtn = (ImageView)Item.sliderContainer.findViewById(R.id.playPauseBtn);
					mSeekBar = (SeekBar)Item.sliderContainer.findViewById(R.id.mSeekBar);
					runningDuration = (TextView)Item.sliderContainer.findViewById(R.id.runningDuration);
					totalDuration =  (TextView)Item.sliderContainer.findViewById(R.id.totalDuration);
					
					if(mPlayer == null) {
						mPlayer = new MediaPlayer();
					}
					// The completion listener is reattached on each bind so it writes to the
					// controls just looked up.
					mPlayer.setOnCompletionListener(onCompletionListener);
					// Toggles playback: pausing keeps the position, and resuming restarts the
					// update loop and flags this row as transient.
					playPauseBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (mPlayer != null) {
								if (mPlayer.isPlaying()) {
									mPlayer.pause();
									playingState = AudioPlayingState.PAUSE;
									playPauseBtn.setImageResource(R.drawable.ic_play_button_play_sound);
								} else {
									mPlayer.start();
									updateProgressBar();
									playingState = AudioPlayingState.PLAY;
									playPauseBtn.setImageResource(R.drawable.ic_pause_button_play_sound);
									
									currentlyPlayingView = v;
									ViewCompat.setHasTransientState(currentlyPlayingView, true);
								}
							}
						}
					});
					mSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
					// A rebind while audio is already playing only refreshes the pause icon, so
					// playback is not interrupted; otherwise the file is prepared again from the
					// start.
					if (!mPlayer.isPlaying()) {
						prepareMediaPlayer(v);
					}else{
						playPauseBtn.setImageResource(R.drawable.ic_pause_button_play_sound);
					}
				}else{
					Item.sliderContainer.setVisibility(View.GONE);
					Item.soundLoadProgressbar.setIndeterminate(false);
					Item.soundLoadProgressbar.setVisibility(View.GONE);
					Item.typeAudio.setVisibility(View.VISIBLE);
				}
			}else{
				Item.sliderContainer.setVisibility(View.GONE);
				Item.soundLoadProgressbar.setIndeterminate(false);
				Item.soundLoadProgressbar.setVisibility(View.GONE);
				Item.typeAudio.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Update timer on seekbar
	 * */
	public void updateProgressBar() {
		// Starts the update loop after 100 ms; the task then reposts itself.
		mPlayerHandler.postDelayed(mUpdateTimeTask, 100);
	}

	/**
	 * Updates the seekbar and time labels while playing
	 * */
	private Runnable mUpdateTimeTask = new Runnable() {
		// Reads duration and position in milliseconds and shows whole seconds by integer division,
		// e.g. 65,432 ms shows "65". It reposts itself every 10 ms until the completion listener
		// or a seekbar touch removes it.
		public void run() {
			long tDuration = mPlayer.getDuration();
			long cDuration = mPlayer.getCurrentPosition();

			// Displaying Total Duration time
			totalDuration.setText("" + (tDuration/ 1000));
			// Displaying time completed playing
			runningDuration.setText("" + (cDuration/ 1000));

			// Updating progress bar
			int progress = (int) (UtilityFunctions.getProgressPercentage(cDuration, tDuration));
			mSeekBar.setProgress(progress);

			// Run again after 10 milliseconds
			mPlayerHandler.postDelayed(mUpdateTimeTask, 10);
		}
	};
	
	/**
	 * Resets the player controls when playback finishes
	 * */
	MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Playback finished: marks STOP, restores the play icon, zeroes the bar and time
			// label, and ends the update loop so it stops polling the player.
			playingState = AudioPlayingState.STOP;
			playPauseBtn.setImageResource(R.drawable.ic_play_button_play_sound);
			mSeekBar.setProgress(0);
			mPlayerHandler.removeCallbacks(mUpdateTimeTask);
			runningDuration.setText("0");
		}
	};
	
	/**
	 * When user moves the progress handler
	 * */
	SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// On release, the update loop is stopped, the bar value is turned into a position in
			// milliseconds by progressToTimer using the clip duration, the player seeks there, and
			// the loop restarts.
			mPlayerHandler.removeCallbacks(mUpdateTimeTask);
			int tDuration = mPlayer.getDuration();
			int currentPosition = UtilityFunctions.progressToTimer(seekBar.getProgress(), tDuration);

			// forward or backward to certain seconds
			mPlayer.seekTo(currentPosition);

			// update timer progress again
			updateProgressBar();
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Pauses updates while the thumb is dragged so the task does not move it under the
			// finger.
			mPlayerHandler.removeCallbacks(mUpdateTimeTask);
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			
		}
	};
	
	/**
	 * Prepare the media player on showing the seekbar
	 * */
	private void prepareMediaPlayer(View v) {
		// reset returns the player to its idle state, which setDataSource requires; prepare runs
		// synchronously on the calling thread, which is the thread binding the row.
		try {
			mPlayer.reset();
			mPlayer.setDataSource(mFileName);
			mPlayer.prepare();
			
			// Changing button image to play button
			playPauseBtn.setImageResource(R.drawable.ic_play_button_play_sound);

			mSeekBar.setProgress(0);
			// A max of 100 is the scale the update task's progress values are set against.
			mSeekBar.setMax(100);
			
			// Displaying Total Duration time
			int tDuration = mPlayer.getDuration()/1000;
			totalDuration.setText("" + tDuration);
			// Displaying time completed playing
			runningDuration.setText("0");
			
			// Auto-starts only after a fresh tap, since the tap sets NOT_STARTED; later rebinds
			// after a pause or stop prepare the clip but leave it stopped.
			if (playingState == AudioPlayingState.NOT_STARTED) {
				mPlayer.start();
				updateProgressBar();
				playingState = AudioPlayingState.PLAY;
				playPauseBtn.setImageResource(R.drawable.ic_pause_button_play_sound);
				
				if(currentlyPlayingView != null) {
					ViewCompat.setHasTransientState(currentlyPlayingView, false);
				}
				currentlyPlayingView = v;
				ViewCompat.setHasTransientState(currentlyPlayingView, true);
			}
		} catch (IllegalArgumentException e) {
			// Each of these failures is printed and swallowed, so the controls keep whatever they
			// showed before.
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * User-status rows get only the shared date-header rule and the status text, with no sender
	 * alignment or bubble.
	 */
	public void bindUserstatusViews(MessageUserstatusListItemHolder Item, int position) {
		HashMap<String, Object> i = msgDetail.valueAt(position);
		if (i != null) {
			if(position == 0) {
				Item.date.setVisibility(View.VISIBLE);
				Item.date.setText(UtilityFunctions.getDate((String)i.get("timestamp")));
			}else{
				
				Calendar c = Calendar.getInstance();
				// timestamps are in seconds
			    c.setTimeInMillis(Long.parseLong((String)i.get("timestamp")) * 1000);
			    Calendar c1 = (Calendar) c.clone();
			    
			    c.setTimeInMillis(Long.parseLong((String)(msgDetail.valueAt(position-1)).get("timestamp")) * 1000);
			    Calendar c2 = (Calendar) c.clone();
			    
			    if((c1.get(Calendar.DATE) == c2.get(Calendar.DATE)) && (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) && (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR))) {
			    	Item.date.setVisibility(View.GONE);
			    }else{
					Item.date.setVisibility(View.VISIBLE);
					Item.date.setText(UtilityFunctions.getDate((String)i.get("timestamp")));
			    }		
			}
			
			Item.userstatus.setText((String)i.get("msgtext"));
		}
	}

	@Override
	public int getCount() {
		// setData accepts null, so the count falls back to 0 rather than calling size on null.
		return msgDetail == null ? 0 : msgDetail.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself; getItemId returns 0 for every row, so ids do not identify
		// messages.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Four matches the type numbers 0 to 3 returned by getItemViewType.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		// The "type" value must be present because contentEquals is called on it; "text" maps to
		// 0, "image" to 1, "audio" to 2, "userstatus" to 3, and any other value to -1.
		String type = (String) msgDetail.valueAt(position).get("type");
		return type.contentEquals("image") ? 1 : type.contentEquals("audio") ? 2 : type.contentEquals("text") ? 0 : type
				.contentEquals("userstatus") ? 3 : -1;
	}

	
	/**
	 * Clears every playback and download marker and stops the player before swapping rows, since
	 * positions in the new data no longer match the old tapped row.
	 */
	public void setData(ParceableSparseArray data) {
		state = AudioDownState.NOT_STARTED;
		playingState = AudioPlayingState.NOT_STARTED;
		currentlyPlayingView = null;
		itemClickedPosition = -999;
		if(mPlayer != null) {
			mPlayer.stop();
		}
		this.msgDetail = data;
		if(msgDetail != null) {
			// The date-header logic compares each row with the one before it, so the order this
			// sort leaves decides where headers appear.
			msgDetail.sortList(false, "timestamp");
		}
	}
	
	/**
	 * Runs on the AsyncTask worker thread; failure to create the directory is only logged, and the
	 * file steps below then fail with IOException.
	 */
	public void downloadSoundAttachment(String audioUrl) throws IOException, URISyntaxException {
		File mediaStorageDir = new File(
				Environment.getExternalStoragePublicDirectory("shared"),
				"Movton");

		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("MyCameraApp", "failed to create directory");
			}
		}
		
		URL url = new URL(audioUrl);
	    // The MIME type is guessed from the last segment of the URL path, leaving out any query.
	    // If the map reports "video/mp4" the file gets the mp4 extension, "audio/mp3" gives mp3,
	    // and any other result, including null, gives wav.
	    Uri ur = Uri.parse(url.getPath());
	    FileNameMap fileNameMap = URLConnection.getFileNameMap();
	    String mimeType = fileNameMap.getContentTypeFor(ur.getLastPathSegment());
	    String format = null;
		if ("video/mp4".equalsIgnoreCase(mimeType)) {
			format = "mp4";
		} else if ("audio/mp3".equalsIgnoreCase(mimeType)) {
			format = "mp3";
		} else {
			format = "wav";
		}
		
		// The name is fixed, so each download overwrites the previous clip of the same extension,
		// and mFileName always points at the newest one.
		File f = new File(mediaStorageDir.getAbsolutePath() + "/" + "tempAudio" + "." + format);
		if (!f.exists()) {
			f.createNewFile();
		}
		mFileName = f.getAbsolutePath();
		
    	// Allows 5 s to connect and 30 s between reads before the stream throws.
    	int TIMEOUT_CONNECTION = 5000;
    	int TIMEOUT_SOCKET = 30000;
 
    	// start downloading......
    	URL url1 = new URL(audioUrl);
		URLConnection urlConn = url1.openConnection();
		urlConn.setConnectTimeout(TIMEOUT_CONNECTION);
		urlConn.setReadTimeout(TIMEOUT_SOCKET);
		InputStream is = urlConn.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is, 5 * 1024);

		FileOutputStream fos = new FileOutputStream(f);
		// Copies in 5,120-byte chunks until read returns -1 at end of stream.
		byte[] buff = new byte[5 * 1024];
		int len;
		while ((len = bis.read(buff)) != -1) {
			fos.write(buff, 0, len);
		}
		fos.flush();
		fos.close();
		bis.close();
	}
	
	/**
	 * doInBackground returns "success" after downloadSoundAttachment returns and null on
	 * IOException. onPostExecute runs on the UI thread, turns that result into FINISHED or ERROR,
	 * and notifies so bindAudioViews redraws the tapped row.
	 */
	class AudioDownLoader extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				try {
					downloadSoundAttachment(params[0]);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				result = "success";
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if("success".equals(result)) {
				state = AudioDownState.FINISHED;
			} else {
				state = AudioDownState.ERROR;
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * DOWNLOADING shows the spinner, FINISHED shows the player controls, and ERROR or NOT_STARTED
	 * show the idle button.
	 */
	private enum AudioDownState {
		NOT_STARTED, DOWNLOADING, FINISHED, ERROR;
	}
	
	/**
	 * NOT_STARTED makes prepareMediaPlayer start at once; PLAY, PAUSE and STOP only record what
	 * the controls last did.
	 */
	private enum AudioPlayingState {
		PLAY, PAUSE, STOP, NOT_STARTED;
	}

	/**
	 * Each holder matches one row layout and is stored as the row view's tag, keeping one row
	 * type's views apart from another's.
	 */
	static class MessageTextListItemHolder {
		LinearLayout content;
		TextView time;
		TextView username;
		TextView date;
		TextView typeText;
		ImageView map;
		TextView address;
	}

	static class MessageImageListItemHolder {
		LinearLayout content;
		TextView time;
		TextView username;
		TextView date;
		ImageView typeImage;
	}

	static class MessageAudioListItemHolder {
		LinearLayout content;
		TextView time;
		TextView username;
		TextView date;
		ImageView typeAudio;
		ProgressBar soundLoadProgressbar;
		LinearLayout sliderContainer;
	}

	static class MessageUserstatusListItemHolder {
		TextView date;
		TextView userstatus;
	}
	
	/**
	 * Does nothing when the context is null or is not NorrinoMainActivity, so the map tap only
	 * navigates inside that activity.
	 */
	private void switchFragment(Fragment fragment, String tag) {
		if (mContext == null)
			return;
	
		if(mContext instanceof NorrinoMainActivity) {
			NorrinoMainActivity slHome = (NorrinoMainActivity) mContext;
			slHome.switchContent(fragment, true, false, tag);
		}
	}
}
