/*
 * Watches the accelerometer and calls the listener when the acceleration magnitude passes the
 * shake threshold, with no more than one call per interval. A static create()/stop() pair owns the
 * single registered detector.
 */
package com.peldaro.android.social.fenvato.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells the listener when the phone is shaken: an acceleration above 2.7 g, at most once every
 * 500 ms. One detector runs at a time; create() replaces the running one.
 */
public class BBShakeDetector implements SensorEventListener {

	public interface OnShakeListener {
		void onShake();
	}

	private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
	private static final long SHAKE_INTERVAL_MS = 500;

	private static BBShakeDetector instance;

	private SensorManager mSensorManager;
	private OnShakeListener mListener;
	private long mLastShakeTime = 0;

	public static synchronized void create(Context context, OnShakeListener listener) {
		// The running detector is unregistered first, so at most one listener is registered at a
		// time.
		stop();
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer == null) {
			// On a device without an accelerometer nothing is registered, and instance stays null
			// after the stop() above.
			return;
		}
		instance = new BBShakeDetector(sensorManager, listener);
		sensorManager.registerListener(instance, accelerometer, SensorManager.SENSOR_DELAY_UI);
	}

	public static synchronized void stop() {
		if (instance != null) {
			instance.mSensorManager.unregisterListener(instance);
			instance = null;
		}
	}

	private BBShakeDetector(SensorManager sensorManager, OnShakeListener listener) {
		mSensorManager = sensorManager;
		mListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
		float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
		float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
		// This is the magnitude in g. At rest it is about 1. For readings (20, 20, 9.81) m/s² the
		// components are about (2.04, 2.04, 1.0), giving sqrt(4.16+4.16+1.0) ≈ 3.05, which counts
		// as a shake.
		double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
		if (gForce > SHAKE_THRESHOLD_GRAVITY) {
			long now = System.currentTimeMillis();
			// The first shake after creation always passes because mLastShakeTime starts at 0;
			// later shakes within 500 ms of the last reported one are dropped.
			if (now - mLastShakeTime > SHAKE_INTERVAL_MS) {
				mLastShakeTime = now;
				mListener.onShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
