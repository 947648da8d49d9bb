/*
 * Exercises the friend, card and chat group web APIs against a running backend, with users
 * registered under new ids from TestUsers.newUserId. Each call gets a null listener and is checked
 * through its boolean result, the API object's errorMsg or result fields, the user item's local
 * lists, and rows read straight from backend tables with AzureBackend.rows. The tests show that a
 * friendship needs a request from both users and that sharing the same card twice gives one share
 * row. They also show that removing a friend, a card or group membership flags rows deleted or
 * nulls them rather than taking the rows away.
 */
package com.peldaro.android.social.fenvato.azure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonArray;
import com.microsoft.windowsazure.mobileservices.table.query.QueryOperations;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.model.azure.BBCardItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureCardAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureChatAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureFriendAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureAPICompleteListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BBAzureFriendCardAPITest {

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void friendsNeedBothSidesAndRemovingOneDropsTheirSharedCards() {
		BBUserItem alice = TestUsers.register(TestUsers.newUserId("Alice"), "secret1");
		BBUserItem bob = TestUsers.register(TestUsers.newUserId("Bob"), "secret1");

		BBAzureFriendAPI ask = new BBAzureFriendAPI(context(), true);
		// A request from one side alone returns false and sets errorMsg to
		// JUST_CONFIRMED_FROM_ONE_SIDE, and a fresh fetch for the other user still finds no
		// friends.
		assertFalse(ask.addFriend(alice, bob.userId, false, null));
		assertEquals(BBAzureFriendAPI.JUST_CONFIRMED_FROM_ONE_SIDE, ask.errorMsg);
		assertTrue(new BBAzureFriendAPI(context(), true).getFriends(bob, null));
		assertTrue(bob.getFriends().isEmpty());

		// Once Bob asks in return the pair is confirmed, and a fetch for Alice lists Bob as her
		// only friend.
		assertTrue(new BBAzureFriendAPI(context(), true).addFriend(bob, alice.userId, false, null));
		assertTrue(new BBAzureFriendAPI(context(), true).getFriends(alice, null));
		assertEquals(1, alice.getFriends().size());
		assertEquals(bob.userId, alice.getFriends().get(0).userId);

		BBCardItem card = new BBCardItem();
		card.firstName = "Alice";
		card.companyName = "Acme";
		// Passing true makes the new card Alice's default, and the next line expects card.id to be
		// set and to match her default card id.
		assertTrue(new BBAzureCardAPI(context(), true).addCard(alice, card, true, null));
		assertEquals(card.id, alice.getDefaultCardId(false));
		// Sharing the same card with the same friend twice still succeeds both times, yet only one
		// row for the card is found in BBUserCardTable, so a repeat share adds no duplicate.
		assertTrue(new BBAzureCardAPI(context(), true).addFriendCard(alice.userId, bob.userId, card.id, null));
		assertTrue(new BBAzureCardAPI(context(), true).addFriendCard(alice.userId, bob.userId, card.id, null));
		assertEquals(1, AzureBackend.rows("BBUserCardTable", QueryOperations.field("card_id").eq(card.id)).size());

		// The card appears in Alice's own list and, after a fetch for Bob, among his friend cards
		// with its company name.
		assertTrue(new BBAzureCardAPI(context(), true).getCards(alice, null));
		assertEquals(1, alice.getMyCards().size());
		assertTrue(new BBAzureCardAPI(context(), true).getFriendCards(bob, null));
		assertEquals(1, bob.getFriendCards().size());
		assertEquals("Acme", bob.getFriendCards().get(0).companyName);

		// Removing the friend empties Bob's local list at once, without another fetch, and a fresh
		// fetch shows Alice's side gone as well.
		assertTrue(new BBAzureFriendAPI(context(), true).removeFriend(bob, alice.userId, null));
		assertTrue(bob.getFriends().isEmpty());
		assertTrue(new BBAzureFriendAPI(context(), true).getFriends(alice, null));
		assertTrue(alice.getFriends().isEmpty());
		// The share row for Alice's card is kept but flagged deleted, so ending the friendship
		// also withdraws the shared card.
		JsonArray shared = AzureBackend.rows("BBUserCardTable", QueryOperations.field("card_id").eq(card.id));
		assertTrue(shared.get(0).getAsJsonObject().get("deleted").getAsBoolean());
	}

	@Test
	public void removedCardLeavesTheOwnersCardsAndTheDefault() {
		BBUserItem owner = TestUsers.register(TestUsers.newUserId("Owner"), "secret1");
		BBCardItem card = new BBCardItem();
		card.firstName = "Owner";
		assertTrue(new BBAzureCardAPI(context(), true).addCard(owner, card, true, null));

		// Removing the card empties the owner's local list both at once and after reloading from
		// the server, and the owner's user row is left with a JSON null default_card_id.
		assertTrue(new BBAzureCardAPI(context(), true).removeCard(owner, card, null));
		assertTrue(owner.getMyCards().isEmpty());
		assertTrue(new BBAzureCardAPI(context(), true).getCards(owner, null));
		assertTrue(owner.getMyCards().isEmpty());
		JsonArray users = AzureBackend.rows("BBUserTable", QueryOperations.field("user_id").eq(owner.userId));
		assertTrue(users.get(0).getAsJsonObject().get("default_card_id").isJsonNull());
	}

	@Test
	public void aRefreshWithAListenerGoesOnToTheCards() {
		final BBUserItem owner = TestUsers.register(TestUsers.newUserId("Owner"), "secret1");
		BBCardItem card = new BBCardItem();
		card.firstName = "Owner";
		assertTrue(new BBAzureCardAPI(context(), true).addCard(owner, card, true, null));
		// Clearing the local list first means the card can only come back through the refresh,
		// which the wait below checks.
		owner.getMyCards().clear();

		// The listener's callbacks do nothing; a non-null listener is what this test supplies to
		// have the refresh go on to the cards, which arrive later, so the list is polled rather
		// than checked at once.
		assertTrue(owner.refresh(context(), true, false, new OnAzureAPICompleteListener() {
			public void onCompleted(BBAzureBaseWebAPI task) {
			}

			public void onFailed(BBAzureBaseWebAPI task) {
			}

			public void onCanceled(BBAzureBaseWebAPI task) {
			}
		}));
		// Polls, with a limit of 20000, until the cleared list holds the one card again.
		TestUsers.idleUntil(() -> owner.getMyCards().size() == 1, 20000);
	}

	@Test
	public void friendsOfAUserWithNoneAreEmptyOnAReusedAPI() {
		BBUserItem alice = TestUsers.register(TestUsers.newUserId("Alice"), "secret1");
		BBUserItem bob = TestUsers.register(TestUsers.newUserId("Bob"), "secret1");
		BBUserItem carol = TestUsers.register(TestUsers.newUserId("Carol"), "secret1");
		// Alice's one-sided request is left unchecked because it returns false until Bob confirms
		// on the next line.
		new BBAzureFriendAPI(context(), true).addFriend(alice, bob.userId, false, null);
		assertTrue(new BBAzureFriendAPI(context(), true).addFriend(bob, alice.userId, false, null));

		// One API object serves two fetches, and Carol, who has no friends, must yield an empty
		// resultUserItems, so each fetch replaces the previous result instead of adding to it.
		BBAzureFriendAPI friends = new BBAzureFriendAPI(context(), true);
		assertTrue(friends.getFriends(alice, null));
		assertEquals(1, friends.resultUserItems.size());
		assertTrue(friends.getFriends(carol, null));
		assertTrue(friends.resultUserItems.isEmpty());
	}

	@Test
	public void aCreatedGroupIsListedOnceReadBackAndLeft() {
		BBUserItem owner = TestUsers.register(TestUsers.newUserId("Owner"), "secret1");
		BBAzureChatAPI chat = new BBAzureChatAPI(context(), true);
		// createGroup leaves the new group in resultGroup, and its shared id is then used to add
		// the owner as a member.
		assertTrue(chat.createGroup("Hikers", null));
		String groupId = chat.resultGroup.sharedGroupInfo.id;
		assertTrue(chat.addMember(groupId, owner.userId, null));

		BBAzureChatAPI groups = new BBAzureChatAPI(context(), true);
		// Calling getGroups twice on the same object gives one group both times, so a repeated
		// call does not list the group twice.
		assertTrue(groups.getGroups(owner.userId, null));
		assertEquals(1, groups.resultGroups.size());
		assertTrue(groups.getGroups(owner.userId, null));
		assertEquals(1, groups.resultGroups.size());

		assertTrue(chat.getGroupInfo(groupId, owner.userId, null));
		assertEquals("Hikers", chat.resultGroup.sharedGroupInfo.name);
		// The owner's member row, found by the id in resultPersonalizedGroupInfo after the calls
		// above, stays in BBChatGroupMemberTable but is flagged deleted once the group is left.
		assertTrue(chat.leftGroup(groupId, null));
		JsonArray mine = AzureBackend.rows("BBChatGroupMemberTable", QueryOperations.field("id").eq(chat.resultPersonalizedGroupInfo.id));
		assertTrue(mine.get(0).getAsJsonObject().get("deleted").getAsBoolean());
	}
}
