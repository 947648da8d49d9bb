package com.peldaro.android.social.fenvato.common.ui;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.peldaro.android.social.fenvato.common.BBRecordManager;

import java.io.File;

/**
 * Hold-to-record button for voice messages. Pressing starts BBRecordManager, lifting the finger
 * stops it and reports the recording (its path is BBRecordManager's getFilePath). A cancelled
 * touch drops the recording. The time recorded is shown in the container while recording, and
 * recording stops by itself after BBRecordManager.RECORD_MAX_DURATION seconds.
 */
public class BBRecordButton extends Button {

	public interface BBRecordButtonListener {
		public void onRecordStarted();
		public void onRecordFinished();
	}

	private static final long TICK_MS = 200;

	private ViewGroup mContainer;
	private TextView mTVDuration;
	private BBRecordButtonListener mListener;
	private Handler mHandler = new Handler();
	private boolean mRecording;
	private long mStartTime;

	public BBRecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initialize() {
		mTVDuration = new TextView(getContext());
		mTVDuration.setGravity(Gravity.CENTER);

		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					startRecording();
					break;
				case MotionEvent.ACTION_UP:
					finishRecording(true);
					break;
				case MotionEvent.ACTION_CANCEL:
					finishRecording(false);
					break;
				}
				return true;
			}
		});
	}

	/**
	 * The view group that shows the recording time.
	 */
	public void setContainer(ViewGroup container) {
		mContainer = container;
	}

	public void setListener(BBRecordButtonListener listener) {
		mListener = listener;
	}

	private void startRecording() {
		if (mRecording) {
			return;
		}

		try {
			BBRecordManager.getInstance(getContext()).start();
		} catch (RuntimeException e) {
			// The recorder failed to start (for instance, it could not be prepared) and is released.
			return;
		}
		mRecording = true;
		mStartTime = SystemClock.uptimeMillis();
		setPressed(true);

		if (mContainer != null) {
			mTVDuration.setText(formatDuration(0));
			mContainer.addView(mTVDuration);
		}
		mHandler.postDelayed(mTick, TICK_MS);

		if (mListener != null) {
			mListener.onRecordStarted();
		}
	}

	/**
	 * @param keep false drops the file and reports nothing
	 */
	private void finishRecording(boolean keep) {
		if (!mRecording) {
			return;
		}

		mHandler.removeCallbacks(mTick);
		BBRecordManager recordManager = BBRecordManager.getInstance(getContext());
		recordManager.stop();
		mRecording = false;
		setPressed(false);

		if (mContainer != null) {
			mContainer.removeView(mTVDuration);
		}

		if (!keep) {
			if (recordManager.getFilePath() != null) {
				new File(recordManager.getFilePath()).delete();
			}
		} else if (mListener != null) {
			mListener.onRecordFinished();
		}
	}

	private Runnable mTick = new Runnable() {

		@Override
		public void run() {
			long elapsedMs = SystemClock.uptimeMillis() - mStartTime;
			if (elapsedMs >= BBRecordManager.RECORD_MAX_DURATION * 1000L) {
				finishRecording(true);
			} else {
				mTVDuration.setText(formatDuration(elapsedMs));
				mHandler.postDelayed(this, TICK_MS);
			}
		}
	};

	private static String formatDuration(long elapsedMs) {
		long seconds = elapsedMs / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
