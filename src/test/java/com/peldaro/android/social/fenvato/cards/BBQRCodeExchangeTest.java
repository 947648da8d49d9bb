/*
 * Checks the QR exchange. Each user's screen shows a code that is decoded with the ZXing reader,
 * and A's code is checked for its JSON fields. A then scans B's code through CaptureActivity with
 * a preset result. One scan must add B as a friend along with B's card. A repeat scan must report
 * an existing friend and leave B's stored name as it was, and text that is not a card must be
 * rejected with a toast.
 */
package com.peldaro.android.social.fenvato.cards;

import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.addCard;
import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.becomeCurrent;
import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.openExchange;
import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.fenvato.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.azure.database.BBAzureDatabase;
import com.peldaro.android.social.fenvato.model.azure.BBCardItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.friends.BBAddFriendsActivity;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureCardAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class BBQRCodeExchangeTest {

	@Test
	public void scanningAFriendsCodeAddsTheFriendAndTheCard() throws Exception {
		BBUserItem a = TestUsers.register(TestUsers.newUserId("qra"), "secret1");
		BBUserItem b = TestUsers.register(TestUsers.newUserId("qrb"), "secret1");
		addCard(RuntimeEnvironment.getApplication(), b, "Designer");
		BBAddFriendsActivity bScreen = openExchange();
		// Decoded now, while B's screen is showing, so it is B's code that A scans later.
		String bCode = shownCode(bScreen);

		// A's phone has never loaded B's profile.
		BBAzureDatabase.getInstance(bScreen).localStore.delete("BBUserTable", b.id);
		// From here on the screens act as A.
		becomeCurrent(bScreen, a);
		BBCardItem aCard = addCard(bScreen, a, "Engineer");
		BBAddFriendsActivity aScreen = openExchange();
		// A's code is JSON carrying the card id, user id, main account code and member code.
		JSONObject aCode = new JSONObject(shownCode(aScreen));
		assertEquals(aCard.id, aCode.getString("card_id"));
		assertEquals(a.userId, aCode.getString("friend_id"));
		assertEquals(a.getMLMMainAccount().accCode, aCode.getString("friend_acc_id"));
		assertEquals(a.mlmMemberCode, aCode.getString("friend_member_code"));

		scan(aScreen, bCode);
		// This toast signals that the scan added the friend and card.
		waitFor(() -> "You received a card".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(a.existFriend(b.userId));
		AtomicBoolean done = new AtomicBoolean();
		// Loads the friend cards from the server into A's object before reading them.
		new BBAzureCardAPI(aScreen, false).getFriendCards(a, new TestUsers.AzureDone(done));
		waitFor(() -> done.get());
		assertEquals(b.userId, a.getFriendCards().get(0).ownerUserId);
		assertEquals("Designer", a.getFriendCards().get(0).jobTitle);

		// A second scan keeps B as B.
		scan(aScreen, bCode);
		// The repeat scan must show the already-friend string from the app's resources.
		waitFor(() -> aScreen.getString(R.string.friends_already_friend).equals(ShadowToast.getTextOfLatestToast()));
		// B's entry still carries B's first name, so the repeat scan did not overwrite it.
		assertEquals(b.firstName, a.existFriend(b.userId).firstName);

		scan(aScreen, "not a card");
		// Text that is not a card code is refused, and the toast is checked without waiting.
		assertEquals("This code is not a card", ShadowToast.getTextOfLatestToast());
	}

	/** Opens the QR tab and reads the code it shows. */
	private static String shownCode(Activity screen) throws Exception {
		screen.findViewById(R.id.btQrCode).performClick();
		final View shown = screen.findViewById(R.id.qrcode_result_layout);
		// The code is shown asynchronously, so the image is read only once its layout is visible.
		waitFor(() -> shown.getVisibility() == View.VISIBLE);
		Bitmap code = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.ivQRCode)).getDrawable()).getBitmap();
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		// ARGB pixels go through ZXing's luminance source and hybrid binarizer, and decode throws
		// if no QR code is found.
		RGBLuminanceSource source = new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	/** Taps Scan; the scanner stand-in returns the text. */
	private static void scan(Activity screen, String text) {
		screen.findViewById(R.id.btScan).performClick();
		ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
		// Set before the scanner starts, so it returns this text and finishes at once.
		CaptureActivity.setScanResult(text);
		Activity scanner = CardsTestSupport.startNextForResult(screen, request);
		// The scan request must ask for QR mode.
		assertEquals("QR_CODE_MODE", request[0].intent.getStringExtra("SCAN_MODE"));
		assertTrue(scanner.isFinishing());
		CardsTestSupport.returnResult(screen, request[0], scanner);
	}
}
