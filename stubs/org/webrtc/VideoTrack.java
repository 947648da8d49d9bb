/*
 * Stand-in for org.webrtc (libjingle PeerConnection API; native, not runnable on the JVM): only the
 * members the app calls.
 */
package org.webrtc;

import java.util.LinkedList;

public class VideoTrack {
	public final LinkedList<VideoRenderer> renderers = new LinkedList<VideoRenderer>();

	VideoTrack() {
	}

	public void addRenderer(VideoRenderer renderer) {
		renderers.add(renderer);
	}
}
