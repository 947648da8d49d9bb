/*
 * Stand-in for org.webrtc (libjingle PeerConnection API; native, not runnable on the JVM): only the
 * members the app calls. The device has one camera, facing front.
 */
package org.webrtc;

public class VideoCapturerAndroid {
	static final String FRONT_CAMERA = "Camera 1, Facing front, Orientation 270";

	public static String getNameOfFrontFacingDevice() {
		return FRONT_CAMERA;
	}
}
