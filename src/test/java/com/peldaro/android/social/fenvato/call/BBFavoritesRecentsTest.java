/*
 * Follows a favourite from creation in Azure through two refused internet calls into recents, then
 * deletes it. The helpers open screens from home buttons, save through the add-favourite screen
 * and reload the favourites list by pausing and resuming it. Each call runs through the keypad
 * helper, which checks the pre-filled number and waits for the calling-method dialog. Each call
 * stops at the licence toast but still leaves an entry in recents.
 */
package com.peldaro.android.social.fenvato.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.model.azure.BBCallFavoriteItem;
import com.peldaro.android.social.fenvato.page.call.BBAddToFavoritesActivity;
import com.peldaro.android.social.fenvato.page.call.BBCallFavoritesActivity;
import com.peldaro.android.social.fenvato.page.call.BBCallKeypadActivity;
import com.peldaro.android.social.fenvato.page.call.BBCallRecentsActivity;
import com.peldaro.android.social.fenvato.page.home.BBHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BBFavoritesRecentsTest {

	@Test
	public void favouritesAreKeptInAzureAndACallFromThemShowsInRecents() {
		String accCode = CallTestSupport.login("fr");
		CallTestSupport.addSpaxtelAccount(accCode, 3, 1, 2.0);
		Activity home = Robolectric.buildActivity(BBHomeActivity.class).setup().get();
		ActivityController<BBCallFavoritesActivity> favorites = Robolectric.buildActivity(BBCallFavoritesActivity.class,
				opened(home, R.id.btFavorites)).setup();

		favorites.get().findViewById(R.id.btPlus).performClick();
		save(shadowOf(favorites.get()).getNextStartedActivity(), "Alice", "+442079460000");
		List<BBCallFavoriteItem> stored = CallTestSupport.storedFavorites(home);
		assertEquals(1, stored.size());
		assertEquals("+44 20 7946 0000", stored.get(0).phoneNumber);
		// The country calling code is derived from the number and stored with it.
		assertEquals("+44", stored.get(0).countryCallingCode);

		ListView rows = refreshed(favorites, "Alice");
		// The first call uses the number as first saved.
		callRefused(favorites.get(), rows, "+44 20 7946 0000");
		// Menu entry 1 edits the favourite; entry 0 was Call.
		CallTestSupport.chooseFromRowMenu(rows, 0, 1);
		save(shadowOf(favorites.get()).getNextStartedActivity(), "Alice Smith", "+442079460001");
		assertEquals("Alice Smith", CallTestSupport.storedFavorites(home).get(0).name);

		rows = refreshed(favorites, "Alice Smith");
		// The call after the edit must use the edited number.
		callRefused(favorites.get(), rows, "+44 20 7946 0001");

		Activity recents = Robolectric.buildActivity(BBCallRecentsActivity.class, opened(home, R.id.btRecents)).setup().get();
		ListView recentRows = (ListView) recents.findViewById(R.id.lvRecents);
		// The two refused calls each left a recents row.
		assertEquals(2, recentRows.getAdapter().getCount());
		TextView shown = (TextView) recentRows.getAdapter().getView(0, null, recentRows).findViewById(R.id.tvUserName);
		// Row 0 holds the later call, so recents are newest first.
		assertEquals("+44 20 7946 0001", shown.getText().toString());
		// Menu entry 0 on a recents row opens the keypad with that number.
		CallTestSupport.chooseFromRowMenu(recentRows, 0, 0);
		keypad(shadowOf(recents).getNextStartedActivity(), "+44 20 7946 0001");

		// Call on an empty keypad brings back the last number called.
		Activity empty = Robolectric.buildActivity(BBCallKeypadActivity.class, opened(home, R.id.btKeypad)).setup().get();
		empty.findViewById(R.id.btCall).performClick();
		assertEquals("+44 20 7946 0001", ((EditText) empty.findViewById(R.id.etPhoneNo)).getText().toString());

		ListView lastRows = refreshed(favorites, "Alice Smith");
		// Menu entry 2 deletes the favourite after confirmation.
		CallTestSupport.chooseFromRowMenu(lastRows, 0, 2);
		CallTestSupport.waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestUsers.idleUntil(() -> CallTestSupport.storedFavorites(home).isEmpty(), 10000);
		// The open list must empty as well as Azure.
		TestUsers.idleUntil(() -> lastRows.getAdapter().getCount() == 0, 10000);
	}

	private static Intent opened(Activity home, int button) {
		home.findViewById(button).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	private static void save(Intent intent, String name, String phoneNo) {
		assertEquals(BBAddToFavoritesActivity.class.getName(), intent.getComponent().getClassName());
		Activity add = Robolectric.buildActivity(BBAddToFavoritesActivity.class, intent).setup().get();
		// Idling first lets work posted while the screen sets up finish before the fields are
		// overwritten.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) add.findViewById(R.id.etName)).setText(name);
		((EditText) add.findViewById(R.id.etPhoneNo)).setText(phoneNo);
		shadowOf(Looper.getMainLooper()).idle();
		add.findViewById(R.id.btSave).performClick();
		// Saving is asynchronous; the screen finishing marks success.
		TestUsers.idleUntil(add::isFinishing, 10000);
	}

	/** Calls the favourite in the row over the internet; the call stops at the licence. */
	private static void callRefused(Activity favorites, ListView rows, String shownNumber) {
		CallTestSupport.chooseFromRowMenu(rows, 0, 0);
		Activity keypad = keypad(shadowOf(favorites).getNextStartedActivity(), shownNumber);
		// Clearing toasts keeps a refusal toast from an earlier call from ending the wait at once.
		ShadowToast.reset();
		// Item 0 of the calling-method dialog is the internet call.
		shadowOf(CallTestSupport.waitForDialog()).clickOnItem(0);
		String refused = keypad.getString(R.string.sip_wrong_lisence_tips);
		TestUsers.idleUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	/** Back on the favourites: the list is refilled from Azure. */
	private static ListView refreshed(ActivityController<BBCallFavoritesActivity> favorites, String name) {
		favorites.pause().resume();
		// The favourites screen uses the lvRecents id for its list.
		ListView rows = (ListView) favorites.get().findViewById(R.id.lvRecents);
		// Waiting on the name as well as the count makes sure the reload shows the latest edit,
		// not stale rows.
		TestUsers.idleUntil(() -> rows.getAdapter().getCount() == 1
				&& name.equals(((BBCallFavoriteItem) rows.getItemAtPosition(0)).name), 10000);
		return rows;
	}

	/** The keypad as Call opens it: filled with the number, asking for the calling method. */
	private static Activity keypad(Intent intent, String shownNumber) {
		assertEquals(BBCallKeypadActivity.class.getName(), intent.getComponent().getClassName());
		// Recorded dialogs are cleared before building, so the wait below sees the dialog this
		// keypad opens.
		ShadowDialog.reset();
		Activity keypad = Robolectric.buildActivity(BBCallKeypadActivity.class, intent).setup().get();
		assertEquals(shownNumber, ((EditText) keypad.findViewById(R.id.etPhoneNo)).getText().toString());
		assertTrue(CallTestSupport.waitForDialog().isShowing());
		return keypad;
	}
}
