/*
 * Robolectric tests of the home screen. Each button or menu row starts its screen, and the promote
 * and manage-account rows are clicked before the buttons they lead to. A notification intent
 * carrying first_home_screen and a conversation id starts the conversation list with that id,
 * through onNewIntent on a running home or at creation. Logout clears the current user name and
 * opens the login chooser. The second test checks that the notification's first screen opens once
 * and not again when home is recreated.
 */
package com.peldaro.android.social.fenvato.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.call.BBCallContactsActivity;
import com.peldaro.android.social.fenvato.page.call.BBCallFavoritesActivity;
import com.peldaro.android.social.fenvato.page.call.BBCallKeypadActivity;
import com.peldaro.android.social.fenvato.page.call.BBCallRecentsActivity;
import com.peldaro.android.social.fenvato.page.card.BBMyCardsActivity;
import com.peldaro.android.social.fenvato.page.chat.BBContactsActivity;
import com.peldaro.android.social.fenvato.page.chat.BBConversationListActivity;
import com.peldaro.android.social.fenvato.page.friends.BBCardOwnersActivity;
import com.peldaro.android.social.fenvato.page.friends.BBFriendsActivity;
import com.peldaro.android.social.fenvato.page.home.BBHomeActivity;
import com.peldaro.android.social.fenvato.page.home.BBMenuView;
import com.peldaro.android.social.fenvato.page.profile.BBEditProfileActivity;
import com.peldaro.android.social.fenvato.page.promote.BBInviteActivity;
import com.peldaro.android.social.fenvato.page.promote.BBRewardsActivity;
import com.peldaro.android.social.fenvato.page.settings.BBSettingsActivity;
import com.peldaro.android.social.fenvato.page.signup.BBLoginSignupActivity;
import com.peldaro.android.social.fenvato.page.subscription.BBRegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BBHomeActivityTest {

	/**
	 * Clicks, runs the main looper so posted click work happens, then checks the started screen's
	 * class; if nothing was started, next is null and the test fails on it.
	 */
	private static void assertOpens(Activity from, int viewId, Class<?> screen) {
		from.findViewById(viewId).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
	}

	@Test
	public void eachWayInOpensItsScreen() {
		TestUsers.register(TestUsers.newUserId("home"), "secret1");

		// Home as the login screen opens it.
		Intent homeIntent = new Intent(RuntimeEnvironment.getApplication(), BBHomeActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		// setup runs create, start and resume, as a real launch does.
		ActivityController<BBHomeActivity> controller = Robolectric.buildActivity(BBHomeActivity.class, homeIntent).setup();
		BBHomeActivity home = controller.get();
		// The menu container's first child is the app's menu view.
		assertTrue(((ViewGroup) home.findViewById(R.id.llMenu)).getChildAt(0) instanceof BBMenuView);

		assertOpens(home, R.id.btConversations, BBConversationListActivity.class);
		assertOpens(home, R.id.btContacts, BBContactsActivity.class);
		assertOpens(home, R.id.btFriends, BBFriendsActivity.class);
		assertOpens(home, R.id.btCardOwners, BBCardOwnersActivity.class);
		assertOpens(home, R.id.btKeypad, BBCallKeypadActivity.class);
		assertOpens(home, R.id.btRecents, BBCallRecentsActivity.class);
		assertOpens(home, R.id.btFavorites, BBCallFavoritesActivity.class);
		assertOpens(home, R.id.btCallContacts, BBCallContactsActivity.class);

		assertOpens(home, R.id.ivProfile, BBEditProfileActivity.class);
		assertOpens(home, R.id.trCards, BBMyCardsActivity.class);
		assertOpens(home, R.id.trSetting, BBSettingsActivity.class);
		// The promote row is clicked and the looper idled before its invite and rewards buttons
		// are used; no screen is read for the row itself.
		home.findViewById(R.id.trPromote).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertOpens(home, R.id.btInvite, BBInviteActivity.class);
		assertOpens(home, R.id.btRewards, BBRewardsActivity.class);

		// The same for manage account before its registration and subscription buttons.
		home.findViewById(R.id.btManageAcc).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertOpens(home, R.id.btRegistration, BBRegistrationActivity.class);
		// Subscription starts no screen and shows a toast instead.
		home.findViewById(R.id.btSubscription).performClick();
		assertEquals(home.getString(R.string.subscription_not_available), ShadowToast.getTextOfLatestToast());

		// The chat notification reaches a running home through onNewIntent.
		Intent notification = new Intent(home, BBHomeActivity.class)
				.putExtra("first_home_screen", 0).putExtra("conversation_id", "conv-1")
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Delivered to the running home, which starts the conversation list and passes the
		// conversation id on.
		controller.newIntent(notification);
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(BBConversationListActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("conv-1", chat.getStringExtra("conversation_id"));

		home.findViewById(R.id.trLogout).performClick();
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(BBLoginSignupActivity.class.getName(), chooser.getComponent().getClassName());
		// Logout leaves an empty current user name and finishes home.
		assertEquals("", BBUserItem.getCurrentUserName(home));
		assertTrue(home.isFinishing());
	}

	@Test
	public void theFirstScreenOpensOnceAndNotAgainWhenHomeIsRecreated() {
		TestUsers.register(TestUsers.newUserId("home"), "secret1");
		// The extras are present at creation, so the conversation list starts during setup.
		Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), BBHomeActivity.class)
				.putExtra("first_home_screen", 0).putExtra("conversation_id", "conv-1");
		ActivityController<BBHomeActivity> controller = Robolectric.buildActivity(BBHomeActivity.class, fromNotification).setup();
		Intent chat = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(BBConversationListActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("conv-1", chat.getStringExtra("conversation_id"));
		// Only one screen was started.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());

		// After recreation and idling nothing more starts, so the first screen is not opened a
		// second time.
		controller.recreate();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}
}
