package com.peldaro.android.social.fenvato.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.common.ui.BBSpinner;
import com.peldaro.android.social.fenvato.common.ui.BBTextHintView;
import com.peldaro.android.social.fenvato.model.azure.BBCardItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.card.BBMyCardsActivity;
import com.peldaro.android.social.fenvato.page.friends.BBAddFriendsActivity;
import com.peldaro.android.social.fenvato.page.home.BBHomeActivity;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureCardAPI;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Steps shared by the cards, friends and profile tests: screens started the way the app starts
 * them, the field editor, and pictures picked and cropped.
 */
final class CardsTestSupport {

	private CardsTestSupport() {
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the activity the host last started for a result and returns it with its request. */
	static Activity startNextForResult(Activity host, ShadowActivity.IntentForResult[] request) {
		ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
		assertNotNull("nothing started for a result", next);
		request[0] = next;
		try {
			return start(Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Hands a finished screen's result back to the screen that started it. */
	static void returnResult(Activity host, ShadowActivity.IntentForResult request, Activity done) {
		shadowOf(host).receiveResult(request.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/**
	 * The form field with this id (the card sides shown above a form use some of the same ids for
	 * their own text views).
	 */
	static View field(Activity activity, int id) {
		View found = find(activity.getWindow().getDecorView(), id);
		assertNotNull("no field " + activity.getResources().getResourceEntryName(id), found);
		return found;
	}

	private static View find(View view, int id) {
		if (view.getId() == id && (view instanceof BBTextHintView || view instanceof BBSpinner)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps a field, types the value in the field editor and saves; returns the editor. */
	static Activity editField(Activity host, View field, String value) {
		field.performClick();
		ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
		Activity editor = startNextForResult(host, request);
		((EditText) editor.findViewById(R.id.etValue)).setText(value);
		editor.findViewById(R.id.btSave).performClick();
		if (editor.isFinishing()) {
			returnResult(host, request[0], editor);
		}
		return editor;
	}

	/**
	 * Taps a picture, confirms, chooses the gallery in the context menu, answers the gallery with a
	 * picture file and crops it.
	 */
	static void pickPictureFromGallery(Activity host, View picture) throws Exception {
		picture.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(menu).clickOnItem(1);
		idle();

		ShadowActivity.IntentForResult gallery = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		shadowOf(host).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pictureFile(host))));

		ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
		Activity crop = startNextForResult(host, request);
		crop.findViewById(R.id.btDone).performClick();
		returnResult(host, request[0], crop);
	}

	/** Saves a card for the user, as the card editor does, and waits for it. */
	static BBCardItem addCard(Context context, BBUserItem user, String jobTitle) {
		final BBCardItem card = new BBCardItem();
		card.firstName = user.firstName;
		card.lastName = user.lastName;
		card.jobTitle = jobTitle;
		card.companyName = jobTitle + " Co";
		final AtomicBoolean done = new AtomicBoolean();
		new BBAzureCardAPI(context, false).addCard(user, card, true, new TestUsers.AzureDone(done));
		waitFor(() -> done.get());
		assertNotNull(card.id);
		return card;
	}

	/**
	 * Opens home, then My cards from the menu, then the exchange screen from the bump button of
	 * the user's first card.
	 */
	static BBAddFriendsActivity openExchange() {
		return openExchangeController().get();
	}

	static ActivityController<BBAddFriendsActivity> openExchangeController() {
		BBHomeActivity home = start(BBHomeActivity.class, new Intent());
		home.findViewById(R.id.trCards).performClick();
		final Activity myCards = start(BBMyCardsActivity.class, shadowOf(home).getNextStartedActivity());
		waitFor(() -> myCards.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		ListView cards = (ListView) myCards.findViewById(R.id.lvCards);
		cards.getAdapter().getView(0, null, cards).findViewById(R.id.ibBump).performClick();
		Intent exchange = shadowOf(myCards).getNextStartedActivity();
		return Robolectric.buildActivity(BBAddFriendsActivity.class, exchange).setup();
	}

	static File pictureFile(Context context) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(40, 120, 200));
		File file = new File(context.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	static void idle() {
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	static void waitFor(Callable<Boolean> condition) {
		TestUsers.idleUntil(condition, 20000);
	}

	/** Makes an already registered user the current one again, as logging in does. */
	static void becomeCurrent(Context context, BBUserItem user) {
		BBUserItem.updateUserItem(context, user, true);
	}
}
