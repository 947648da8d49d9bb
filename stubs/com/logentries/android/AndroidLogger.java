/*
 * Stand-in for the Logentries Android logger (le_android, not available from Maven Central):
 * only the members the app calls. There is no Logentries service here: entries are kept in
 * memory, prefixed with their level, and uploadAllLogs() sends them nowhere; it only drops the
 * entries it would have sent.
 */
package com.logentries.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AndroidLogger {

	private final List<String> mPending = new ArrayList<String>();

	/**
	 * The token and the IP flag name the Logentries log to write to; with no service they are
	 * not used.
	 */
	public static AndroidLogger getLogger(Context context, String token, boolean logIp) {
		return new AndroidLogger();
	}

	public void verbose(String message) {
		add("VERBOSE", message);
	}

	public void debug(String message) {
		add("DEBUG", message);
	}

	public void info(String message) {
		add("INFO", message);
	}

	public void warn(String message) {
		add("WARN", message);
	}

	public void error(String message) {
		add("ERROR", message);
	}

	/**
	 * No service to send to: the pending entries are dropped.
	 */
	public synchronized void uploadAllLogs() {
		mPending.clear();
	}

	private synchronized void add(String level, String message) {
		mPending.add(level + ", " + message);
	}
}
