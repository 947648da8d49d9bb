/*
 * Walks the friends and card-owners screens for a user A who has befriended B and received B's
 * "Designer" card. Setup renames B on the server, links the two users and shares the card, waiting
 * on each call in turn because each step needs the one before it. Each screen is opened fresh from
 * a new home activity and waits for its list to load. It is then filtered through the search field
 * and tapped through to the profile, the card list and the card detail. Unfriending from the card
 * detail must empty both lists. Lists are read by building row views through the adapter.
 */
package com.peldaro.android.social.fenvato.cards;

import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.addCard;
import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.start;
import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.model.azure.BBCardItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.friends.BBCardOwnersActivity;
import com.peldaro.android.social.fenvato.page.friends.BBFriendCardActivity;
import com.peldaro.android.social.fenvato.page.friends.BBFriendCardsActivity;
import com.peldaro.android.social.fenvato.page.friends.BBFriendProfileActivity;
import com.peldaro.android.social.fenvato.page.friends.BBFriendsActivity;
import com.peldaro.android.social.fenvato.page.home.BBHomeActivity;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureCardAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureFriendAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureProfileAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class BBFriendsAndCardOwnersTest {

	@Test
	public void listsFilterOpenAndUnfriend() {
		Application app = RuntimeEnvironment.getApplication();
		BBUserItem b = TestUsers.register(TestUsers.newUserId("frb"), "secret1");
		// A percent sign in the name is shown as typed on B's profile.
		b.lastName = "Lee 100%";
		AtomicBoolean renamed = new AtomicBoolean();
		// Saved on the server before A registers, so A's screens later load the renamed profile.
		new BBAzureProfileAPI(app, true).updateProfile(b, new TestUsers.AzureDone(renamed));
		waitFor(() -> renamed.get());
		BBUserItem a = TestUsers.register(TestUsers.newUserId("fra"), "secret1");
		BBCardItem bCard = addCard(app, b, "Designer");
		AtomicBoolean befriended = new AtomicBoolean();
		// A adds B, and this friend link is in place before the card is shared below.
		new BBAzureFriendAPI(app, true).addFriend(a, b.userId, true, new TestUsers.AzureDone(befriended));
		waitFor(() -> befriended.get());
		AtomicBoolean shared = new AtomicBoolean();
		// Shares B's card to A, after which B is expected in A's card-owners list.
		new BBAzureCardAPI(app, true).addFriendCard(b.userId, a.userId, bCard.id, new TestUsers.AzureDone(shared));
		waitFor(() -> shared.get());
		// Expected text of B's row: the full name, a space, then the user id in parentheses.
		String bRow = b.getFullName() + " (" + b.userId + ")";

		// Friends: B listed, filtered, B's profile.
		Activity friends = openFromHome(R.id.btFriends, BBFriendsActivity.class);
		ListView friendList = (ListView) friends.findViewById(R.id.lvFriends);
		assertEquals(Collections.singletonList(bRow), names(friendList));
		((EditText) friends.findViewById(R.id.etSearch)).setText("nobody-like-this");
		// A key that matches nothing empties the list, and names() reads the adapter straight
		// after setText.
		assertEquals(0, names(friendList).size());
		((EditText) friends.findViewById(R.id.etSearch)).setText(b.firstName.substring(0, 8));
		assertEquals(Collections.singletonList(bRow), names(friendList));
		// Position 1 is B's row, because names() skips rows with no name text, so its one entry
		// need not come from position 0.
		final Activity profile = open(friends, friendList, 1, BBFriendProfileActivity.class);
		waitFor(() -> profile.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		// The percent sign must come through literally, as "Lee 100%".
		assertEquals("Welcome, " + b.firstName + " Lee 100%", text(profile, R.id.tvWelcomeUser));
		assertEquals("ID: " + b.userId, text(profile, R.id.tvUserId));

		// Card owners: B listed, filtered by the card's text, B's card.
		Activity owners = openFromHome(R.id.btCardOwners, BBCardOwnersActivity.class);
		ListView ownerList = (ListView) owners.findViewById(R.id.lvCardOwners);
		assertEquals(Collections.singletonList(bRow), names(ownerList));
		((EditText) owners.findViewById(R.id.etSearch)).setText("Gardener");
		assertEquals(0, names(ownerList).size());
		((EditText) owners.findViewById(R.id.etSearch)).setText("design");
		assertEquals(Collections.singletonList(bRow), names(ownerList));
		Activity cards = open(owners, ownerList, 1, BBFriendCardsActivity.class);
		// B shared one card, so the count reads 1.
		assertEquals("Cards: 1", text(cards, R.id.tvCardCount));
		Activity card = open(cards, (ListView) cards.findViewById(R.id.lvCards), 0, BBFriendCardActivity.class);
		assertEquals("Designer", text(card.findViewById(R.id.tvJobName), R.id.tvValue));
		card.findViewById(R.id.btViewProfile).performClick();
		// Only the started intent is checked, and it must carry B's user id under KEY_FRIEND.
		assertEquals(b.userId, shadowOf(card).getNextStartedActivity().getStringExtra(BBFriendProfileActivity.KEY_FRIEND));

		// Unfriend: B leaves both lists.
		card.findViewById(R.id.btUnFriend).performClick();
		// The card screen finishes once the unfriend call completes.
		waitFor(() -> card.isFinishing());
		// Screens opened now reload their lists, so both lists come back empty after the unfriend.
		assertEquals(0, names((ListView) openFromHome(R.id.btFriends, BBFriendsActivity.class).findViewById(R.id.lvFriends)).size());
		assertEquals(0, names((ListView) openFromHome(R.id.btCardOwners, BBCardOwnersActivity.class).findViewById(R.id.lvCardOwners)).size());
	}

	/** Opens a screen from its home button and waits for its list to load. */
	private static Activity openFromHome(int button, Class<? extends Activity> screen) {
		// A new home each time keeps getNextStartedActivity tied to this click and not to an
		// earlier one.
		BBHomeActivity home = start(BBHomeActivity.class, new Intent());
		home.findViewById(button).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		final Activity activity = start(screen, intent);
		// The progress view being hidden marks the end of the list load.
		waitFor(() -> activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		return activity;
	}

	/** Taps a row and starts the screen it opens. */
	private static Activity open(Activity from, ListView list, int position, Class<? extends Activity> screen) {
		// The row view comes from the adapter, and the id passed equals the position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return start(screen, intent);
	}

	/** The names the list's contact rows show. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		// getView with no recycled view inflates each row anew, so the names reflect the adapter's
		// current, filtered contents.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvUserName);
			// Rows without a tvUserName view, or with empty text, are left out of the result.
			if (name != null && name.getText().length() > 0) {
				names.add(name.getText().toString());
			}
		}
		return names;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
