/*
 * Covers the internet branch of the keypad's calling-method dialog, item 0. With a Spaxtel
 * account, the app fetches and stores the account's SIP user name, shows a registering progress
 * dialog and stops at the licence toast. Without any account, it stops at the dial-points toast
 * and no progress dialog remains showing.
 */
package com.peldaro.android.social.fenvato.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.page.call.BBCallSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class BBInternetCallTest {

	@Test
	public void internetCallFetchesCredentialsAndStopsAtTheLicenceRefusal() {
		String accCode = CallTestSupport.login("ic");
		String did = CallTestSupport.addSpaxtelAccount(accCode, 3, 2, 4.5);

		Activity keypad = CallTestSupport.keypadDialing("+44 20 7946 0000");
		shadowOf(CallTestSupport.waitForDialog()).clickOnItem(0);

		String refused = keypad.getString(R.string.sip_wrong_lisence_tips);
		TestUsers.idleUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 10000);
		// The DID returned by the stub server is stored as the device user name for the account
		// code.
		assertEquals(did, BBCallSetting.getInstance(keypad).getSpaxtelAccount(accCode).deviceUserName);
		boolean registering = false;
		// The registering dialog is found among all dialogs shown, since others may have opened
		// later; it must be closed by now.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog
					&& keypad.getString(R.string.registering).equals(shadowOf((ProgressDialog) dialog).getMessage())) {
				assertFalse(dialog.isShowing());
				registering = true;
			}
		}
		assertTrue(registering);
	}

	@Test
	public void withoutAnAccountOnAnyDpTheCallStopsAtTheDialPointsMessage() {
		// Logging in without adding a Spaxtel account leaves every DP slot empty.
		CallTestSupport.login("ic");
		Activity keypad = CallTestSupport.keypadDialing("+44 20 7946 0000");
		shadowOf(CallTestSupport.waitForDialog()).clickOnItem(0);

		String convert = keypad.getString(R.string.spaxtel_convert_dial_points);
		TestUsers.idleUntil(() -> convert.equals(ShadowToast.getTextOfLatestToast()), 10000);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// No progress dialog may be left open after the refusal.
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
	}
}
