/*
 * Drives the rewards screens against the stub gateway. Two registered users have their accounts
 * activated through the activation API. The rewards list is then checked for a sponsoring bonus
 * row and a total row, and tapping the bonus must open its history with an entry dated today. A
 * second test checks the empty state. Payment acceptance on the shared stub server is switched on
 * inside a test and off again after each test.
 */
package com.peldaro.android.social.fenvato.promote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestServers;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.promote.BBRewardHistoryActivity;
import com.peldaro.android.social.fenvato.page.promote.BBRewardsActivity;
import com.peldaro.android.social.fenvato.page.signup.BBLoginSignupActivity;
import com.peldaro.android.social.fenvato.webapi.OnAPICompletedListener;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMActivateAccountAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMBaseWebAPI;
import com.peldaro.stub.mlm.MlmGatewayServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class BBRewardsActivityTest {

	@After
	public void unpaid() {
		TestServers.MLM.setPaymentsAccepted(false);
	}

	/** Activates the member's account with one FacePoint package (cost 50), as the gateway's own flow does. */
	private static void activate(BBUserItem member, String sponsorAccCode) {
		// The activation call below uses the PIN "1234" set here, and the wallet is credited with
		// 50 to pay for the one package.
		TestServers.MLM.setSecurityPin(member.userId, "1234");
		TestServers.MLM.creditWallet(member.getAccCode(), MlmGatewayServer.WALLET_BBCOIN, 50);
		// A set-up activity is needed only as the context for the API call.
		Activity host = Robolectric.buildActivity(BBLoginSignupActivity.class).setup().get();
		final AtomicBoolean done = new AtomicBoolean();
		new BBMLMActivateAccountAPI(host, member.mlmMemberCode, member.getAccCode(),
				MlmGatewayServer.WALLET_FACEPOINT, 1, sponsorAccCode, "1234").exec(new OnAPICompletedListener<BBMLMBaseWebAPI>() {
			@Override
			public void onCompleted(BBMLMBaseWebAPI webapi) {
				done.set(true);
			}

			@Override
			public void onFailed(BBMLMBaseWebAPI webapi) {
				// A failed activation throws with the gateway's return message.
				throw new AssertionError(webapi.getReturnMessage());
			}

			@Override
			public void onCanceled(BBMLMBaseWebAPI webapi) {
			}
		});
		// Polls for up to 20 seconds until onCompleted has set the flag.
		TestUsers.idleUntil(done::get, 20000);
	}

	/**
	 * Builds the screen and waits up to 20 seconds for its R.id.progress view to stop being
	 * VISIBLE before any field is read. The layout must contain that view.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		final T activity = Robolectric.buildActivity(screen, intent).setup().get();
		TestUsers.idleUntil(() -> activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE, 20000);
		return activity;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void bonusListShowsItsTotalAndARowOpensItsHistory() {
		BBUserItem member = TestUsers.register(TestUsers.newUserId("rwm"), "secret1");
		BBUserItem sponsor = TestUsers.register(TestUsers.newUserId("rws"), "secret1");
		TestServers.MLM.setPaymentsAccepted(true);
		// The sponsor is activated first, with an empty sponsor code, so that its account code can
		// then be passed as the member's sponsor.
		activate(sponsor, "");
		activate(member, sponsor.getAccCode());

		BBRewardsActivity rewards = open(BBRewardsActivity.class, new Intent().setClassName("com.fenvato", BBRewardsActivity.class.getName()));
		ListView list = (ListView) rewards.findViewById(R.id.lvRewards);
		assertEquals(View.VISIBLE, list.getVisibility());
		// Row 1 is the sponsoring bonus and row 2 the total. Both read 4.50, so the total equals
		// this one bonus.
		View sponsoring = list.getAdapter().getView(1, null, list);
		assertEquals("Sponsoring Bonus", text(sponsoring, R.id.tvBonusType));
		assertEquals("4.50", text(sponsoring, R.id.tvBonusAmount));
		assertEquals("4.50", text(list.getAdapter().getView(2, null, list), R.id.tvTotal));

		// Clicking row 1 must start the history screen, which is then built from that same intent.
		shadowOf(list).performItemClick(1);
		Intent historyIntent = shadowOf(rewards).getNextStartedActivity();
		assertEquals(BBRewardHistoryActivity.class.getName(), historyIntent.getComponent().getClassName());
		BBRewardHistoryActivity history = open(BBRewardHistoryActivity.class, historyIntent);
		ListView rows = (ListView) history.findViewById(R.id.lvHistory);
		// History holds two rows. Row 1 has the 4.50 entry, and its date text must begin with
		// today's date in yyyy-MM-dd form.
		assertEquals(2, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("4.50", text(row, R.id.tvAmount));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(row, R.id.tvDate).substring(0, 10));
	}

	@Test
	public void aMemberWithoutBonusesSeesTheNoBonusText() {
		TestUsers.register(TestUsers.newUserId("rwn"), "secret1");

		BBRewardsActivity rewards = open(BBRewardsActivity.class, new Intent().setClassName("com.fenvato", BBRewardsActivity.class.getName()));

		TextView noBonus = (TextView) rewards.findViewById(R.id.tvNoBonus);
		assertEquals(View.VISIBLE, noBonus.getVisibility());
		assertEquals(rewards.getString(R.string.promote_rewards_no_bonus), noBonus.getText().toString());
		// With no bonuses the list is INVISIBLE, not GONE, and the text view shows the no-bonus
		// string.
		assertEquals(View.INVISIBLE, rewards.findViewById(R.id.lvRewards).getVisibility());
	}
}
