/*
 * Builds file-system paths under the external storage root and creates the app directory with its
 * audio and sip subdirectories. A single shared instance is created lazily by getInstance, and the
 * directories are made only in its constructor. Each later getInstance call replaces the stored
 * context. Paths are not cached: each getter rebuilds them from the current external storage root.
 */
package com.peldaro.android.social.fenvato;

import android.content.Context;
import android.os.Environment;

import com.peldaro.android.util.Utils;

public class BBAppResources {

	// ----------------------------------------//
	// Static Variables //
	// ----------------------------------------//
	public static final String DIRECTORY_APP = "fenvato";
	
	public static final String SUB_DIRECTORY_AUDIO = "audio";
	public static final String SUB_DIRECTORY_SIP = "sip";
	
	private static BBAppResources instance;
	
	/**
	 * The constructor, and so the directory creation, runs only when no instance exists yet. After
	 * that, each call just stores the newest context on the existing instance.
	 */
	public static BBAppResources getInstance(Context context) {
		if(instance == null) {
			instance = new BBAppResources(context);
		}
		
		instance.setContext(context);
		return instance;
	}

	// ==========================================//
	// Private Variables //
	// ==========================================//
	private Context mContext;

	// ==========================================//
	// Methods //
	// ==========================================//
	private BBAppResources(Context context) {
		setContext(context);
		initResources();
	}

	public void setContext(Context context) {
		mContext = context;
	}
	
	private void initResources() {
		initAppDirectory();
	}
	
	// Create the application directory and its sub directories.
	private void initAppDirectory() {
		createAppDirectory();
		createSubDirectory();
	}

	public void createAppDirectory() {
		String appPath = getAppDirectoryPath();
		Utils.createDir(appPath);
	}
	
	public void createSubDirectory() {
		String audioPath = getAudioDirectoryPath();
		Utils.createDir(audioPath);
		
		String sipPath = getSIPDirectoryPath();
		Utils.createDir(sipPath);
	}
	
	/**
	 * The result is recomputed on every call, e.g. a storage root of /sdcard gives
	 * /sdcard/fenvato.
	 */
	public String getAppDirectoryPath() {
		// Get the path of the external storage, e.g. the SD card
		String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		String appPath = sdcardPath + "/" + BBAppResources.DIRECTORY_APP;
		
		return appPath;
	}
	
	/**
	 * subPath is appended as given, e.g. "audio" gives <external storage>/fenvato/audio.
	 */
	public String getSubDirectoryPath(String subPath) {
		String resourceDirectoryPath = getAppDirectoryPath() + "/" + subPath;
		
		return resourceDirectoryPath;
	}
	
	public String getAudioDirectoryPath() {
		String audioDirPath = getSubDirectoryPath(SUB_DIRECTORY_AUDIO);
		
		return audioDirPath;
	}
	
	public String getSIPDirectoryPath() {
		// Uses the same layout as the audio path but with the "sip" name, giving <external
		// storage>/fenvato/sip.
		String audioDirPath = getSubDirectoryPath(SUB_DIRECTORY_SIP);
		
		return audioDirPath;
	}
}
