/*
 * Records microphone audio to AMR-NB files through a single shared MediaRecorder holder. start
 * builds a fresh recorder writing to a new timestamped file and marks the state as recording. stop
 * stops and releases it and marks the state as stopped. The two-value state decides whether start
 * and stop act at all and whether getAmplitude may touch the recorder.
 */
package com.peldaro.android.social.fenvato.common;

import android.content.Context;
import android.media.MediaRecorder;

import com.peldaro.android.social.fenvato.BBAppResources;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;

import java.util.Date;

public class BBRecordManager {

	public final static int RECORD_MAX_DURATION = 60;
	
	private static BBRecordManager instance;
	
	private MediaRecorder mRecorder;
	private Context mContext;
	private String TAG = "BBRecordManager";
	
	private static final int RECORDER_STATE_RECORDING = 1;
	private static final int RECORDER_STATE_STOPPED = 2; 
	
	/**
	 * Begins stopped, so the first start call creates a recorder.
	 */
	private int mRecorderState = RECORDER_STATE_STOPPED;
	private String mFilePath;
	
	private BBRecordManager(Context context) {
		this.mContext = context;
	}
	
	public static BBRecordManager getInstance(Context context) {
		if ( instance == null ) {
			instance = new BBRecordManager(context);
		}
			
		instance.setContext(context);			
		return instance;
	}
	
	public void setContext(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Source, output format, encoder and output file are set in the order MediaRecorder requires
	 * before prepare. A prepare failure is only logged and then shows up as an exception in start.
	 */
	private void initRecorder() {
		mRecorder = new MediaRecorder();		
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);		
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		
		final long timeStamp = new Date().getTime();		
		// The name is the current time in milliseconds, so a timestamp of 12345 gives "<audio
		// dir>/12345.amr".
		mFilePath = BBAppResources.getInstance(mContext).getAudioDirectoryPath() + "/" +  timeStamp + ".amr";
		mRecorder.setOutputFile(mFilePath);
		
		try {
	        mRecorder.prepare();
		}
		catch(Exception e) {
			RemoteLogger.e(TAG, "recorder preparation failed");	
		}
        		
	}
	
	/**
	 * Synchronized with stop and ignored while already recording. If start throws, the recorder is
	 * released and the state stays stopped, so a later call can retry.
	 */
	public synchronized void start() {
		if ( ! isRecording() ) {
			RemoteLogger.d(TAG, "recording has been started.");
			
			initRecorder();
			try {
				mRecorder.start();
			}
			catch(RuntimeException e) {
				mRecorder.release();
				mRecorder = null;
				throw e;
			}
			mRecorderState = RECORDER_STATE_RECORDING;
		}
	}
	
	/**
	 * release runs in the finally block so the recorder is freed even when stop throws, for
	 * example when no audio was captured. The state becomes stopped either way.
	 */
	public synchronized void stop() {
		
		if ( ! isStopped() ) {
			RemoteLogger.d(TAG, "recording has been stopped.");
			
			try{
				try {
					mRecorder.stop();
				}
				finally {
					mRecorder.release();
					mRecorder = null;
				}
			}
			catch(Exception e) {
				RemoteLogger.e(TAG, e.getMessage());
			}		
			
			mRecorderState = RECORDER_STATE_STOPPED;
		}					
	}
	
	public int getAmplitude() {
		// Returns 0 while stopped because mRecorder is null then.
		return mRecorderState == RECORDER_STATE_STOPPED ? 0 : mRecorder.getMaxAmplitude();
	}
	
	public String getFilePath(){
		return mFilePath;
	}
	
	public boolean isRecording () {
		return (mRecorderState == RECORDER_STATE_RECORDING);
	}
	
	public boolean isStopped () {
		return (mRecorderState == RECORDER_STATE_STOPPED);
	}
	
}
