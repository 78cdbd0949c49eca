/*
 * Downloads one audio attachment and plays it inside an inflated layout that has a play/pause
 * button, a seek bar and elapsed and total seconds. One shared instance holds the player, the
 * views, the URL and the cid. setData stops playback and inflates a new view. initialize then runs
 * an AsyncTask that saves the file under the cid, or reuses an existing copy, and on success
 * prepares the player and starts playback. While audio plays, a Handler reposts a runnable every
 * 100 ms to refresh the UI, and pausing, completion or touching the seek bar removes it.
 */
package com.norrino.norrino.utility;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.constants.NorrinoConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

public class MediaPlayerView implements NorrinoConstants {

	private ViewGroup mView;
	private MediaPlayer mPlayer;
	private ImageView playPauseBtn;
	private SeekBar mSeekBar;
	private TextView runningDuration, totalDuration;
	/**
	 * Bound to the constructing thread's looper, so mUpdateTimeTask runs on that thread and may
	 * touch the views.
	 */
	private Handler mPlayerHandler = new Handler();
	private LinearLayout sliderContainer;
	private ProgressBar soundLoadProgressbar;
	private Context mContext;
	private URL url;
	private String cid;
	private TextView error;

	/**
	 * Shared by both getInstance overloads; it keeps the Context from the first call.
	 */
	private static MediaPlayerView instance;
	/**
	 * Written by downloadSoundAttachment for both new and reused files, and read by
	 * prepareMediaPlayer.
	 */
	private String mFilePath;
	/**
	 * Becomes true only after prepare returns without an exception; setViewAsDownloadFinished
	 * checks it before starting.
	 */
	private boolean mPrepared;

	/**
	 * Leaves url, player and views unset, so setData must be called before initialize or getView.
	 */
	private MediaPlayerView(Context context) {
		mContext = context;
		cid = "";
	}

	private MediaPlayerView(Context context, URL url, String cid) {
		mContext = context;
		setData(url, cid);
	}

	/**
	 * Once the instance exists the context is ignored; use setData to point it at another file.
	 */
	public static MediaPlayerView getInstance(Context context) {
		if (instance == null) {
			instance = new MediaPlayerView(context);
		}

		return instance;
	}

	/**
	 * url and cid are used only when the instance is first created; later calls return the
	 * existing instance unchanged.
	 */
	public static MediaPlayerView getInstance(Context context, URL url, String cid) {
		if (instance == null) {
			instance = new MediaPlayerView(context, url, cid);
		}

		return instance;
	}

	/**
	 * Inflates a new layout on every call, so the fields refer only to the newest views. mPlayer
	 * must already exist because its completion listener is set here.
	 */
	private void bindView() {

		mView = null;
		mView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.feed_sound_att_container, null);

		soundLoadProgressbar = (ProgressBar) mView.findViewById(R.id.loading);
		sliderContainer = (LinearLayout) mView.findViewById(R.id.sliderContainer);
		playPauseBtn = (ImageView) mView.findViewById(R.id.playPauseBtn);
		mSeekBar = (SeekBar) mView.findViewById(R.id.mSeekBar);
		error = (TextView) mView.findViewById(R.id.error_text);
		runningDuration = (TextView) mView.findViewById(R.id.runningDuration);
		totalDuration = (TextView) mView.findViewById(R.id.totalDuration);

