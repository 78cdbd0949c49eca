/*
 * Records up to 60 seconds of microphone audio to a file, then lets the user play it back with a
 * seek bar and either accept it, record again or cancel. One record button toggles between
 * startRecording and stopRecording through mStartRecording, while a once-per-second runnable
 * counts the seconds and stops the recording at 60. A stop that yields at least one second swaps
 * the screen to a player built on MediaPlayer, whose position is polled every 100 ms by
 * mUpdateTimeTask. Accepting renames the recording to a fixed final file and calls removeFragment,
 * and onDestroyView reports RESULT_OK or RESULT_CANCELED with request code 111 to the target
 * fragment, based on duration and the done flag.
 */
package com.norrino.norrino.album;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norrino.norrino.R;
import com.norrino.norrino.project.BaseFragment;
import com.norrino.norrino.project.MenuItemsFragment;
import com.norrino.norrino.utility.CustomAlertDialog;
import com.norrino.norrino.utility.CustomListener;
import com.norrino.norrino.utility.UtilityFunctions;

import java.io.File;
import java.io.IOException;

public class RecordSoundFragment extends BaseFragment implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener,
		MenuItemsFragment.BackStackInterface {
	private LinearLayout playerContainer, sliderContainer;
	private RelativeLayout doneContainer;
	private SeekBar mSeekBar;
	private ImageView recordBtn, playPauseBtn;
	/**
	 * Set by fragmentPoppped; while true, onActivityCreated skips view lookup and listener setup.
	 */
	private boolean isPopped;
	private TextView durationTxt, tapToRecord, titleTxt, runningDuration,totalDuration;
	private Button doneBtn;
	private final String LOG_TAG = "Audio Recorder";
	/**
	 * Static, so every instance of this fragment shares one output path.
	 */
	private static String mFileName = null;
	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	/**
	 * True means the next record tap starts a recording, false means it stops one.
	 */
	private boolean mStartRecording = true;
	/**
	 * Whole recorded seconds counted by durationRunnable; doneBtn, stopRecording and onDestroyView
	 * treat anything under 1 as no valid recording.
	 */
	private int duration = 0;
	CustomAlertDialog dialog;
	private Handler mPlayerHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
		mFileName = UtilityFunctions.getOutputMediaFile(
				2).getPath();
		mFileName += "recording.mp4";
		isPopped = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.record_sound_layout, container,
				false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views and listeners are bound only when the fragment has not been popped.
		if(!isPopped){
		findMyViews();
		setListeners();
		}

	}

	public void findMyViews() {
		doneBtn = (Button) getView().findViewById(R.id.doneBtn);
		recordBtn = (ImageView) getView().findViewById(R.id.recordBtn);
		playerContainer = (LinearLayout) getView().findViewById(
				R.id.playerContainer);
		sliderContainer = (LinearLayout) getView().findViewById(
				R.id.sliderContainer);
		doneContainer = (RelativeLayout) getView().findViewById(
				R.id.doneContainer);
		titleTxt = (TextView) getView().findViewById(R.id.titleTxt);
		durationTxt = (TextView) getView().findViewById(R.id.durationTxt);
		tapToRecord = (TextView) getView().findViewById(R.id.tapToRecord);
		mSeekBar = (SeekBar) getView().findViewById(R.id.mSeekBar);
		playPauseBtn = (ImageView) getView().findViewById(R.id.playPauseBtn);
		runningDuration = (TextView) getView().findViewById(R.id.runningDuration);
		totalDuration 	= (TextView) getView().findViewById(R.id.totalDuration);

	}

	public void setListeners() {
		// micBtn sits inside doneContainer, so it is only reachable once the player screen is
		// shown.
		doneContainer.findViewById(R.id.micBtn).setOnClickListener(this);
		doneBtn.setOnClickListener(this);
		recordBtn.setOnClickListener(this);
		mSeekBar.setOnSeekBarChangeListener(this);
		playPauseBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.playPauseBtn:
			// mPlayer exists only after a stop that produced at least one second, and onPause
			// releases it, so taps before then or after a pause do nothing.
			if(mPlayer!=null){
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
				titleTxt.setText("Play Sound");
				playPauseBtn.setImageResource(R.drawable.ic_play_button_play_sound);
			} else {
				mPlayer.start();
				titleTxt.setText("Playing Sound");
				// The re-record button is hidden during playback; onCompletion shows it again.
				doneContainer.findViewById(R.id.micBtn).setVisibility(View.INVISIBLE);
				updateProgressBar();
				playPauseBtn.setImageResource(R.drawable.ic_pause_button_play_sound);
			}
			}
			break;
		case R.id.doneBtn:
			if (duration >= 1) {
				// done is set before the rename so onDestroyView can report RESULT_OK once the
				// fragment is removed.
				done = true;
				File to = new File(UtilityFunctions.getOutputMediaFile(
						2).getParent(), "final" + ".MP4");
				File from = new File(mFileName);
				// renameTo returns false on failure, and showAlert then deletes the source file
				// and offers a new recording.
				if (from.renameTo(to)){
					removeFragment();
				}else{
					showAlert();
				}
				
			} else {
				showAlert();
			}
			break;
		case R.id.micBtn:
			iniTializeAgain();
			break;
		case R.id.recordBtn:
			// onRecord sees the value from before the toggle: with true it starts recording and
			// the icon switches to stop, then the flag becomes false for the next tap.
			onRecord(mStartRecording);
			if (mStartRecording) {
				((ImageView) v).setImageResource(R.drawable.ic_tap_to_stop_recording_stop_recording);
				tapToRecord.setText("Tap to stop recording");
			} else {
				((ImageView) v).setImageResource(R.drawable.ic_tap_to_record_sound_record_sound);
				tapToRecord.setText("Tap to record sound");
			}
			mStartRecording = !mStartRecording;
			break;

		default:
			break;
		}
	}

	private void onRecord(boolean start) {
		if (start) {
			titleTxt.setText("Recording Sound");
			startRecording();
		} else {
			stopRecording();
		}
	}

	private void startRecording() {
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		try {
			mRecorder.prepare();
			// The counter restarts at 0 for every take, and its first tick comes 1000 ms after
			// start.
			duration = 0;
			mRecorder.start();
			durationTxt.setText(duration + " " + "seconds");
			durationHandle.postDelayed(durationRunnable, 1000);
		} catch (IllegalStateException e) {
			// A failed prepare or start puts the button back to its record state and deletes any
			// partial file.
			recordBtn
					.setImageResource(R.drawable.ic_tap_to_record_sound_record_sound);
			tapToRecord.setText("Tap to record sound");
			File temp = new File(mFileName);
			if (temp.exists()) {
				temp.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void showAlert() {
		// The rejected file is deleted before the dialog appears, so nothing invalid is left at
		// mFileName.
		File temp = new File(mFileName);
		if (temp.exists()) {
			temp.delete();
		}
		dialog = new CustomAlertDialog(getActivity(), 2);
		dialog.setIcon(R.drawable.ic_norrino_alert);
		dialog.setTitle("Error");
		dialog.setText("The audio is not valid,do you want to record it again?");
		dialog.setCancelText("Cancel");
		dialog.setOkText("Record");
		dialog.setListener(new CustomListener() {

			@Override
			public void onOk(View v) {
				dialog.dismissDialog();

				// Record only resets the screen; the user must tap recordBtn again to start a
				// take.
				iniTializeAgain();

			}

			@Override
			public void onCancel(View v) {
				dialog.dismissDialog();
				// After removal, onDestroyView reports its result from duration and done.
				removeFragment();

			}
		});
		dialog.showDialog();
	}

	/**
	 * Only the visible state and duration are reset; mStartRecording and mPlayer are left as they
	 * are.
	 */
	public void iniTializeAgain() {
		duration = 0;
		playerContainer.setVisibility(View.VISIBLE);
		sliderContainer.setVisibility(View.GONE);
		doneContainer.setVisibility(View.GONE);
		titleTxt.setText("Record Sound");
		tapToRecord.setText("Tap to record sound");
	}
	Handler durationHandle = new Handler();
	// Counts recorded seconds once per second, stopping the recording at 60
	Runnable durationRunnable = new Runnable() {

		@Override
		public void run() {
			// Worked example: on the 60th tick duration reaches 60 and stopRecording runs instead
			// of a repost, capping a take near one minute.
			duration = duration + 1;
			durationTxt.setText(duration + " " + "seconds");

			if (duration >= 60) {
				stopRecording();
			} else {
				durationHandle.postDelayed(durationRunnable, 1000);
			}
		}
	};

	public void stopRecording() {
		try {
			// The counter is cancelled first so it stops even if the recorder throws below.
			durationHandle.removeCallbacks(durationRunnable);

			// MediaRecorder.stop throws a RuntimeException when no valid audio was captured; both
			// catches then reset the button and show the re-record dialog.
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		} catch (IllegalStateException e) {
			recordBtn.setImageResource(R.drawable.ic_tap_to_record_sound_record_sound);
			tapToRecord.setText("Tap to record sound");
			showAlert();
			return;
		} catch (RuntimeException e) {
			recordBtn.setImageResource(R.drawable.ic_tap_to_record_sound_record_sound);
			tapToRecord.setText("Tap to record sound");
			showAlert();
			return;
		}
		// A take shorter than one counted second is rejected rather than played.
		if (duration < 1) {
			showAlert();
		} else {
			playerContainer.setVisibility(View.GONE);
			sliderContainer.setVisibility(View.VISIBLE);
			doneContainer.setVisibility(View.VISIBLE);
			titleTxt.setText("Play Sound");
			// A fresh player is created for each accepted take, and this fragment receives its
			// completion callback.
			mPlayer = new MediaPlayer();
			mPlayer.setOnCompletionListener(this);
			prepareMediaPlayer();

		}
	}

	boolean done = false;

	@Override
	public void onDestroyView() {
		if (duration >= 1 && done) {
			// Request code 111 together with RESULT_OK or RESULT_CANCELED tells the target
			// fragment whether a recording was accepted.
			getTargetFragment().onActivityResult(111, getActivity().RESULT_OK,
					null);
		} else {
			getTargetFragment().onActivityResult(111, getActivity().RESULT_CANCELED, null);
		}
		super.onDestroyView();
	}

	private void prepareMediaPlayer() {
		try {
			mPlayer.reset();
			mPlayer.setDataSource(mFileName);
			mPlayer.prepare();
			playPauseBtn.setImageResource(R.drawable.ic_play_button_play_sound);
			mSeekBar.setProgress(0);
			// getDuration is in milliseconds, so the seek bar works in whole seconds: 42500 ms
			// gives a max of 42.
			int totalDurationMins=mPlayer.getDuration()/1000;
			mSeekBar.setMax(totalDurationMins);
			totalDuration.setText(totalDurationMins+"");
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

	public void updateProgressBar() {
		// Starts the 100 ms polling loop, which keeps reposting itself until removed.
		mPlayerHandler.postDelayed(mUpdateTimeTask, 100);
	}

	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			// Reads mPlayer without a null check; onPause and onCompletion remove this task, and
			// onPause does so before releasing the player.
			long tDuration = mPlayer.getDuration();
			long cDuration = mPlayer.getCurrentPosition();
			totalDuration.setText(tDuration/1000+"");
			runningDuration.setText(cDuration/1000+"");
			UtilityFunctions.getProgressPercentage(cDuration, tDuration);
			// Progress is set in seconds to match the max set in prepareMediaPlayer.
			mSeekBar.setProgress((int) (cDuration / 1000));
			// Running this thread here
			// it will run itself after every 100 ms
			mPlayerHandler.postDelayed(this, 100);
		}
	};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Polling stops while the user drags so it does not overwrite the thumb position.
		mPlayerHandler.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mPlayerHandler.removeCallbacks(mUpdateTimeTask);
		if (mPlayer == null) {
			return;
		}
		int totalDuration = (int) mPlayer.getDuration();
		// The dragged progress and the total milliseconds go to progressToTimer, and its result is
		// handed to seekTo before polling resumes.
		int currentPosition = UtilityFunctions.progressToTimer(
				seekBar.getProgress(), totalDuration);
		mPlayer.seekTo(currentPosition);
		updateProgressBar();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Playback end returns the screen to its paused state at position 0 and shows the
		// re-record button again.
		playPauseBtn.setImageResource(R.drawable.ic_play_button_play_sound);
		mSeekBar.setProgress(0);
		mPlayerHandler.removeCallbacks(mUpdateTimeTask);
		titleTxt.setText("Play Sound");
		runningDuration.setText("0");
		doneContainer.findViewById(R.id.micBtn).setVisibility(View.VISIBLE);

	}

	
	@Override
	public void onPause() {
		super.onPause();
		// A non-null recorder means a take may be in progress; it is released without stop, and
		// the flag is reset so the next tap starts a new take.
		if (mRecorder != null) {
			durationHandle.removeCallbacks(durationRunnable);
			mRecorder.release();
			mRecorder = null;
			mStartRecording = true;
			recordBtn.setImageResource(R.drawable.ic_tap_to_record_sound_record_sound);
			tapToRecord.setText("Tap to record sound");
		}
		if(mUpdateTimeTask != null){
			mPlayerHandler.removeCallbacks(mUpdateTimeTask);
		}
		if (mPlayer != null) {
			// After release, playback is possible only once another recording is stopped
			// successfully.
			mPlayer.release();
			mPlayer = null;
		}

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void fragmentPoppped() {
		// Called through BackStackInterface; it marks the fragment so that coming back to it skips
		// view setup.
		isPopped = true;
	}
}
