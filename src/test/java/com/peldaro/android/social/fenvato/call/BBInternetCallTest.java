package com.peldaro.android.social.fenvato.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BBInternetCallTest {

	@Test
	public void internetCallFetchesCredentialsAndStopsAtTheLicenceRefusal() {
		final String accCode = CallTestSupport.login("ic");
		String did = CallTestSupport.addSpaxtelAccount(accCode, 3, 2, 4.5);

		final Activity keypad = CallTestSupport.keypadDialing("+44 20 7946 0000");
		AlertDialog choice = CallTestSupport.waitForDialog();
		shadowOf(choice).clickOnItem(0);

		final String refused = keypad.getString(R.string.sip_wrong_lisence_tips);
		TestUsers.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return refused.equals(ShadowToast.getTextOfLatestToast());
			}
		}, 10000);
		assertEquals(did, BBCallSetting.getInstance(keypad).getSpaxtelAccount(accCode).deviceUserName);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog) {
				assertFalse(dialog.isShowing());
			}
		}
		assertEquals(keypad.getString(R.string.registering),
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void withoutAnAccountOnAnyDpTheCallStopsAtTheDialPointsMessage() {
		CallTestSupport.login("ic");
		Activity keypad = CallTestSupport.keypadDialing("+44 20 7946 0000");
		shadowOf(CallTestSupport.waitForDialog()).clickOnItem(0);

		String convert = keypad.getString(R.string.spaxtel_convert_dial_points);
		TestUsers.idleUntil(() -> convert.equals(ShadowToast.getTextOfLatestToast()), 10000);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
	}
}
