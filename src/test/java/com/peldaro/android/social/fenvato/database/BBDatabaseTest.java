/*
 * Tests of BBDatabase as seen by the current user. A second save with the same sender,
 * conversation and time updates the message instead of inserting one. Recent conversations come
 * newest first unless sticky, and they drop a removed friend or a deleted conversation. Switching
 * user hides the previous user's messages. The second test repeats the saves and settings under a
 * locale with Arabic digits and restores the default locale afterwards.
 */
package com.peldaro.android.social.fenvato.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.chat.BBConversation;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatMessageStatus;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatSignalMessage;
import com.peldaro.android.social.fenvato.model.signal.chat.BBTextChatMessage;
import com.peldaro.android.social.fenvato.signal.BBSignalMessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BBDatabaseTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	/**
	 * Builds a delivered text message whose created and delivered times are equal.
	 */
	private BBTextChatMessage text(String from, String conversationId, long time, String body) {
		BBTextChatMessage msg = new BBTextChatMessage(mApp);
		msg.fromUserId = from;
		msg.conversationId = conversationId;
		msg.createdTime = time;
		msg.deliveredTime = time;
		msg.status = BBChatMessageStatus.BBStatusDelivered;
		msg.message = body;
		return msg;
	}

	private List<String> texts(String conversationId) {
		ArrayList<BBChatSignalMessage> messages = new ArrayList<BBChatSignalMessage>();
		// Reads up to 20 messages from offset 0; they come oldest first.
		BBDatabase.getInstance(mApp).getChatMessages(conversationId, 0, 20, messages);
		List<String> result = new ArrayList<String>();
		for (BBChatSignalMessage msg : messages) {
			result.add(((BBTextChatMessage) msg).message);
		}
		return result;
	}

	private List<String> recent() {
		List<String> result = new ArrayList<String>();
		for (BBConversation conversation : BBDatabase.getInstance(mApp).getRecentConversation()) {
			result.add(conversation.getConversationId());
		}
		return result;
	}

	/**
	 * Clears the stored credential and sets a fresh user name, so the database works for that user
	 * without any server login.
	 */
	private String logIn(String prefix) {
		BBUserItem.clearCredential(mApp);
		String me = TestUsers.newUserId(prefix);
		BBUserItem.setCurrentUserName(mApp, me);
		return me;
	}

	@Test
	public void storeKeepsTheCurrentUsersMessagesAndConversationSettings() {
		String me = logIn("db");
		// With one id, the channel name is derived together with the current user.
		String withBob = BBSignalMessageHandler.getChannelName(mApp, "bob");
		String withCal = BBSignalMessageHandler.getChannelName(mApp, "cal");
		BBDatabase db = BBDatabase.getInstance(mApp);

		assertEquals(BBDatabase.RESULT_NEW_RECORD_CREATED, db.saveMessage(text("bob", withBob, 1000, "hi"), false));
		db.saveMessage(text(me, withBob, 2000, "hello bob"), false);
		db.saveMessage(text("cal", withCal, 3000, "yo"), false);
		// Same sender, conversation and time 1000, so the row is updated: "hi" becomes "hi!" and
		// bob's conversation still holds two messages.
		assertEquals(BBDatabase.RESULT_EXISTING_RECORD_UPDATED, db.saveMessage(text("bob", withBob, 1000, "hi!"), false));
		assertEquals(Arrays.asList("hi!", "hello bob"), texts(withBob));
		// Ordered by latest message: cal's at 3000 comes before bob's last at 2000.
		assertEquals(Arrays.asList(withCal, withBob), recent());

		db.setStickyValueFor(withBob, true);
		db.muteNotification(withBob, true);
		// Sticky puts bob first although his last message is older.
		assertEquals(Arrays.asList(withBob, withCal), recent());
		assertTrue(db.isMutedConversation(withBob));
		assertFalse(db.isMutedConversation(withCal));
		db.muteNotification(withBob, false);
		assertFalse(db.isMutedConversation(withBob));
		assertTrue(db.isStickyMessage(withBob));

		// Removing cal as a friend drops his conversation from the recent list.
		new BBUserItem().removeFriend("cal");
		assertEquals(Arrays.asList(withBob), recent());
		db.deleteUserMessages(withBob);
		// After deleting bob's messages nothing is listed, although bob's conversation was sticky.
		assertEquals(Arrays.asList(), recent());

		db.saveMessage(text("bob", withBob, 4000, "still there?"), false);
		// The new user sees none of the message saved at 4000 just before the switch.
		String other = logIn("db2");
		assertEquals(Arrays.asList(), texts(withBob));
		// A conversation saved under the new user is the only one in the new user's recent list.
		BBDatabase.getInstance(mApp).saveMessage(text("bob", "bob#" + other, 5000, "hi other"), false);
		assertEquals(Arrays.asList("bob#" + other), recent());
	}

	@Test
	public void messagesAndSettingsAreStoredUnderALocaleWithArabicDigits() {
		String me = logIn("dbar");
		String withBob = BBSignalMessageHandler.getChannelName(mApp, "bob");
		BBDatabase db = BBDatabase.getInstance(mApp);
		Locale before = Locale.getDefault();
		// Arabic locale for every save and lookup below; the results must equal those of the first
		// test.
		Locale.setDefault(new Locale("ar"));
		try {
			assertEquals(BBDatabase.RESULT_NEW_RECORD_CREATED, db.saveMessage(text("bob", withBob, 1000, "hi"), false));
			assertEquals(BBDatabase.RESULT_EXISTING_RECORD_UPDATED, db.saveMessage(text("bob", withBob, 1000, "hi!"), false));
			db.saveMessage(text(me, withBob, 2000, "hello bob"), false);
			assertEquals(Arrays.asList("hi!", "hello bob"), texts(withBob));

			db.setStickyValueFor(withBob, true);
			db.muteNotification(withBob, true);
			assertTrue(db.isStickyMessage(withBob));
			assertTrue(db.isMutedConversation(withBob));
		} finally {
			// Restored in finally, so later tests run under the old default even when an assertion
			// fails.
			Locale.setDefault(before);
		}
	}
}
