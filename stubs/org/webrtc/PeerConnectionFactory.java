/*
 * Stand-in for org.webrtc (libjingle PeerConnection API; native, not runnable on the JVM): only the
 * members the app calls.
 */
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {

	private boolean mDisposed = false;

	public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio,
			boolean initializeVideo, boolean videoHwAcceleration, Object renderEGLContext) {
		// This stub ignores every argument and returns true, while the library's call sets up its
		// native Android audio and video support.
		return true;
	}

	public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
			MediaConstraints constraints, PeerConnection.Observer observer) {
		checkAlive();
		return new PeerConnection(observer);
	}

	public MediaStream createLocalMediaStream(String label) {
		checkAlive();
		return new MediaStream();
	}

	public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
		checkAlive();
		return new VideoSource();
	}

	public VideoTrack createVideoTrack(String id, VideoSource source) {
		checkAlive();
		return new VideoTrack();
	}

	public AudioSource createAudioSource(MediaConstraints constraints) {
		checkAlive();
		return new AudioSource();
	}

	public AudioTrack createAudioTrack(String id, AudioSource source) {
		checkAlive();
		return new AudioTrack();
	}

	public void dispose() {
		mDisposed = true;
	}

	private void checkAlive() {
		if (mDisposed) {
			throw new IllegalStateException("PeerConnectionFactory disposed");
		}
	}
}
