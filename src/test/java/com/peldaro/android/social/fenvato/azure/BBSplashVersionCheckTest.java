/*
 * Checks the version check that decides whether the app goes on to login or asks for an upgrade.
 * Each test publishes a version row with a latest and a minimum required code, set relative to the
 * installed code from BBVersionItem.getLocalAzureVersion. It then boots through
 * BBProductBootActivity and BBSplashActivity and reads the alert dialog or the started activity
 * that results. A newer latest code alone gives an upgrade that can be skipped. A minimum above
 * the installed code gives a required upgrade that opens the store and finishes the screen. The
 * row lives in mVersion and is flagged deleted after each test.
 */
package com.peldaro.android.social.fenvato.azure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.BBProductBootActivity;
import com.peldaro.android.social.fenvato.BBSplashActivity;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.azure.database.BBAzureDatabase;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.azure.BBVersionItem;
import com.peldaro.android.social.fenvato.page.signup.BBLoginSignupActivity;
import com.peldaro.android.social.fenvato.page.signup.BBSelectPreferedLanguageActivity;
import com.peldaro.android.social.fenvato.receiver.BBWakeupReceiver;
import com.peldaro.android.social.fenvato.service.BBAzureDatabaseSyncService;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureVersionAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BBSplashVersionCheckTest {

	/**
	 * The version row written by publishVersion in the current test, null until the first publish.
	 */
	private BBVersionItem mVersion;

	@Before
	public void noStoredUser() {
		// BBAppSetting keeps its preferences in a static, so a user signed up by an earlier test
		// would be logged in automatically.
		BBUserItem.clearCredential(RuntimeEnvironment.getApplication());
	}

	@After
	public void removeVersionRow() throws Exception {
		if (mVersion != null) {
			mVersion.deleted = true;
			BBAzureDatabase.getInstance(RuntimeEnvironment.getApplication()).versionTable.update(mVersion, true);
		}
	}

	/** The service's version row, written through the app's own version API and table. */
	private void publishVersion(int latestCode, int minRequiredCode) throws Exception {
		// The first publish creates the row through the version API, and later ones in the same
		// test change its codes and update that same row, so a test writes a single row.
		if (mVersion == null) {
			mVersion = new BBVersionItem();
			mVersion.androidLatestVersionCode = latestCode;
			mVersion.androidMinRequiredVersionCode = minRequiredCode;
			assertTrue(new BBAzureVersionAPI(RuntimeEnvironment.getApplication(), true).createVersion(mVersion, null));
		} else {
			mVersion.androidLatestVersionCode = latestCode;
			mVersion.androidMinRequiredVersionCode = minRequiredCode;
			BBAzureDatabase.getInstance(RuntimeEnvironment.getApplication()).versionTable.update(mVersion, true);
		}
	}

	/** Boots the app as the launcher does and lets the splash's one-second timer run out. */
	private static Activity bootToSplash() {
		// The boot activity starts the splash by an intent, which is read from the boot's shadow
		// and used to build the splash; 1100 ms of main-looper time passes just beyond the timer.
		Activity boot = Robolectric.buildActivity(BBProductBootActivity.class).setup().get();
		Intent splashIntent = shadowOf(boot).getNextStartedActivity();
		Activity splash = Robolectric.buildActivity(BBSplashActivity.class, splashIntent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		return splash;
	}

	/** The latest dialog other than the API's progress dialog, or null. */
	private static AlertDialog upgradeDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog instanceof ProgressDialog ? null : dialog;
	}

	private static AlertDialog awaitDialog() {
		// Idles the app, with a limit of 10000, until a dialog other than the progress dialog
		// exists, and returns it.
		TestUsers.idleUntil(() -> upgradeDialog() != null, 10000);
		return upgradeDialog();
	}

	private static void assertGoesToLogin(Activity splash) {
		// Either of the two pages counts as the path to login, and the page name is the failure
		// message.
		String next = shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
		assertTrue(next, next.equals(BBSelectPreferedLanguageActivity.class.getName())
				|| next.equals(BBLoginSignupActivity.class.getName()));
	}

	private static Intent nextVersionCheck() {
		// Reads started services one at a time, dropping any whose action is not the check-version
		// command. It returns the first check-version intent, or null once none is left; services
		// read here are consumed.
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (BBAzureDatabaseSyncService.SERVICE_COMMAND_CHECK_VERSION.equals(started.getAction())) {
				return started;
			}
		}
		return null;
	}

	@Test
	public void newerVersionShowsTheUpgradeDialogAndTheSameVersionGoesOnToLogin() throws Exception {
		int installed = BBVersionItem.getLocalAzureVersion(RuntimeEnvironment.getApplication()).androidLatestVersionCode;

		// Latest one above installed with the minimum equal to installed makes the upgrade only
		// recommended, and the negative button lets the splash go on to login.
		publishVersion(installed + 1, installed);
		Activity splash = bootToSplash();
		AlertDialog recommend = awaitDialog();
		assertEquals(splash.getString(R.string.upgrade_recommended), shadowOf(recommend).getMessage());
		recommend.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertGoesToLogin(splash);

		// The reset drops the first dialog so that awaitDialog finds only the one this boot shows.
		ShadowAlertDialog.reset();
		// With the minimum also one above installed the upgrade is required. The negative button
		// has empty text, and the positive button opens the market details page for this package
		// and finishes the splash.
		publishVersion(installed + 1, installed + 1);
		splash = bootToSplash();
		AlertDialog force = awaitDialog();
		assertEquals(splash.getString(R.string.upgrade_required), shadowOf(force).getMessage());
		assertEquals(0, force.getButton(DialogInterface.BUTTON_NEGATIVE).getText().length());
		force.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=" + splash.getPackageName(), shadowOf(splash).getNextStartedActivity().getDataString());
		assertTrue(splash.isFinishing());

		ShadowAlertDialog.reset();
		// When the published codes equal the installed one no upgrade dialog appears; the wait is
		// on a started activity because there is no dialog to wait for.
		publishVersion(installed, installed);
		final Activity same = bootToSplash();
		TestUsers.idleUntil(() -> shadowOf(same).peekNextStartedActivity() != null, 10000);
		assertNull(upgradeDialog());
		assertGoesToLogin(same);
	}

	@Test
	public void backgroundVersionCheckAsksTheScreenOnTopToUpgrade() throws Exception {
		int installed = BBVersionItem.getLocalAzureVersion(RuntimeEnvironment.getApplication()).androidLatestVersionCode;
		// Latest two above and minimum one above the installed code make this a required upgrade.
		publishVersion(installed + 2, installed + 1);
		Activity boot = Robolectric.buildActivity(BBProductBootActivity.class).setup().get();
		// The splash is built straight from the boot's intent without idling past its timer.
		Activity splash = Robolectric.buildActivity(BBSplashActivity.class, shadowOf(boot).getNextStartedActivity()).setup().get();
		// The splash checks the version itself: a second check would show a second dialog.
		assertNull(nextVersionCheck());

		// Once the main looper runs, the wakeup broadcast leads to a started sync service with the
		// check-version command. Running that service by hand makes the splash, still on top, show
		// the required-upgrade dialog.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(), BBWakeupReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildService(BBAzureDatabaseSyncService.class, nextVersionCheck()).create().startCommand(0, 1);
		assertEquals(splash.getString(R.string.upgrade_required), shadowOf(awaitDialog()).getMessage());
	}

	@Test
	public void forcedUpgradeWithoutAStoreAppStillFinishesTheScreen() throws Exception {
		int installed = BBVersionItem.getLocalAzureVersion(RuntimeEnvironment.getApplication()).androidLatestVersionCode;
		// Both codes one above installed force the upgrade, as in the first test.
		publishVersion(installed + 1, installed + 1);
		Activity splash = bootToSplash();
		AlertDialog force = awaitDialog();
		assertEquals(splash.getString(R.string.upgrade_required), shadowOf(force).getMessage());

		// No app on this phone opens market:// links.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Even though opening the market link cannot succeed here, the splash must still be
		// finishing after the click.
		force.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}
}
