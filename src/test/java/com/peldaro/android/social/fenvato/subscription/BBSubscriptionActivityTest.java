/*
 * Walks the subscription pager through its three steps against the test MLM gateway: choosing a
 * package, choosing a wallet, and confirming with the security PIN. Each step's view is read out
 * of the fragment manager. The first test takes an inactive account with a funded BBCoin wallet up
 * to the unpaid refusal. It then lets the gateway accept payments and checks that a fresh screen
 * carries a chosen quantity through to the last step. The second test checks that leaving the
 * wallet step before any wallet is selected keeps the pager where it is. The gateway's payment
 * state is shared, so it is reset after each test.
 */
package com.peldaro.android.social.fenvato.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestServers;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.common.ui.BBSpinner;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.subscription.BBPaymentCompletedFragment;
import com.peldaro.android.social.fenvato.page.subscription.BBPaymentMethodFragment;
import com.peldaro.android.social.fenvato.page.subscription.BBSelectLicenseFragment;
import com.peldaro.android.social.fenvato.page.subscription.BBSubscriptionActivity;
import com.peldaro.stub.mlm.MlmGatewayServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BBSubscriptionActivityTest {

	@After
	public void unpaid() {
		// Puts the gateway back to refusing payments, so a test that turned them on cannot leave
		// later tests with paid accounts.
		TestServers.MLM.setPaymentsAccepted(false);
	}

	/** The view of the subscription step (a fragment in the pager) of the given class. */
	private static View step(BBSubscriptionActivity subscription, Class<?> stepClass) {
		// Returns the view of the first fragment of the given class; when there is none, the test
		// fails with the class name instead of getting a null view.
		for (Fragment fragment : subscription.getSupportFragmentManager().getFragments()) {
			if (stepClass.isInstance(fragment)) {
				return fragment.getView();
			}
		}
		throw new AssertionError("no step " + stepClass.getSimpleName());
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void packagesWalletsThenThePinStepIsRefusedAsUnpaid() {
		BBUserItem user = TestUsers.register(TestUsers.newUserId("sub"), "secret1");
		// 80 BBCoins, so buying the 50.00 package leaves 30.00.
		TestServers.MLM.creditWallet(user.getAccCode(), MlmGatewayServer.WALLET_BBCOIN, 80);
		final BBSubscriptionActivity subscription = Robolectric.buildActivity(BBSubscriptionActivity.class,
				new Intent().setClassName("com.fenvato", BBSubscriptionActivity.class.getName())).setup().get();
		// Waits until the progress view is hidden before reading the loaded steps.
		TestUsers.idleUntil(() -> subscription.findViewById(R.id.progress).getVisibility() != View.VISIBLE, 20000);

		View license = step(subscription, BBSelectLicenseFragment.class);
		assertEquals(user.mlmMemberCode, text(license, R.id.tvCode));
		assertEquals("Inactive", text(license, R.id.tvStatus));
		// An inactive account is offered two packages.
		assertEquals(2, ((ViewPager) license.findViewById(R.id.vpPackages)).getAdapter().getCount());
		View firstPackage = subscription.getPackageFragment(0).getView();
		assertEquals("FacePoint Package", text(firstPackage, R.id.tvName));
		assertEquals("50.00", text(firstPackage, R.id.tvPriceAmount));

		license.findViewById(R.id.btNext).performClick();
		final View method = step(subscription, BBPaymentMethodFragment.class);
		// The spinner's text stays empty until the wallets arrive, so its first text ends the
		// wait.
		TestUsers.idleUntil(() -> ((BBSpinner) method.findViewById(R.id.bbsPaymentMethod)).getText().length() > 0, 20000);
		// Pager item 1 is the payment-method step.
		assertEquals(1, ((ViewPager) subscription.findViewById(R.id.vpFragment)).getCurrentItem());
		assertEquals("BBCoin (80.00)", ((BBSpinner) method.findViewById(R.id.bbsPaymentMethod)).getText());

		method.findViewById(R.id.btNext).performClick();
		View complete = step(subscription, BBPaymentCompletedFragment.class);
		assertEquals("BBCoin", text(complete, R.id.tvPaymentMethod));
		assertEquals("80.00", text(complete, R.id.tvBalance));
		assertEquals("50.00", text(complete, R.id.tvTotalCost));
		// The balance left is the balance minus the cost: 80.00 - 50.00 = 30.00.
		assertEquals("30.00", text(complete, R.id.tvBalanceLeft));

		// With the PIN field empty, the step shows the pin-required dialog instead of paying.
		complete.findViewById(R.id.btNext).performClick();
		assertEquals(subscription.getString(R.string.account_subscription_pin_required),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((EditText) complete.findViewById(R.id.etSecurityPin)).setText("1234");
		complete.findViewById(R.id.btNext).performClick();
		// The gateway's refusal for an unpaid account arrives as a toast whose text contains
		// unpaid.
		TestUsers.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("unpaid"));

		// Once paid (the test's own call), the account is active and may buy BBCoins in any quantity.
		TestServers.MLM.setPaymentsAccepted(true);
		TestServers.MLM.setSecurityPin(user.userId, "1234");
		// The pin-required dialog is still the latest one; clearing it makes the wait below end
		// only on a dialog from this payment.
		ShadowAlertDialog.reset();
		complete.findViewById(R.id.btNext).performClick();
		TestUsers.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		// A new screen loads the account again, now active.
		final BBSubscriptionActivity active = Robolectric.buildActivity(BBSubscriptionActivity.class,
				new Intent().setClassName("com.fenvato", BBSubscriptionActivity.class.getName())).setup().get();
		// The active account's list has a package at index 2, beyond the two an inactive account
		// sees; the quantity typed there must reach the final step.
		TestUsers.idleUntil(() -> active.findViewById(R.id.progress).getVisibility() != View.VISIBLE, 20000);
		((ViewPager) active.findViewById(R.id.vpPackages)).setCurrentItem(2);
		((EditText) active.getPackageFragment(2).getView().findViewById(R.id.etQuantity)).setText("3");
		step(active, BBSelectLicenseFragment.class).findViewById(R.id.btNext).performClick();
		final View coinMethod = step(active, BBPaymentMethodFragment.class);
		TestUsers.idleUntil(() -> ((BBSpinner) coinMethod.findViewById(R.id.bbsPaymentMethod)).getText().length() > 0, 20000);
		coinMethod.findViewById(R.id.btNext).performClick();
		// The quantity typed on the package page reaches the confirmation step unchanged.
		assertEquals("3", text(step(active, BBPaymentCompletedFragment.class), R.id.tvQuantity));
	}

	@Test
	public void nextBeforeTheWalletsArriveStaysOnThePaymentMethodStep() {
		// No wallet is credited, and the test presses Next without waiting for the wallets to
		// arrive.
		TestUsers.register(TestUsers.newUserId("sub"), "secret1");
		final BBSubscriptionActivity subscription = Robolectric.buildActivity(BBSubscriptionActivity.class,
				new Intent().setClassName("com.fenvato", BBSubscriptionActivity.class.getName())).setup().get();
		TestUsers.idleUntil(() -> subscription.findViewById(R.id.progress).getVisibility() != View.VISIBLE, 20000);

		step(subscription, BBSelectLicenseFragment.class).findViewById(R.id.btNext).performClick();
		View method = step(subscription, BBPaymentMethodFragment.class);
		// -1 means that no payment method is selected yet.
		assertEquals(-1, ((BBSpinner) method.findViewById(R.id.bbsPaymentMethod)).getSelectedItemPosition());
		method.findViewById(R.id.btNext).performClick();
		// The pager stays on item 1, the payment-method step.
		assertEquals(1, ((ViewPager) subscription.findViewById(R.id.vpFragment)).getCurrentItem());
	}
}
