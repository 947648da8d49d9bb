/*
 * Fills the invite form and checks the two ways it sends. With the default service it sends an SMS
 * view intent to the chosen country's prefix plus the number. With service row 1 it sends a share
 * chooser wrapping a plain-text send. Both carry the same message, built from the friend's name,
 * the text and the contact number.
 */
package com.peldaro.android.social.fenvato.promote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.common.BBLocales;
import com.peldaro.android.social.fenvato.common.ui.BBSpinner;
import com.peldaro.android.social.fenvato.page.promote.BBInviteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BBInviteActivityTest {

	/**
	 * Opens the spinner's list dialog and clicks the row. It then idles the main looper so the
	 * selection's callbacks run before the next check.
	 */
	private static void pick(BBSpinner spinner, int row) {
		spinner.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void type(BBInviteActivity invite, int id, String text) {
		((EditText) invite.findViewById(id)).setText(text);
	}

	@Test
	public void smsAndEmailEachStartTheInviteBuiltFromTheForm() {
		TestUsers.register(TestUsers.newUserId("inv"), "secret1");
		BBInviteActivity invite = Robolectric.buildActivity(BBInviteActivity.class,
				new Intent().setClassName("com.fenvato", BBInviteActivity.class.getName())).setup().get();

		// The country row is looked up by country code, so the test does not depend on list order;
		// picking it sets the shown code to +44.
		pick((BBSpinner) invite.findViewById(R.id.bbsCountry), BBLocales.getInstance(invite).getCountryIndexByCountryCode("GB"));
		assertEquals("+44", ((TextView) invite.findViewById(R.id.tvPhoneNumCode)).getText().toString());
		type(invite, R.id.etYourFriendName, "Ann");
		type(invite, R.id.etContactNum, "0123");
		type(invite, R.id.etMessage, "Join me on Fenvato");
		// Expected body: a greeting with the friend's name, then the message, then the contact
		// number in parentheses, each line ending in a newline.
		String message = "Hi, Ann\nJoin me on Fenvato\nContact me at (0123)\n";

		// Without a phone number the default send starts nothing.
		invite.findViewById(R.id.btSend).performClick();
		assertNull(shadowOf(invite).getNextStartedActivity());

		type(invite, R.id.etPhoneNumber, "7700900123");
		invite.findViewById(R.id.btSend).performClick();
		Intent sms = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// The number is appended straight after the +44 prefix, with no separator.
		assertEquals("sms:+447700900123", sms.getDataString());
		assertEquals(message, sms.getStringExtra("sms_body"));

		pick((BBSpinner) invite.findViewById(R.id.bbsService), 1);
		invite.findViewById(R.id.btSend).performClick();
		Intent chooser = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(message, share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
