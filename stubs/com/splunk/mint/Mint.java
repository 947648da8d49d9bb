/*
 * Stand-in for the Splunk MINT crash/event reporting SDK (not available from Maven Central):
 * only the members the app calls. There is no MINT service here, so every report goes to the
 * device log (android.util.Log) under the tag "Mint".
 */
package com.splunk.mint;

import android.util.Log;

public final class Mint {

	private static final String TAG = "Mint";

	private Mint() {
	}

	public static void logException(Exception exception) {
		Log.e(TAG, "exception", exception);
	}

	public static void logExceptionMessage(String key, String value, Exception exception) {
		Log.e(TAG, key + "=" + value, exception);
	}

	public static void logEvent(String event) {
		Log.i(TAG, event);
	}

	public static void logEvent(String event, MintLogLevel level) {
		Log.println(level.priority, TAG, event);
	}
}
