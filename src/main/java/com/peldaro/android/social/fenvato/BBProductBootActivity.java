/*
 * Opens the app in product running mode as soon as it is created, without setting a layout of its
 * own.
 */
package com.peldaro.android.social.fenvato;

import android.os.Bundle;

import com.peldaro.android.social.fenvato.common.BBPackageRunningMode;

// Points to BBSplashActivity.
public class BBProductBootActivity extends BBBootActivity {

	// ==========================================//
	// Protected Methods //
	// ==========================================//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		openApp(BBPackageRunningMode.PACKAGE_MODE_PRODUCT);
	}

} // End of class.
