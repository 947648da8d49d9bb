/*
 * Stand-in for org.webrtc (libjingle PeerConnection API; native, not runnable on the JVM): only the
 * members the app calls.
 */
package org.webrtc;

public class VideoRenderer {

	/**
	 * Receiver of decoded frames (a renderer made by VideoRendererGui.create).
	 */
	public static interface Callbacks {
	}

	public final Callbacks callbacks;

	public VideoRenderer(Callbacks callbacks) {
		this.callbacks = callbacks;
	}
}
