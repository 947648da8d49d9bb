/*
 * Stand-in for org.webrtc (libjingle PeerConnection API; native, not runnable on the JVM): only the
 * members the app calls.
 */
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaConstraints {

	public static class KeyValuePair {
		private final String mKey;
		private final String mValue;

		public KeyValuePair(String key, String value) {
			mKey = key;
			mValue = value;
		}

		public String getKey() {
			return mKey;
		}

		public String getValue() {
			return mValue;
		}
	}

	public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
	public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();
}
