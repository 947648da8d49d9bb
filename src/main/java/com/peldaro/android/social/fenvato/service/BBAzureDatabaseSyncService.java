/*
 * Runs two kinds of background work when a start intent asks for it: pushing the local Azure
 * database, and checking whether a newer app version is recommended or required. onStartCommand
 * reads the intent action and starts at most one thread of each kind. Each thread clears its own
 * field when it finishes, so a later command can start it again. The version check reports its
 * result only through broadcasts.
 */
package com.peldaro.android.social.fenvato.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.peldaro.android.social.fenvato.azure.database.BBAzureDatabase;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBVersionItem;
import com.splunk.mint.Mint;

import java.util.List;

public class BBAzureDatabaseSyncService extends Service {

	private static final String TAG = "BBAzureDatabaseSyncService";

	public static final String SERVICE_COMMAND_PUSH = "command_push";
	public static final String SERVICE_COMMAND_CHECK_VERSION = "command_check_version";

	private Thread mPushThread;
	private Thread mVerionCheckThread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		RemoteLogger.i(TAG, "********** Start Service **********");
	}

	/**
	 * Walks the running processes and returns the importance of the first foreground or background
	 * process whose first package matches this app; returns IMPORTANCE_EMPTY when none matches or
	 * any lookup throws.
	 */
	private int isProcessActive() {
		try {
			ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
				// 포그라운드 또는 백그라운드 프로세스만 검사한다.
				if (procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {

					// 프로세스 이름으로 패키지에 대한 정보를 얻는다.
					PackageInfo p = getPackageManager().getPackageInfo(procInfo.pkgList[0], PackageManager.GET_PERMISSIONS);

					// 만약 자신의 패키지 이름과 같다면 ..
					if (p.packageName.equals(getApplicationInfo().packageName)) {
						// 결과값을 반환한다.
						return procInfo.importance;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the system can restart the service with a null intent, so both the
		// intent and its action are checked; unknown actions are ignored.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(SERVICE_COMMAND_PUSH)) {
					startPushThread();
				} else if (action.equals(SERVICE_COMMAND_CHECK_VERSION)) {
					startCheckVersion();
				}
			}
		}

		return START_STICKY;
	}

	private void startPushThread() {
		// A non-null field means a push is still running, so repeated push commands don't start a
		// second thread.
		if (mPushThread == null) {
			mPushThread = new Thread(mPushRunnable);
			mPushThread.start();
		}
	}

	private Runnable mPushRunnable = new Runnable()  {
		@Override
		public synchronized void run() {
			BBAzureDatabase.getInstance(BBAzureDatabaseSyncService.this).push(true);
			// Cleared after push returns so the next push command starts a new thread.
			mPushThread = null;
		}
	};

	private void startCheckVersion() {
		if(mVerionCheckThread == null) {
			mVerionCheckThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						BBAzureDatabase db = BBAzureDatabase.getInstance(BBAzureDatabaseSyncService.this);

						BBVersionItem remoteVersion = db.pullVersion();
						BBVersionItem localVersion = BBVersionItem.getLocalAzureVersion(BBAzureDatabaseSyncService.this);
						// No broadcast is sent when either version is missing or the remote latest
						// code is not higher than the local one. Example: with remote latest 12
						// and minimum 10, a local 11 gets the recommend broadcast and a local 9
						// gets the request broadcast.
						if (remoteVersion != null && localVersion != null) {
							if (remoteVersion.androidLatestVersionCode > localVersion.androidLatestVersionCode) {
								if (remoteVersion.androidMinRequiredVersionCode <= localVersion.androidLatestVersionCode) {
									// 추천
									Intent intent = new Intent("BROADCAST_RECOMMEND_UPGRADE_APPLICATION");
									sendBroadcast(intent);
								} else {
									// 강제
									Intent intent = new Intent("BROADCAST_REQUEST_UPGRADE_APPLICATION");
									sendBroadcast(intent);
								}
							}
						}
						// Cleared on both the normal path and the exception path so a later check
						// can run.
						mVerionCheckThread = null;
					} catch (Exception e) {
						Mint.logException(e);
						mVerionCheckThread = null;
					}
				}
			});
			mVerionCheckThread.start();
		}
	}

	@Override
	public void onDestroy() {
		RemoteLogger.i(TAG, "********** Destroy Service **********");
	}
}
