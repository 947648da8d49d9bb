/*
 * Stand-in for the Splunk MINT SDK's event level (not available from Maven Central): only the
 * level the app uses, mapped to its android.util.Log priority.
 */
package com.splunk.mint;

import android.util.Log;

public enum MintLogLevel {
	Error(Log.ERROR);

	final int priority;

	MintLogLevel(int priority) {
		this.priority = priority;
	}
}
