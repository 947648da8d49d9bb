/*
 * Simulates an NFC bump between two users. NFC is switched on in Robolectric's shadows, and B's
 * exchange screen produces its NDEF message through the registered push callback. Then A, made
 * current, receives that message as a discovered intent. The test checks the toast and dialog on
 * A's side. It then checks on the server that each user has the other as a friend and holds the
 * other's card.
 */
package com.peldaro.android.social.fenvato.cards;

import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.addCard;
import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.becomeCurrent;
import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.openExchangeController;
import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.model.azure.BBCardItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.friends.BBAddFriendsActivity;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureCardAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureFriendAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class BBNfcBumpTest {

	@Test
	public void aBeamedCardAddsTheFriendBothWays() {
		Application app = RuntimeEnvironment.getApplication();
		// Feature flag, hardware and enabled state are all set so the default adapter exists and
		// reports NFC as on.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(app);
		shadowOf(nfc).setEnabled(true);
		final BBUserItem a = TestUsers.register(TestUsers.newUserId("nfa"), "secret1");
		final BBUserItem b = TestUsers.register(TestUsers.newUserId("nfb"), "secret1");

		// B's phone offers its message.
		BBCardItem bCard = addCard(app, b, "Designer");
		startNfcBump(openExchangeController().get());
		// Calls the push callback directly, as contact would, to capture the message B's screen
		// offers.
		NdefMessage bMessage = shadowOf(nfc).getNdefPushMessageCallback().createNdefMessage(null);

		// A's phone, bumping too, receives it.
		becomeCurrent(app, a);
		// A's own card is the one B should end up holding.
		BBCardItem aCard = addCard(app, a, "Engineer");
		ActivityController<BBAddFriendsActivity> aScreen = openExchangeController();
		startNfcBump(aScreen.get());
		// Copies the intent that A's screen registered for foreground dispatch and adds the
		// discovered action and B's message.
		Intent beam = new Intent(shadowOf(shadowOf(nfc).getIntent()).getSavedIntent())
				.setAction(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { bMessage });
		// Delivers the beam to the running screen instead of starting a new one.
		aScreen.newIntent(beam);
		waitFor(() -> "You received a card".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Congratulations!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		assertNotNull(a.existFriend(b.userId));
		assertEquals(bCard.id, friendCards(app, a).get(0).id);
		AtomicBoolean done = new AtomicBoolean();
		// Reloads B's friends from the server so that b.existFriend reflects the link made from
		// A's side.
		new BBAzureFriendAPI(app, true).getFriends(b, new TestUsers.AzureDone(done));
		waitFor(() -> done.get());
		assertNotNull(b.existFriend(a.userId));
		assertEquals(aCard.id, friendCards(app, b).get(0).id);
	}

	/** Chooses NFC and taps the bump button. */
	private static void startNfcBump(BBAddFriendsActivity screen) {
		screen.findViewById(R.id.tvNFCTag).performClick();
		screen.findViewById(R.id.flBump).performClick();
	}

	/**
	 * Fetches the user's friend cards into the user object and returns that list.
	 */
	private static java.util.ArrayList<BBCardItem> friendCards(Application app, BBUserItem user) {
		AtomicBoolean done = new AtomicBoolean();
		new BBAzureCardAPI(app, true).getFriendCards(user, new TestUsers.AzureDone(done));
		waitFor(() -> done.get());
		return user.getFriendCards();
	}
}
