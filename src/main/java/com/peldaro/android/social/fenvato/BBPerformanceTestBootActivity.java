/*
 * Shows no screen of its own and opens the app in the dev-test running mode right after creation,
 * through the inherited openApp.
 */
package com.peldaro.android.social.fenvato;

import android.os.Bundle;

import com.peldaro.android.social.fenvato.common.BBPackageRunningMode;

// Just for performance test.
public class BBPerformanceTestBootActivity extends BBBootActivity {

	// ==========================================//
	// Protected Methods //
	// ==========================================//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		openApp(BBPackageRunningMode.PACKAGE_MODE_DEV_TEST);
	}

} // End of class.
