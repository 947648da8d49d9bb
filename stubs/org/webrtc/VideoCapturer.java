/*
 * Stand-in for org.webrtc (libjingle PeerConnection API; native, not runnable on the JVM): only the
 * members the app calls.
 */
package org.webrtc;

public class VideoCapturer {
	private final String mDeviceName;

	private VideoCapturer(String deviceName) {
		mDeviceName = deviceName;
	}

	/**
	 * A capturer for the named camera, or null when there is no such camera.
	 */
	public static VideoCapturer create(String deviceName) {
		return VideoCapturerAndroid.FRONT_CAMERA.equals(deviceName) ? new VideoCapturer(deviceName) : null;
	}
}
