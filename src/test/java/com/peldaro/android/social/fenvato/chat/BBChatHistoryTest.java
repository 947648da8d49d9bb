/*
 * Checks that a chat opened by a user whose local store holds nothing still shows the messages
 * sent earlier in that conversation. A logs in and sends two messages to B. B then logs in, and
 * the conversation list is expected to have no rows. Opening the same conversation id must
 * eventually list "First" and "Second" in the order A sent them.
 */
package com.peldaro.android.social.fenvato.chat;

import static com.peldaro.android.social.fenvato.chat.ChatTestSupport.texts;
import static com.peldaro.android.social.fenvato.chat.ChatTestSupport.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.chat.BBChatActivity;
import com.peldaro.android.social.fenvato.page.chat.BBConversationListActivity;
import com.peldaro.android.social.fenvato.page.home.BBHomeActivity;
import com.peldaro.android.social.fenvato.signal.BBSignalMessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BBChatHistoryTest {

	@Before
	public void setUp() {
		ChatTestSupport.newProcess();
	}

	@Test
	public void bChatOnANewDevicePullsTheMessagesFromTheChannelHistory() {
		BBUserItem[] users = ChatTestSupport.registerFriends();
		BBUserItem a = users[0];
		BBUserItem b = users[1];
		// The same id is given to A's chat and to B's, so both sides address the one conversation
		// built from the pair of user ids.
		String conversationId = BBSignalMessageHandler.getChannelName(RuntimeEnvironment.getApplication(), a.userId, b.userId);

		ChatTestSupport.logIn(a);
		ChatTestSupport.send(ChatTestSupport.openChat(conversationId), "First", "Second");

		// B's new phone: its store is empty, so the conversation list is too.
		BBHomeActivity home = ChatTestSupport.logIn(b);
		home.findViewById(R.id.btConversations).performClick();
		BBConversationListActivity list = Robolectric.buildActivity(BBConversationListActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		// Zero rows here shows that B's list held none of A's messages before the chat was opened.
		waitForRows((ListView) list.findViewById(R.id.listViewConversation), 0);

		BBChatActivity chat = ChatTestSupport.openChat(conversationId);
		ListView messages = (ListView) chat.findViewById(R.id.lvMessages);
		// The rows appear only after an asynchronous load, so the test waits for exactly two
		// before reading their texts.
		waitForRows(messages, 2);
		assertEquals(Arrays.asList("First", "Second"), texts(messages, R.id.tvMessage));
	}
}