		playPauseBtn.setOnClickListener(onPlayPauseClickListener);
		mPlayer.setOnCompletionListener(onCompletionListener);
		mSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
		
		
		// Tapping the error text reruns the whole download and prepare sequence.
		error.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) {
				initialize();
			}
		});
	}

	public void initialize() {
		if (!TextUtils.isEmpty(url.toString()))
			new AudioDownLoader().execute(url.toString());
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public View getView() {
		return mView;
	}

	/**
	 * Creates the player on first use and stops any current playback, then binds a new view, so
	 * callers must fetch getView again after each call.
	 */
	public void setData(URL url, String cid) {
		if (mPlayer == null)
			mPlayer = new MediaPlayer();
		if (mPlayer.isPlaying())
			mPlayer.stop();

		this.cid = cid;
		this.url = url;
		
		bindView();
	}

	public void pause() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
			mPlayerHandler.removeCallbacks(mUpdateTimeTask);
			playPauseBtn.setImageResource(R.drawable.ic_play_button_play_sound);
		}
	}

	public void start() {
		if (mPlayer != null) {
			mPlayer.start();
			updateProgressBar();
			playPauseBtn.setImageResource(R.drawable.ic_pause_button_play_sound);
		}
	}

	/**
	 * After stop, MediaPlayer must be prepared again before start can work, which only
	 * prepareMediaPlayer does.
	 */
	public void stop() {
		if (mPlayer != null) {
			mPlayer.pause();
			mPlayer.stop();
			mPlayerHandler.removeCallbacks(mUpdateTimeTask);
			playPauseBtn.setImageResource(R.drawable.ic_pause_button_play_sound);
		}

	}

	private void prepareMediaPlayer() {
		mPrepared = false;
		try {
			// Calling reset first returns the reused player to the idle state so that a new data
			// source can be set.
			mPlayer.reset();
			mPlayer.setDataSource(mFilePath);
			mPlayer.prepare();
			mPrepared = true;
			playPauseBtn.setImageResource(R.drawable.ic_play_button_play_sound);
			mSeekBar.setProgress(0);
			// Max is the duration minus 200 ms. For example, a 65000 ms clip gives a max of 64800
			// and a total text of "65". Exceptions below are only printed and leave mPrepared
			// false.
			mSeekBar.setMax(mPlayer.getDuration() - 200);
			int tDuration = mPlayer.getDuration() / 1000;
			totalDuration.setText(tDuration + "");
			runningDuration.setText("0");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ////////////////////////////////////////////////////////
	// //////////////// View changes begins ///////////////////
	public void setViewAsDownloading() {
		sliderContainer.setVisibility(View.GONE);
		error.setVisibility(View.GONE);
		soundLoadProgressbar.setVisibility(View.VISIBLE);
		soundLoadProgressbar.setIndeterminate(true);
	}

	/**
	 * Runs from onPostExecute. If preparation failed it switches to the error view; otherwise it
	 * starts playing at once without waiting for a tap.
	 */
	public void setViewAsDownloadFinished() {
		soundLoadProgressbar.setIndeterminate(false);
		error.setVisibility(View.GONE);
		soundLoadProgressbar.setVisibility(View.GONE);
		sliderContainer.setVisibility(View.VISIBLE);
		
		prepareMediaPlayer();
		if (!mPrepared) {
			setViewAsError();
			return;
		}
		mPlayer.start();
		playPauseBtn.setImageResource(R.drawable.ic_pause_button_play_sound);
		updateProgressBar();
	}

	

	public void setViewAsError() {
		sliderContainer.setVisibility(View.GONE);
		error.setVisibility(View.VISIBLE);
		soundLoadProgressbar.setVisibility(View.GONE);
		soundLoadProgressbar.setIndeterminate(false);
	}

	// View changes ends
	// ///////////////////////////////////////////////////////

	public void updateProgressBar() {
		// The first refresh runs after 100 ms, and the task keeps reposting itself until
		// removeCallbacks is called.
		mPlayerHandler.postDelayed(mUpdateTimeTask, 100);
	}

	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			// Times are shown in whole seconds by integer division, so a position of 7450 ms shows
			// "7". Progress stays in milliseconds to match the max set in prepareMediaPlayer.
			long tDuration = mPlayer.getDuration();
			long cDuration = mPlayer.getCurrentPosition();

			totalDuration.setText((tDuration / 1000) + "");
			runningDuration.setText((cDuration / 1000) + "");
			mSeekBar.setProgress((int) mPlayer.getCurrentPosition());
			mPlayerHandler.postDelayed(this, 100);

		}
	};


	/**
	 * Chooses between pause and resume from isPlaying and keeps the icon and refresh task in step
	 * with it.
	 */
	View.OnClickListener onPlayPauseClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mPlayer != null) {
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
					mPlayerHandler.removeCallbacks(mUpdateTimeTask);
					playPauseBtn.setImageResource(R.drawable.ic_play_button_play_sound);
				} else {
					mPlayer.start();
					updateProgressBar();
					playPauseBtn.setImageResource(R.drawable.ic_pause_button_play_sound);
				}
			}

		}
	};
	
	
	/**
	 * Resets only the UI to the start; the player position is left as it is.
	 */
	MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			playPauseBtn.setImageResource(R.drawable.ic_play_button_play_sound);
			mSeekBar.setProgress(0);
			mPlayerHandler.removeCallbacks(mUpdateTimeTask);
			runningDuration.setText("0");
		}
	};

	
	/**
	 * Refreshing stops while the thumb is dragged so the task cannot overwrite the user's
	 * position. On release the player seeks to the progress value in milliseconds and the refresh
	 * restarts, even when paused.
	 */
	SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			mPlayerHandler.removeCallbacks(mUpdateTimeTask);
			mPlayer.getDuration();
			mPlayer.seekTo(seekBar.getProgress());
			updateProgressBar();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			mPlayerHandler.removeCallbacks(mUpdateTimeTask);

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};

	

	/**
	 * The extension comes from the MIME type the file name map gives for the last path segment. No
	 * type gives mp3, video/mp4 gives mp4, audio/mp3 gives mp3 and any other type gives wav.
	 * Returns false if the folder cannot be created.
	 */
	private Boolean downloadSoundAttachment(String audioUrl)
			throws IOException, URISyntaxException {

		File mediaStorageDir = UtilityFunctions
				.getOutputMediaFile(2);
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("MyCameraApp",
						"failed to create directory");
				return false;
			}
		}

		URL url = new URL(audioUrl);

		Uri ur = Uri.parse(url.getPath());
		FileNameMap fileNameMap = URLConnection.getFileNameMap();
		String mimeType = fileNameMap.getContentTypeFor(ur
				.getLastPathSegment());

		String fileExt = "";

		if (TextUtils.isEmpty(mimeType))
			fileExt = "mp3";
		else if (mimeType.equalsIgnoreCase("video/mp4"))
			fileExt = "mp4";
		else if (mimeType.equalsIgnoreCase("audio/mp3"))
			fileExt = "mp3";
		else
			fileExt = "wav";

		File f = new File(mediaStorageDir.getAbsolutePath()
				+ "/" + cid + "." + fileExt);

		// A file already stored under this cid and extension is reused without a network request,
		// so a cid must always name the same audio.
		if (!f.exists()) {

			// Connecting and each read give up after 5 seconds with an IOException.
			int TIMEOUT_CONNECTION = 5000;

			URL imageUrl = new URL(audioUrl);
			URLConnection ucon = imageUrl.openConnection();
			ucon.setConnectTimeout(TIMEOUT_CONNECTION);
			ucon.setReadTimeout(TIMEOUT_CONNECTION);
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is, 5 * 1024);

			FileOutputStream fos = new FileOutputStream(f);
			byte[] buff = new byte[5 * 1024];

			int len;
			try {
				while ((len = bis.read(buff)) != -1) {
					fos.write(buff, 0, len);
				}

				fos.flush();
			} catch (IOException e) {
				// On a read or write failure the partial file is deleted so the next attempt
				// downloads again rather than reusing it, then the exception is rethrown to
				// doInBackground.
				f.delete();
				fos.close();
				bis.close();
				throw e;
			}
			fos.close();
			bis.close();
		}

		mFilePath = f.getAbsolutePath();
		return true;
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread and update the views, while
	 * doInBackground runs the download on a worker thread.
	 */
	class AudioDownLoader extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			setViewAsDownloading();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				// Any URISyntaxException or IOException gives false, which shows the error view
				// and allows a retry.
				return downloadSoundAttachment(params[0]);
			} catch (URISyntaxException e) {
				return false;
			} catch (IOException e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result)
				setViewAsDownloadFinished();
			else
				setViewAsError();
		}
	}
}
