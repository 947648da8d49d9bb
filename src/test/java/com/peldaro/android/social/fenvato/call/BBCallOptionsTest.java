/*
 * Checks two entries of the call options popup on the home screen. The balance entry sums the
 * balances of the user's Spaxtel accounts across DP slots into one message. The settings entry
 * opens the call settings screen, where the force-SMS toggle must survive a fresh screen. The
 * private pick helper opens the popup and selects an entry by position.
 */
package com.peldaro.android.social.fenvato.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.page.call.BBCallCheckPointDialog;
import com.peldaro.android.social.fenvato.page.home.BBHomeActivity;
import com.peldaro.android.social.fenvato.page.call.BBCallSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BBCallOptionsTest {

	@Test
	public void optionsPopupShowsTheBalanceOfAllDpAccountsAndForceSmsIsKept() {
		String accCode = CallTestSupport.login("op");
		// Two accounts on different DP slots let the test see that balances are added up, not
		// taken from a single slot.
		CallTestSupport.addSpaxtelAccount(accCode, 3, 1, 1.25);
		CallTestSupport.addSpaxtelAccount(accCode, 1, 1, 0.5);
		Activity home = Robolectric.buildActivity(BBHomeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BBHomeActivity.class)).setup().get();

		// Clearing the recorded dialogs first means the latest dialog can only be one opened by
		// this pick.
		ShadowDialog.reset();
		pick(home, 1);
		// The balance comes back from the server in the background, so this waits (up to 20000 ms)
		// until the check-point dialog is the latest one.
		TestUsers.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof BBCallCheckPointDialog, 20000);
		Dialog balance = ShadowDialog.getLatestDialog();
		// The expected 175 is the sum 1.25 + 0.5 = 1.75, times 100.
		assertEquals(home.getString(R.string.international_call_your_balance, "175"),
				((TextView) balance.findViewById(R.id.tvMessage)).getText().toString());

		pick(home, 3);
		// Picking entry 3 does not open a dialog; it starts an activity, which the shadow records
		// as the next started intent.
		Intent settingsIntent = shadowOf(home).getNextStartedActivity();
		assertEquals(BBCallSettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
		Activity settings = Robolectric.buildActivity(BBCallSettingsActivity.class, settingsIntent).setup().get();
		ToggleButton forceSms = (ToggleButton) settings.findViewById(R.id.tbForceSMS);
		assertFalse(forceSms.isChecked());
		forceSms.performClick();
		// Finishing and rebuilding from the same intent gives a new activity instance, so the
		// checked toggle can only come from stored settings.
		settings.finish();

		settings = Robolectric.buildActivity(BBCallSettingsActivity.class, settingsIntent).setup().get();
		assertTrue(((ToggleButton) settings.findViewById(R.id.tbForceSMS)).isChecked());
	}

	/** Opens the call options popup from home and picks an option. */
	private static void pick(Activity home, int option) {
		// Each pick reopens the popup, because a pick is expected to dismiss it.
		home.findViewById(R.id.btCallOptions).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView options = (ListView) popup.getContentView().findViewById(R.id.lvOptions);
		// The option index is passed as both list position and row id.
		options.performItemClick(null, option, option);
		// Selecting an entry must close the popup.
		assertFalse(popup.isShowing());
	}
}
