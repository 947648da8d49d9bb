/*
 * Stand-in for org.webrtc (libjingle PeerConnection API; native, not runnable on the JVM): only the
 * members the app calls. Draws nothing: it keeps each renderer's layout, given in percent of the view.
 */
package org.webrtc;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLContext;

public class VideoRendererGui {

	public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

	/**
	 * One renderer's place on the view.
	 */
	public static class YuvImageRenderer implements VideoRenderer.Callbacks {
		public int x, y, width, height;
		public ScalingType scalingType;
		public boolean mirror;

		private void setPosition(int x, int y, int width, int height, ScalingType scalingType, boolean mirror) {
			if (x < 0 || x > 100 || y < 0 || y > 100 || width < 0 || width > 100 || height < 0 || height > 100
					|| x + width > 100 || y + height > 100) {
				throw new RuntimeException("Incorrect window parameters.");
			}
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.scalingType = scalingType;
			this.mirror = mirror;
		}
	}

	private static GLSurfaceView sView;

	/**
	 * Without a GL thread the view is ready at once, so the runnable runs now.
	 */
	public static synchronized void setView(GLSurfaceView surface, Runnable eglContextReadyCallback) {
		sView = surface;
		if (eglContextReadyCallback != null) {
			eglContextReadyCallback.run();
		}
	}

	public static synchronized VideoRenderer.Callbacks create(int x, int y, int width, int height,
			ScalingType scalingType, boolean mirror) {
		if (sView == null) {
			throw new RuntimeException("Attempt to create yuv renderer before setting GLSurfaceView");
		}
		YuvImageRenderer renderer = new YuvImageRenderer();
		renderer.setPosition(x, y, width, height, scalingType, mirror);
		return renderer;
	}

	public static synchronized void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
			ScalingType scalingType, boolean mirror) {
		((YuvImageRenderer) renderer).setPosition(x, y, width, height, scalingType, mirror);
	}

	/**
	 * The EGL context of the GL thread; null here, where no GL thread runs.
	 */
	public static EGLContext getEGLContext() {
		return null;
	}
}
