package com.peldaro.android.social.fenvato.common.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.BBApp;
import com.peldaro.android.social.fenvato.BBAppSetting;
import com.peldaro.android.social.fenvato.BBSplashActivity;
import com.peldaro.android.util.NetworkUtils;
import com.peldaro.android.util.Utils;

/**
 * Base of every screen. initUI() runs right after setContentView. A screen that needs a logged-in
 * user, or an app started through the splash, goes back to the splash when that is not so; one
 * that does not support offline use says so when there is no network.
 */
public abstract class BBCommonActivity extends FragmentActivity {

	protected final String TAG = getClass().getSimpleName();

	// Set while the activity is between onCreate and onDestroy; async callbacks check it.
	protected boolean mLiveOn = false;

	/**
	 * Every screen shows the language chosen in the app (BBAppSetting), not the device's.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		Configuration config = new Configuration();
		config.setLocale(BBAppSetting.getInstance(base).getLocale());
		applyOverrideConfiguration(config);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLiveOn = true;

		if ((shouldbeAppAlive() && !BBApp.getInstance().isInitialized())
				|| (shouldbePassedLogin() && Utils.isNullOrEmpty(BBApp.getCurrentUserId(this)))) {
			Intent intent = new Intent(this, BBSplashActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finishWithoutAnimation();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!supportOffline() && !NetworkUtils.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		mLiveOn = false;
		super.onDestroy();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initUI();
	}

	// ==========================================//
	// Override These Methods //
	// ==========================================//
	protected abstract void initUI();

	public abstract boolean supportOffline();

	public boolean shouldbePassedLogin() {
		return true;
	}

	public boolean shouldbeAppAlive() {
		return true;
	}

	/**
	 * Called when the user puts off a recommended upgrade.
	 */
	protected void onUpgradeDialogCanceled() {
	}

	// ==========================================//
	// Public Methods //
	// ==========================================//
	public boolean isAlive() {
		return mLiveOn && !isFinishing();
	}

	public void finishWithoutAnimation() {
		finish();
		overridePendingTransition(0, 0);
	}

	public void startActivityWithoutAnimation(Intent intent) {
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	public void showRecommendUpgradeDialog() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.upgrade_recommended)
				.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openStore();
					}
				})
				.setNegativeButton(R.string.upgrade_later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onUpgradeDialogCanceled();
					}
				})
				.setCancelable(false)
				.show();
	}

	public void showForcelyRequestUpgradeDialog() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.upgrade_required)
				.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openStore();
						finishWithoutAnimation();
					}
				})
				.setCancelable(false)
				.show();
	}

	private void openStore() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		} catch (ActivityNotFoundException e) {
			// No app on the device can open the store link.
		}
	}
}
