/*
 * Exercises the rate checker screen. The first test rejects a number without a country code and
 * shows the internet rate for a destination. It then shows the combined rate for a callback number
 * chosen through the context menu. The second test checks that the destination field formats the
 * typed number and places the cursor correctly after the first character is deleted.
 */
package com.peldaro.android.social.fenvato.call;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestServers;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.page.call.BBCheckRatesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BBCheckRatesTest {

	@Test
	public void destinationRateIsShownForInternetAndForACallbackNumber() {
		String accCode = CallTestSupport.login("cr");
		CallTestSupport.addSpaxtelAccount(accCode, 2, 1, 3.0);
		TestServers.SPAXTEL.setRate("33", 0.0345);
		// The 1202 prefix matches the callback number saved below, giving the callback leg its own
		// rate.
		TestServers.SPAXTEL.setRate("1202", 0.012);
		CallTestSupport.saveCallbackNumber("Home", "+1 202-555-0111");
		Activity rates = Robolectric.buildActivity(BBCheckRatesActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BBCheckRatesActivity.class)).setup().get();
		EditText to = (EditText) rates.findViewById(R.id.etCallingTo);

		to.setText("12345");
		rates.findViewById(R.id.btCheckRates).performClick();
		// The invalid number gives a toast, not a dialog.
		assertEquals(rates.getString(R.string.spaxtel_invalid_phone_number), ShadowToast.getTextOfLatestToast());

		to.setText("+33142685300");
		// The 0.0345 rate for prefix 33 is shown times 100 as 3.45, and the destination is shown
		// formatted.
		assertEquals(rates.getString(R.string.spaxtel_check_rate_internet_alert, "+33 1 42 68 53 00", "3.45"),
				shadowOf(CallTestSupport.clickForDialog(rates.findViewById(R.id.btCheckRates))).getMessage().toString());

		// The context menu choice is invoked directly with a fake menu item, without opening the
		// menu.
		rates.onContextItemSelected(new RoboMenuItem(R.id.item_call_choose_callback));
		Dialog chooser = ShadowDialog.getLatestDialog();
		ListView numbers = (ListView) chooser.findViewById(R.id.lvCallbackNumbers);
		TestUsers.idleUntil(() -> numbers.getAdapter().getCount() == 1, 10000);
		numbers.performItemClick(null, 0, 0);
		TextView from = (TextView) rates.findViewById(R.id.tvCallingFrom);
		assertEquals("+1 202-555-0111", from.getText().toString());
		// 4.65 is the callback leg 0.012 plus the destination 0.0345, 0.0465 in all, times 100.
		assertEquals(rates.getString(R.string.spaxtel_check_rate_callback_alert, "+1 202-555-0111", "+33 1 42 68 53 00", "4.65"),
				shadowOf(CallTestSupport.clickForDialog(rates.findViewById(R.id.btCheckRates))).getMessage().toString());
	}

	@Test
	public void deletingTheFirstCharacterKeepsTheCursorAtTheStart() {
		CallTestSupport.login("crc");
		Activity rates = Robolectric.buildActivity(BBCheckRatesActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BBCheckRatesActivity.class)).setup().get();
		EditText to = (EditText) rates.findViewById(R.id.etCallingTo);
		to.setText("+33142685300");
		// Setting the text triggers the field's formatting into groups.
		assertEquals("+33 1 42 68 53 00", to.getText().toString());

		to.setSelection(1);
		to.getText().delete(0, 1);
		// With the cursor after the plus, deleting it must leave the cursor at position 0, not
		// pushed past reformatted text.
		assertEquals(0, to.getSelectionStart());
		assertEquals(0, to.getSelectionEnd());
	}
}
