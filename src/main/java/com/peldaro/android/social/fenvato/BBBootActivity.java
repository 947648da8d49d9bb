/*
 * Base boot screen whose subclasses call openApp with a running mode. openApp records the mode in
 * BBApp, then either starts the test agent or opens the splash screen and closes itself. The
 * overrides mark it as usable offline, not requiring a login and not requiring the app to be
 * alive.
 */
package com.peldaro.android.social.fenvato;

import android.content.Intent;
import android.os.Bundle;

import com.peldaro.android.social.fenvato.common.BBPackageRunningMode;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.test.BBTestAgent;

public class BBBootActivity extends BBCommonActivity {

	// ==========================================//
	// Protected Methods //
	// ==========================================//
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void openApp(BBPackageRunningMode runningMode) {
		// The mode is stored before testModeOn is queried, so that check sees the mode just
		// chosen.
		BBApp.setPackageRunningMode(runningMode);
		
		if(BBApp.testModeOn()) {
			BBTestAgent.getInstance(this).start();
		}
		else {
			Intent intent = new Intent(this, BBSplashActivity.class);
			// CLEAR_TOP removes activities above an existing splash instance. Finishing right
			// after keeps this boot screen off the back stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			finishWithoutAnimation();
		}
	}
	
	// ==========================================//
	// Override These Methods //
	// ==========================================//
	@Override
	protected void initUI() {
	}

	@Override
	public boolean supportOffline() {
		return true;
	}
	
	@Override
	public boolean shouldbePassedLogin() {
		return false;
	}

	@Override
	public boolean shouldbeAppAlive() {
		return false;
	}

} // End of class.
