/*
 * Drives the registration screen under Robolectric while another account is already signed in. It
 * fills the form through the two helpers and checks that a missing contact number is refused with
 * a toast. It then submits the form and waits for the congratulation dialog. Finally it logs the
 * new account in through the gateway login call, to show the account exists with a numeric member
 * code.
 */
package com.peldaro.android.social.fenvato.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.common.BBLocales;
import com.peldaro.android.social.fenvato.common.ui.BBSpinner;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.signup.BBLoginSignupActivity;
import com.peldaro.android.social.fenvato.page.subscription.BBRegistrationActivity;
import com.peldaro.android.social.fenvato.webapi.OnAPICompletedListener;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMLoginAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BBRegistrationActivityTest {

	/**
	 * Sets the text of the EditText with the given id; a view of any other type fails the cast.
	 */
	private static void type(BBRegistrationActivity form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	/**
	 * Opens the spinner's choice dialog, clicks the given row of the latest alert dialog, then
	 * runs the queued main-looper tasks so that whatever the choice posts is done before the
	 * caller checks other fields.
	 */
	private static void pick(BBSpinner spinner, int row) {
		spinner.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void aSecondAccountIsRegisteredFromTheFormAndAnEmptyFieldIsRefused() {
		String userId = TestUsers.newUserId("reg");
		// This first account is the signed-in user when the form opens; the check after submitting
		// shows that the form does not replace it.
		TestUsers.register(userId, "secret1");
		final BBRegistrationActivity form = Robolectric.buildActivity(BBRegistrationActivity.class,
				new Intent().setClassName("com.fenvato", BBRegistrationActivity.class.getName())).setup().get();

		String secondId = TestUsers.newUserId("second");
		type(form, R.id.etFirstName, "Bea");
		type(form, R.id.etLastName, "Second");
		type(form, R.id.etEmail, secondId + "@example.com");
		type(form, R.id.etUserID, secondId);
		type(form, R.id.etPassword, "secret2");
		pick((BBSpinner) form.findViewById(R.id.bbsGender), 1);
		// The row is looked up from the country code, so the test does not depend on the order of
		// the country list.
		pick((BBSpinner) form.findViewById(R.id.bbsCountry), BBLocales.getInstance(form).getCountryIndexByCountryCode("JE"));
		// The phone prefix follows the chosen country: JE gives +44.
		assertEquals("+44", ((BBSpinner) form.findViewById(R.id.bbsPrefixPhoneNum)).getText());
		((CheckBox) form.findViewById(R.id.cbAgreeTerms)).setChecked(true);

		// Every field except the contact number is filled, so this click must be refused with the
		// fill-correct-info toast.
		form.findViewById(R.id.btRegister).performClick();
		assertEquals(form.getString(R.string.please_fill_correct_info), ShadowToast.getTextOfLatestToast());

		type(form, R.id.etContactNumber, "81234567");
		form.findViewById(R.id.btRegister).performClick();
		// Only a dialog whose message is the congratulation text ends the wait; any other dialog
		// that is latest keeps it polling.
		TestUsers.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& form.getString(R.string.account_registration_congratulation).equals(
						String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 20000);
		assertEquals(userId, BBUserItem.getCurrentUserName(form));
		// Confirming the dialog must close the form.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(form.isFinishing());

		// Stays null until a callback runs; onCanceled writes nothing, so a cancel leaves the wait
		// to run out.
		final AtomicReference<String> memberCode = new AtomicReference<>();
		final BBMLMLoginAPI login = new BBMLMLoginAPI(
				Robolectric.buildActivity(BBLoginSignupActivity.class).setup().get(), secondId, "secret2");
		login.exec(new OnAPICompletedListener<BBMLMBaseWebAPI>() {
			@Override
			public void onCompleted(BBMLMBaseWebAPI webapi) {
				memberCode.set(login.loginDetails.membCode + "/" + login.loginDetails.countryType);
			}

			@Override
			public void onFailed(BBMLMBaseWebAPI webapi) {
				// The refusal text becomes the assertion message below, so a failed login shows
				// the gateway's reason.
				memberCode.set("refused: " + webapi.getReturnMessage());
			}

			@Override
			public void onCanceled(BBMLMBaseWebAPI webapi) {
			}
		});
		TestUsers.idleUntil(() -> memberCode.get() != null, 20000);
		// Expects digits, a slash and country type 0, for example 12345/0.
		assertTrue(memberCode.get(), memberCode.get().matches("[0-9]+/0"));

	}
}
