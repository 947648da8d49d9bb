package com.peldaro.android.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.peldaro.android.social.fenvato.logger.RemoteLogger;

/**
 * Plays one sound file from the app's assets at a time, once or looping, until stopSound().
 */
public class AudioUtility {

	private static final String TAG = "AudioUtility";

	private static AudioUtility instance;

	private Context mContext;
	private MediaPlayer mPlayer;

	public static synchronized AudioUtility getInstance(Context context) {
		if (instance == null) {
			instance = new AudioUtility(context.getApplicationContext());
		}
		return instance;
	}

	private AudioUtility(Context context) {
		mContext = context;
	}

	/**
	 * Stops the sound playing now, then plays assets/&lt;fileName&gt;. A missing or unplayable
	 * file is logged and nothing plays.
	 */
	public synchronized void playSound(String fileName, boolean loop) {
		stopSound();
		MediaPlayer player = new MediaPlayer();
		try {
			AssetFileDescriptor afd = mContext.getAssets().openFd(fileName);
			try {
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				afd.close();
			}
			player.setLooping(loop);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					synchronized (AudioUtility.this) {
						if (mPlayer == mp) {
							stopSound();
						}
					}
				}
			});
			player.prepare();
			player.start();
			mPlayer = player;
		} catch (Exception e) {
			RemoteLogger.w(TAG, "Cannot play " + fileName + ": " + e.getMessage());
			player.release();
		}
	}

	public synchronized void stopSound() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
}
