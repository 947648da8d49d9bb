/*
 * Stand-in for org.webrtc (libjingle PeerConnection API; native, not runnable on the JVM): only the
 * members the app calls.
 */
package org.webrtc;

public interface SdpObserver {
	void onCreateSuccess(SessionDescription sdp);

	void onSetSuccess();

	void onCreateFailure(String error);

	void onSetFailure(String error);
}
