/*
 * Checks the call keypad reached from the home screen: number formatting and key tones while
 * dialling, deletion, the add-to-favourites page, the calling-method choice and the one-digit
 * case. CallTestSupport presses the keys. In these assertions key 11 deletes and key 10 opens the
 * favourites page.
 */
package com.peldaro.android.social.fenvato.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.model.azure.BBCallFavoriteItem;
import com.peldaro.android.social.fenvato.page.call.BBAddToFavoritesActivity;
import com.peldaro.android.social.fenvato.page.call.BBCallKeypadActivity;
import com.peldaro.android.social.fenvato.page.home.BBHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class BBCallKeypadTest {

	@Test
	public void keypadFormatsEditsAndOpensCallChoiceAndAddFavourite() {
		TestUsers.register(TestUsers.newUserId("kp"), "secret1");
		Activity home = Robolectric.buildActivity(BBHomeActivity.class).setup().get();
		home.findViewById(R.id.btKeypad).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(BBCallKeypadActivity.class.getName(), intent.getComponent().getClassName());

		Activity keypad = Robolectric.buildActivity(BBCallKeypadActivity.class, intent).setup().get();
		EditText phoneNo = (EditText) keypad.findViewById(R.id.etPhoneNo);
		// A fresh keypad shows only the plus sign.
		assertEquals("+", phoneNo.getText().toString());

		// Twelve digits are grouped as a UK number, and one tone plays for each digit.
		CallTestSupport.dial(keypad, "442079460000");
		assertEquals("+44 20 7946 0000", phoneNo.getText().toString());
		assertEquals(12, ShadowToneGenerator.getPlayedTones().size());

		// A click removes the last digit, a long click clears back to the plus sign, and a further
		// click leaves the plus sign in place.
		CallTestSupport.key(keypad, "11").performClick();
		assertEquals("+44 20 7946 000", phoneNo.getText().toString());
		CallTestSupport.key(keypad, "11").performLongClick();
		assertEquals("+", phoneNo.getText().toString());
		CallTestSupport.key(keypad, "11").performClick();
		assertEquals("+", phoneNo.getText().toString());

		// After a US number, key 10 starts BBAddToFavoritesActivity with a favourite item in its
		// extras that holds the formatted number and the +1 calling code.
		CallTestSupport.dial(keypad, "12025550123");
		CallTestSupport.key(keypad, "10").performClick();
		Intent fav = shadowOf(keypad).getNextStartedActivity();
		assertEquals(BBAddToFavoritesActivity.class.getName(), fav.getComponent().getClassName());
		BBCallFavoriteItem item = (BBCallFavoriteItem) fav.getSerializableExtra("extra_favorite_item");
		assertEquals("+1 202-555-0123", item.phoneNumber);
		assertEquals("+1", item.countryCallingCode);

		// The call button's dialog offers internet-to-phone calling first and cellular callback
		// second.
		AlertDialog choice = CallTestSupport.clickForDialog(keypad.findViewById(R.id.btCall));
		ListView options = choice.getListView();
		assertEquals(keypad.getString(R.string.spaxtel_internet_to_phone_call), options.getAdapter().getItem(0));
		assertEquals(keypad.getString(R.string.spaxtel_cellular_call_via_callback), options.getAdapter().getItem(1));

		// A one-digit number, such as voicemail's, is not dialled and leaves no wait showing.
		ShadowDialog.reset();
		// putExtra changes the home screen's intent in place and returns it, so this keypad opens
		// with 1 already filled in.
		Robolectric.buildActivity(BBCallKeypadActivity.class, intent.putExtra(BBCallKeypadActivity.EXTRA_PHONE_NO, "1")).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
