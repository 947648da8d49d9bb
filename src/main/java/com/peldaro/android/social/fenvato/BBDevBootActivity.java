/*
 * Development boot screen. If BBApp reports predefined dev mode, it shows a layout with three
 * buttons. Each button opens the app in a fixed running mode: dev development, dev test or dev
 * product. Otherwise it skips the layout and opens the app in plain product mode at once. initUI
 * finds the buttons by id and attaches the matching listener to each.
 */
package com.peldaro.android.social.fenvato;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBPackageRunningMode;

// For development only.
public class BBDevBootActivity extends BBBootActivity {

	// -----------------------------------------//
	// Private Variables //
	// -----------------------------------------//
	private Button mBTDev;
	private Button mBTTest;
	private Button mBTProduct;
	
	/**
	 * Each listener passes one fixed running mode to openApp. Several taps would call openApp
	 * again each time.
	 */
	private View.OnClickListener mDevClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			openApp(BBPackageRunningMode.PACKAGE_MODE_DEV_DEVELOPMENT);
		}
	};
	
	private View.OnClickListener mProductClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			openApp(BBPackageRunningMode.PACKAGE_MODE_DEV_PRODUCT);
		}
	};
	
	private View.OnClickListener mTestClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			openApp(BBPackageRunningMode.PACKAGE_MODE_DEV_TEST);
		}
	};
	
	// ==========================================//
	// Protected Methods //
	// ==========================================//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only this branch sets a content view. The other branch hands off immediately, so no
		// button screen is shown.
		if(BBApp.predefinedDevModeOn()) {
			setContentView(R.layout.activity_boot);
		}
		else {
			openApp(BBPackageRunningMode.PACKAGE_MODE_PRODUCT);
		}
	}
	
	// ==========================================//
	// Override These Methods //
	// ==========================================//
	@Override
	public boolean supportOffline() {
		return true;
	}

	@Override
	public boolean shouldbeAppAlive() {
		return false;
	}

	@Override
	protected void initUI() {
		// The button ids are looked up in the current content view. Each listener is tied to its
		// mode here, e.g. btTest leads to PACKAGE_MODE_DEV_TEST.
		mBTDev = (Button) findViewById(R.id.btDev);
		mBTDev.setOnClickListener(mDevClickListener);
		
		mBTTest = (Button) findViewById(R.id.btTest);
		mBTTest.setOnClickListener(mTestClickListener);
		
		mBTProduct = (Button) findViewById(R.id.btProduct);
		mBTProduct.setOnClickListener(mProductClickListener);
	}

} // End of class.
