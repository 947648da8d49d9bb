/*
 * Sends the boot-completed broadcast and checks what follows. With a current user, the
 * version-check sync service and then the message receiver service are started. A repeating
 * 15-minute elapsed-time wake-up alarm is also set, and its broadcast starts both services again.
 * With no user, only the sync service starts.
 */
package com.peldaro.android.social.fenvato.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.service.BBAzureDatabaseSyncService;
import com.peldaro.android.social.fenvato.service.BBMessageReceiverService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BBBootReceiverTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	/**
	 * getNextStartedService takes each start off the recorded queue. This checks the two starts in
	 * order and that nothing else was started, and a second call sees only starts made after the
	 * first.
	 */
	private void assertOngoingServicesStarted() {
		Intent version = shadowOf(mApp).getNextStartedService();
		assertEquals(BBAzureDatabaseSyncService.class.getName(), version.getComponent().getClassName());
		assertEquals(BBAzureDatabaseSyncService.SERVICE_COMMAND_CHECK_VERSION, version.getAction());
		assertEquals(BBMessageReceiverService.class.getName(),
				shadowOf(mApp).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(mApp).getNextStartedService());
	}

	@Test
	public void bootStartsServicesAndSetsTheAlarmWhoseBroadcastStartsThemAgain() throws Exception {
		// Storing a user name puts the receiver in the with-user case checked below.
		BBUserItem.setCurrentUserName(mApp, "bootuser");

		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is delivered on the main looper, so the looper must be idled before the
		// starts are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertOngoingServicesStarted();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
		assertEquals(BBWakeupReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Firing the alarm's pending intent goes through the wake-up receiver and must repeat the
		// same two starts.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertOngoingServicesStarted();
	}

	@Test
	public void withoutAUserOnlyTheVersionCheckStarts() {
		// Clearing the stored credential gives the no-user case.
		BBUserItem.clearCredential(mApp);
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(BBAzureDatabaseSyncService.class.getName(),
				shadowOf(mApp).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(mApp).getNextStartedService());
	}
}
