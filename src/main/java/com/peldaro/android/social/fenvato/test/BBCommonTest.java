package com.peldaro.android.social.fenvato.test;

import android.content.Context;

import com.peldaro.android.social.fenvato.logger.RemoteLogger;

public class BBCommonTest {
	/*
	 * It is delivered by subclass constructor.
	 */
	protected Context mContext;
	
	/*
	 * Test case name. It is delivered by subclass constructor.
	 */
	protected String mName;
	
	/**
	 * Constructor
	 */
	public BBCommonTest(Context context, String testName) {
		mContext = context;
		mName = testName;
	}
	
	/**
	 * Get test case name
	 */
	public String getName() {
		return mName;
	}
	
	/**
	 * Run test
	 */
	public boolean run() {
		// Subclasses call super.run() first so every case logs its start under its own name; the
		// base result is always true.
		RemoteLogger.i(mName, "Start testing case");
		return true;
	}
}
