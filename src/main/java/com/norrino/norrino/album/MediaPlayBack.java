package com.norrino.norrino.album;

import android.media.MediaPlayer;

/**
 * The sound playback of an album screen: one MediaPlayer, stopped and released with
 * releaseMedia() when the screen's view goes away.
 */
public class MediaPlayBack {

	private MediaPlayer mPlayer = new MediaPlayer();

	public void releaseMedia() {
		if (mPlayer != null) {
			if (mPlayer.isPlaying())
				mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
}
