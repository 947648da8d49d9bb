package com.peldaro.android.social.fenvato;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;

import com.peldaro.android.social.fenvato.common.BBConst;
import com.peldaro.android.social.fenvato.common.BBPackageRunningMode;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.database.BBDatabase;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.notification.BBNotificationManager;
import com.peldaro.android.social.fenvato.receiver.BBWakeupReceiver;
import com.peldaro.android.social.fenvato.service.BBAzureDatabaseSyncService;
import com.peldaro.android.social.fenvato.service.BBMessageReceiverService;
import com.peldaro.android.util.Utils;

/**
 * The application: running mode, the current user, the screen on top, the ongoing services and
 * the app-wide broadcasts (upgrade, locale).
 */
public class BBApp extends Application {

	private static final String TAG = "BBApp";

	private static BBApp instance = null;

	private static BBPackageRunningMode mRunningMode = BBPackageRunningMode.PACKAGE_MODE_PRODUCT;

	// Video calls in progress: raised when a call screen opens, lowered when it closes.
	public static int flagStartCall = 0;

	private static Activity mVisibleActivity = null;

	private boolean mInitialized = false;

	public static BBApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity activity) {
				mVisibleActivity = activity;
			}

			@Override
			public void onActivityPaused(Activity activity) {
				if (mVisibleActivity == activity) {
					mVisibleActivity = null;
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

			@Override
			public void onActivityStarted(Activity activity) {}

			@Override
			public void onActivityStopped(Activity activity) {}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

			@Override
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	/**
	 * Runs at every splash start; the work is done once a process.
	 */
	public void initApp() {
		if (mInitialized) {
			return;
		}
		mInitialized = true;

		RemoteLogger.init(this, BBConst.REMOTE_LOGGER_TOKEN);
		BBAppSetting.getInstance(this).applyLocale();

		IntentFilter upgradeFilter = new IntentFilter("BROADCAST_RECOMMEND_UPGRADE_APPLICATION");
		upgradeFilter.addAction("BROADCAST_REQUEST_UPGRADE_APPLICATION");
		registerReceiver(mUpgradeReceiver, upgradeFilter);
		registerReceiver(mLocaleChangedReceiver, new IntentFilter("BROADCAST_LOCALE_CHANGED"));

		// The splash checks the version itself.
		startMessageReceiver(this);
		registerWakeUpAlarm(this);
	}

	public boolean isInitialized() {
		return mInitialized;
	}

	// -----------------------------------------//
	// Running mode //
	// -----------------------------------------//
	public static void setPackageRunningMode(BBPackageRunningMode runningMode) {
		mRunningMode = runningMode;
	}

	public static boolean testModeOn() {
		return mRunningMode == BBPackageRunningMode.PACKAGE_MODE_DEV_TEST;
	}

	public static boolean devModeOn() {
		return mRunningMode == BBPackageRunningMode.PACKAGE_MODE_DEV_DEVELOPMENT;
	}

	/**
	 * Whether this build shows the dev chooser; a setting, asked before any mode is chosen.
	 */
	public static boolean predefinedDevModeOn() {
		return Boolean.getBoolean(BBConst.PREDEFINED_DEV_MODE_SETTING);
	}

	// -----------------------------------------//
	// Current user and screen //
	// -----------------------------------------//
	public static String getCurrentUserId(Context context) {
		return BBUserItem.getCurrentUserName(context);
	}

	public static boolean isScreenVisible(String canonicalClassName) {
		Activity activity = mVisibleActivity;
		return activity != null && activity.getClass().getCanonicalName().equals(canonicalClassName);
	}

	public void onLoggedInAccount(BBUserItem userItem) {
		RemoteLogger.i(TAG, "Logged in: " + userItem.userId);
		// The notification lists are the user's own, like the chat store.
		BBNotificationManager.getInstance(this).reloadNotifications();
		// A login may follow another user's without a logout (a sign-up does); the chat store
		// follows the user.
		BBDatabase.closeDatabase();
		startMessageReceiver(this);
	}

	public void onLoggedOutAccount() {
		stopService(new Intent(this, BBMessageReceiverService.class));
		// The chat store is the user's own file; the next user opens theirs.
		BBDatabase.closeDatabase();
		BBNotificationManager.getInstance(this).reloadNotifications();
	}

	// -----------------------------------------//
	// Ongoing services //
	// -----------------------------------------//
	/**
	 * Checks the app version in the background and, for a logged-in user, keeps the message
	 * receiver running.
	 */
	public static void startOngoingServices(Context context) {
		Intent versionIntent = new Intent(context, BBAzureDatabaseSyncService.class);
		versionIntent.setAction(BBAzureDatabaseSyncService.SERVICE_COMMAND_CHECK_VERSION);
		context.startService(versionIntent);
		startMessageReceiver(context);
	}

	private static void startMessageReceiver(Context context) {
		if (!Utils.isNullOrEmpty(getCurrentUserId(context))) {
			context.startService(new Intent(context, BBMessageReceiverService.class));
		}
	}

	public static void registerWakeUpAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent wakeUp = PendingIntent.getBroadcast(context, 0, new Intent(context, BBWakeupReceiver.class), 0);
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, wakeUp);
	}

	// -----------------------------------------//
	// App-wide broadcasts //
	// -----------------------------------------//
	private BroadcastReceiver mUpgradeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mVisibleActivity instanceof BBCommonActivity) {
				BBCommonActivity activity = (BBCommonActivity) mVisibleActivity;
				if ("BROADCAST_REQUEST_UPGRADE_APPLICATION".equals(intent.getAction())) {
					activity.showForcelyRequestUpgradeDialog();
				} else {
					activity.showRecommendUpgradeDialog();
				}
			}
		}
	};

	private BroadcastReceiver mLocaleChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BBAppSetting.getInstance(context).applyLocale();
		}
	};
}
