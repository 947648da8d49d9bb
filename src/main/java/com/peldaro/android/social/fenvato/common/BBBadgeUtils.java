package com.peldaro.android.social.fenvato.common;

import android.content.Context;
import android.content.Intent;

/**
 * Shows a count on the app's launcher icon, through the badge broadcast that launchers
 * supporting badges listen for.
 */
public class BBBadgeUtils {

	private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

	private static BBBadgeUtils instance;

	private Context mContext;

	public static synchronized BBBadgeUtils getInstance(Context context) {
		if (instance == null) {
			instance = new BBBadgeUtils(context.getApplicationContext());
		}
		return instance;
	}

	private BBBadgeUtils(Context context) {
		mContext = context;
	}

	/**
	 * Sets the launcher icon's count; 0 clears it. Nothing is sent when the app has no launcher
	 * activity.
	 */
	public void setBadge(int count) {
		Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		if (launchIntent == null || launchIntent.getComponent() == null) {
			return;
		}
		Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", mContext.getPackageName());
		intent.putExtra("badge_count_class_name", launchIntent.getComponent().getClassName());
		mContext.sendBroadcast(intent);
	}
}
