package com.peldaro.android.social.fenvato.common;

import android.content.Context;
import android.media.MediaPlayer;

import com.peldaro.android.social.fenvato.logger.RemoteLogger;

/**
 * Plays one audio file (a voice message) at a time.
 */
public class BBAudioManager {

	private static final String TAG = "BBAudioManager";

	private static BBAudioManager instance;

	private MediaPlayer mPlayer;

	public static synchronized BBAudioManager getInstance(Context context) {
		if (instance == null) {
			instance = new BBAudioManager();
		}
		return instance;
	}

	/**
	 * Stops what is playing, then plays the file once. A file that cannot be played is logged.
	 */
	public synchronized void play(String filePath) {
		stop();
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(filePath);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					synchronized (BBAudioManager.this) {
						if (mPlayer == mp) {
							stop();
						}
					}
				}
			});
			player.prepare();
			player.start();
			mPlayer = player;
		} catch (Exception e) {
			RemoteLogger.e(TAG, "Cannot play " + filePath + ": " + e.getMessage());
			player.release();
		}
	}

	public synchronized void stop() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
}
