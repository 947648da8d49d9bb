/*
 * Exercises the card list and the card editor. It creates a card with typed fields and two picked
 * pictures, edits it, adds a second card and makes that the default, then deletes the first. Each
 * editor is started for result from the list, and its result is handed back with returnResult so
 * the list reloads. The request for the latest edit lives in sEditRequest, which openEditor, save
 * and the delete step share. Checks cover toasts, list rows, the user's card list and the bytes of
 * the uploaded images.
 */
package com.peldaro.android.social.fenvato.cards;

import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.editField;
import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.field;
import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.pickPictureFromGallery;
import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.returnResult;
import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.start;
import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.startNextForResult;
import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.common.ui.BBBackCardFragment;
import com.peldaro.android.social.fenvato.common.ui.BBFrontCardFragment;
import com.peldaro.android.social.fenvato.model.azure.BBCardItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.card.BBMyCardsActivity;
import com.peldaro.android.social.fenvato.page.home.BBHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class BBMyCardsTest {

	@Test
	public void createEditMakeDefaultAndDeleteCards() throws Exception {
		TestUsers.register(TestUsers.newUserId("cardb"), "secret1");
		BBUserItem user = TestUsers.register(TestUsers.newUserId("carda"), "secret1");
		BBHomeActivity home = start(BBHomeActivity.class, new Intent());
		home.findViewById(R.id.trCards).performClick();
		final BBMyCardsActivity myCards = start(BBMyCardsActivity.class, shadowOf(home).getNextStartedActivity());
		// Waits for the first card load, since the count is only meaningful after it.
		waitFor(() -> myCards.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		assertEquals("Business cards: 0", text(myCards, R.id.tvCardCount));

		// A new card: fields typed in the field editor, a logo and a back background picked and cropped.
		myCards.findViewById(R.id.btCreateNewCard).performClick();
		// One-slot array used as an out parameter: startNextForResult fills it with the request
		// that returnResult later answers.
		ShadowActivity.IntentForResult[] create = new ShadowActivity.IntentForResult[1];
		final Activity editor = startNextForResult(myCards, create);
		assertEquals("New card", text(editor, R.id.tvTitle));
		// An empty last name is refused with a toast, and the field editor stays open.
		Activity fieldEditor = editField(editor, field(editor, R.id.tvLastName), "");
		assertEquals("Enter the last name", ShadowToast.getTextOfLatestToast());
		assertFalse(fieldEditor.isFinishing());
		fieldEditor = editField(editor, field(editor, R.id.tvJobTitle), "Engineer");
		// The field editor titles itself after the field being edited, here "Job title".
		assertEquals("Job title", text(fieldEditor, R.id.tvTitle));
		editField(editor, field(editor, R.id.tvCompanyName), "Acme");
		editField(editor, field(editor, R.id.tvOfficeNum), "5550100");
		pickPictureFromGallery(editor, side(editor, BBFrontCardFragment.class).findViewById(R.id.ivCardLogo));
		((ViewPager) editor.findViewById(R.id.vpCards)).setCurrentItem(1);
		CardsTestSupport.idle();
		pickPictureFromGallery(editor, side(editor, BBBackCardFragment.class).findViewById(R.id.ivCardOverBackground));
		editor.findViewById(R.id.btSave).performClick();
		// Saving stores the card and then finishes the editor.
		waitFor(() -> editor.isFinishing());
		assertEquals("Card created", ShadowToast.getTextOfLatestToast());
		// Hands the editor's result back to the list, which then shows the new card.
		returnResult(myCards, create[0], editor);

		assertEquals("Business cards: 1", text(myCards, R.id.tvCardCount));
		BBCardItem card = user.getMyCards().get(0);
		assertEquals("5550100", card.officeNumber);
		assertEquals(1, card.templateId);
		// download() counts bytes, so a positive count means a non-empty file sits at each URL.
		assertTrue(download(card.logoImageUrl) > 0);
		assertTrue(download(card.backgroundImageUrl) > 0);
		assertEquals("Engineer", rowText(myCards, 0, R.id.tvJobTitle));

		// Edit it.
		Activity edit = openEditor(myCards, 0);
		assertEquals("Edit card", text(edit, R.id.tvTitle));
		editField(edit, field(edit, R.id.tvCompanyName), "Acme Ltd");
		save(myCards, edit, "Card updated");
		assertEquals("Acme Ltd", rowText(myCards, 0, R.id.tvCompanyName));

		// A second card, made the default.
		myCards.findViewById(R.id.btCreateNewCard).performClick();
		// Reuses the create slot, and startNextForResult overwrites create[0] with this new
		// request.
		final Activity second = startNextForResult(myCards, create);
		editField(second, field(second, R.id.tvJobTitle), "Designer");
		second.findViewById(R.id.btSave).performClick();
		waitFor(() -> second.isFinishing());
		returnResult(myCards, create[0], second);
		// The new card goes below the first, so row 0 still shows "Engineer".
		assertEquals("Engineer", rowText(myCards, 0, R.id.tvJobTitle));
		edit = openEditor(myCards, 1);
		edit.findViewById(R.id.tbCheckDefaultCard).performClick();
		save(myCards, edit, "Card updated");
		// After the toggle, "Designer" moves to row 0 while getMyCards still has it at index 1, so
		// the screen's order and the list's order differ.
		assertEquals("Designer", rowText(myCards, 0, R.id.tvJobTitle));
		assertEquals(user.getDefaultCardId(true), user.getMyCards().get(1).id);

		// Delete the first one.
		edit = openEditor(myCards, 1);
		edit.findViewById(R.id.btDelete).performClick();
		final Activity deleting = edit;
		waitFor(() -> deleting.isFinishing());
		assertEquals("Card deleted", ShadowToast.getTextOfLatestToast());
		// sEditRequest still holds the request openEditor stored for this editor.
		returnResult(myCards, sEditRequest, deleting);
		assertEquals("Business cards: 1", text(myCards, R.id.tvCardCount));
		assertEquals("Designer", rowText(myCards, 0, R.id.tvJobTitle));
	}

	/**
	 * Request of the most recently opened edit; openEditor must run before save or the delete step
	 * reads it.
	 */
	private static ShadowActivity.IntentForResult sEditRequest;

	private static Activity openEditor(Activity myCards, int row) {
		// Tapping the row's edit button starts the editor for result.
		row(myCards, row).findViewById(R.id.ibEdit).performClick();
		ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
		Activity editor = startNextForResult(myCards, request);
		sEditRequest = request[0];
		return editor;
	}

	private static void save(Activity myCards, final Activity editor, String toast) {
		editor.findViewById(R.id.btSave).performClick();
		waitFor(() -> editor.isFinishing());
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		returnResult(myCards, sEditRequest, editor);
	}

	/**
	 * Returns the view of the first fragment of the given class, and fails the test with an
	 * AssertionError if none is attached.
	 */
	private static View side(Activity editor, Class<? extends Fragment> cls) {
		for (Fragment fragment : ((FragmentActivity) editor).getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(fragment)) {
				return fragment.getView();
			}
		}
		throw new AssertionError("no " + cls.getSimpleName());
	}

	private static View row(Activity myCards, int position) {
		ListView list = (ListView) myCards.findViewById(R.id.lvCards);
		// Row views are inflated fresh each time, so they show the adapter's current data.
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(Activity myCards, int position, int id) {
		return ((TextView) row(myCards, position).findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the whole response one byte at a time and returns the count; the stream is closed only
	 * when reading ends without an exception.
	 */
	private static int download(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		int n = 0;
		while (in.read() >= 0) {
			n++;
		}
		in.close();
		return n;
	}
}
