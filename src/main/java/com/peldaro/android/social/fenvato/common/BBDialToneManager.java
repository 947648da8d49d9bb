package com.peldaro.android.social.fenvato.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Key tones of the dial pad: start() opens the tone generator, each playNextTone() plays a short
 * DTMF tone (cycling through the digit tones 1-9, 0), stop() releases it.
 */
public class BBDialToneManager {

	private static final int TONE_VOLUME = 80;
	private static final int TONE_LENGTH_MS = 150;
	private static final int[] TONES = {
			ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3,
			ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6,
			ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9,
			ToneGenerator.TONE_DTMF_0 };

	private static BBDialToneManager instance;

	private ToneGenerator mToneGenerator;
	private int mNextTone = 0;

	public static synchronized BBDialToneManager getInstance(Context context) {
		if (instance == null) {
			instance = new BBDialToneManager();
		}
		return instance;
	}

	public synchronized void start() {
		if (mToneGenerator == null) {
			mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, TONE_VOLUME);
		}
		mNextTone = 0;
	}

	public synchronized void stop() {
		if (mToneGenerator != null) {
			mToneGenerator.release();
			mToneGenerator = null;
		}
	}

	/**
	 * Plays the next tone; nothing before start().
	 */
	public synchronized void playNextTone() {
		if (mToneGenerator != null) {
			mToneGenerator.startTone(TONES[mNextTone], TONE_LENGTH_MS);
			mNextTone = (mNextTone + 1) % TONES.length;
		}
	}
}
