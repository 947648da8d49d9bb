/*
 * Covers the callback branch of the keypad's calling-method dialog, in which entry 1 is callback.
 * With saved numbers, a chosen number makes the stub Spaxtel server record a triggered call. With
 * force SMS on, an SMS carries the request instead. With no saved numbers, a warning offers the
 * add-callback screen. Each test logs in a fresh user through CallTestSupport.
 */
package com.peldaro.android.social.fenvato.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestServers;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.page.call.BBAddCallbackActivity;
import com.peldaro.android.social.fenvato.page.call.BBCallSetting;
import com.peldaro.android.social.fenvato.page.call.BBChooseCallbackNumberDialog;
import com.peldaro.stub.spaxtel.SpaxtelServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class BBCallbackCallTest {

	@Test
	public void choosingASavedCallbackNumberTriggersTheCallback() {
		String accCode = CallTestSupport.login("cb");
		// Slot 3 and service level 2 feed the triggered call's service level and the SMS password
		// checked below.
		final String did = CallTestSupport.addSpaxtelAccount(accCode, 3, 2, 1.25);
		TestServers.SPAXTEL.setRate("44", 0.05);
		TestServers.SPAXTEL.setRate("1", 0.01);

		// Home is saved first and so becomes the default, leaving Office at list position 1.
		CallTestSupport.saveCallbackNumber("Home", "+1 202-555-0111");
		CallTestSupport.saveCallbackNumber("Office", "+1 202-555-0122");
		Activity keypad = CallTestSupport.keypadDialing("+44 20 7946 0000");
		// Item 1 of the calling-method dialog is callback; item 0 is the internet call.
		shadowOf(CallTestSupport.waitForDialog()).clickOnItem(1);

		Dialog chooser = ShadowDialog.getLatestDialog();
		assertEquals(BBChooseCallbackNumberDialog.class, chooser.getClass());
		ListView numbers = (ListView) chooser.findViewById(R.id.lvCallbackNumbers);
		// The chooser loads numbers in the background, so the click waits until both rows exist.
		TestUsers.idleUntil(() -> numbers.getAdapter().getCount() == 2, 10000);
		numbers.performItemClick(null, 1, 1);

		// The stub server is shared, so calls are matched by this test's own DID rather than taken
		// as the only entry.
		TestUsers.idleUntil(() -> TestServers.SPAXTEL.getTriggeredCalls().stream().anyMatch(c -> c.did.equals(did)), 10000);
		SpaxtelServer.TriggeredCall call = TestServers.SPAXTEL.getTriggeredCalls().stream()
				.filter(c -> c.did.equals(did)).findFirst().get();
		// The number shown with spaces and a dash is sent in compact form, digits after a plus.
		assertEquals("+12025550122", call.callbackNumber);
		assertEquals("+442079460000", call.destinationNumber);
		assertEquals("BB_ANDROID", call.origin);
		assertEquals(2, call.serviceLevel);

		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(keypad.getString(R.string.spaxtel_callback_request_wait, "Office", "+1 202-555-0122"),
				shadowOf(wait).getMessage().toString());
		// 125 is the account balance of 1.25 times 100, the same scaling as the options popup.
		String done = keypad.getString(R.string.spaxtel_callback_call, "+1 202-555-0122", 125);
		TestUsers.idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(wait.isShowing());
		// After a successful request the keypad field is reset to just the plus sign.
		assertEquals("+", ((EditText) keypad.findViewById(R.id.etPhoneNo)).getText().toString());
	}

	@Test
	public void withForceSmsTheCallbackIsRequestedBySms() {
		String accCode = CallTestSupport.login("cb");
		String did = CallTestSupport.addSpaxtelAccount(accCode, 3, 2, 1.25);
		CallTestSupport.saveCallbackNumber("Home", "+1 202-555-0111");
		// Force SMS is set before the keypad opens, so the callback choice goes straight to the
		// SMS dialog.
		BBCallSetting.getInstance(RuntimeEnvironment.getApplication()).setForceSMSCallback(true);

		Activity keypad = CallTestSupport.keypadDialing("+44 20 7946 0000");
		shadowOf(CallTestSupport.waitForDialog()).clickOnItem(1);
		AlertDialog sms = CallTestSupport.waitForDialog();
		assertEquals(keypad.getString(R.string.dialog_sms_title), shadowOf(sms).getTitle().toString());
		sms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs work that the button click posts, including the send.
		shadowOf(Looper.getMainLooper()).idle();

		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// The text is DID, slot password (devpw plus slot 3), callback number and destination,
		// each without the plus and separated by hash signs.
		assertEquals(did + "#devpw3#12025550111#442079460000", sent.getText());
	}

	@Test
	public void withoutCallbackNumbersTheWarningOffersSettings() {
		// No Spaxtel account and no callback numbers are set up, so the callback choice must stop
		// at the empty warning.
		CallTestSupport.login("cb");
		Activity keypad = CallTestSupport.keypadDialing("+44 20 7946 0000");
		shadowOf(CallTestSupport.waitForDialog()).clickOnItem(1);

		AlertDialog warning = CallTestSupport.waitForDialog();
		assertEquals(keypad.getString(R.string.spaxtel_callback_empty), shadowOf(warning).getMessage().toString());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(keypad).getNextStartedActivity();
		assertEquals(BBAddCallbackActivity.class.getName(), settings.getComponent().getClassName());
	}
}
