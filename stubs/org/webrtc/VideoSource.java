/*
 * Stand-in for org.webrtc (libjingle PeerConnection API; native, not runnable on the JVM): only the
 * members the app calls. A source only remembers whether it is capturing.
 */
package org.webrtc;

public class VideoSource {
	public boolean capturing = true;

	VideoSource() {
	}

	public void stop() {
		capturing = false;
	}

	public void restart() {
		capturing = true;
	}

	public void dispose() {
		capturing = false;
	}
}
