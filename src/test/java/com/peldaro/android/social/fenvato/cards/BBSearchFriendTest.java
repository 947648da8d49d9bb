/*
 * Searches for users by id from the add-friends screen and sends a request to the user found. A
 * too-short key is rejected, and an exact id lists one row. Confirming the dialog sends the
 * request without making the users friends yet. Adding oneself as a nearby user is refused.
 */
package com.peldaro.android.social.fenvato.cards;

import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.addCard;
import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.openExchange;
import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.model.azure.BBCardItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.friends.BBAddFriendsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BBSearchFriendTest {

	@Test
	public void searchListsUsersAndConfirmingSendsTheRequest() {
		BBUserItem b = TestUsers.register(TestUsers.newUserId("srb"), "secret1");
		BBUserItem a = TestUsers.register(TestUsers.newUserId("sra"), "secret1");
		BBCardItem aCard = addCard(RuntimeEnvironment.getApplication(), a, "Engineer");
		final BBAddFriendsActivity screen = openExchange();
		screen.findViewById(R.id.btSearch).performClick();
		// Opening search shows the current user's id, which here is A's.
		assertEquals("My ID: " + a.userId, ((TextView) screen.findViewById(R.id.tvCurrentUser)).getText().toString());

		// A two-character key is rejected with a toast.
		search(screen, "ab");
		waitFor(() -> "Search Key is not valid".equals(ShadowToast.getTextOfLatestToast()));

		final ListView users = search(screen, b.userId);
		// Results load asynchronously, so the list is read once it holds B.
		waitFor(() -> users.getAdapter().getCount() == 1);
		View row = users.getAdapter().getView(0, null, users);
		assertEquals(b.userId, ((TextView) row.findViewById(R.id.tvUserName)).getText().toString());
		users.performItemClick(row, 0, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm dialog shows B's first and last names in its tvUserId view.
		assertEquals(b.firstName + " " + b.lastName, ((TextView) confirm.findViewById(R.id.tvUserId)).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Friend request sent".equals(ShadowToast.getTextOfLatestToast()));
		// Sending a request does not yet add B as A's friend.
		assertNull(a.existFriend(b.userId));

		// Offering one's own id and card is refused.
		screen.addNearbyUser(a.userId, aCard.id);
		assertEquals("This is your own account", ShadowToast.getTextOfLatestToast());
	}

	private static ListView search(BBAddFriendsActivity screen, String key) {
		EditText field = (EditText) screen.findViewById(R.id.etSearchUser);
		field.setText(key);
		// Fires the keyboard's search action, which is what runs the search on the entered key.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return (ListView) screen.findViewById(R.id.lvUsers);
	}
}
