/*
 * Covers sending chat messages from A's phone and receiving them on B's, plus one check on the
 * chat's panel of extra actions. Both phones share one process, so each side is switched to by
 * logging in, and B's reachability is turned off to hold messages back while A acts. A opens the
 * chat from the contacts list, tries to send blank text and then sends two messages. Once B is in
 * coverage again, B must get one notification counting both, a conversation row with the last
 * message and the count, and both messages in the chat.
 */
package com.peldaro.android.social.fenvato.chat;

import static com.peldaro.android.social.fenvato.chat.ChatTestSupport.rowShowing;
import static com.peldaro.android.social.fenvato.chat.ChatTestSupport.texts;
import static com.peldaro.android.social.fenvato.chat.ChatTestSupport.textsOf;
import static com.peldaro.android.social.fenvato.chat.ChatTestSupport.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.common.ui.BBChatAdditionalView;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.chat.BBChatActivity;
import com.peldaro.android.social.fenvato.page.chat.BBContactsActivity;
import com.peldaro.android.social.fenvato.page.chat.BBConversationListActivity;
import com.peldaro.android.social.fenvato.page.home.BBHomeActivity;
import com.peldaro.android.social.fenvato.signal.BBSignalMessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BBChatSendReceiveTest {

	@Before
	public void setUp() {
		ChatTestSupport.newProcess();
	}

	@Test
	public void theAdditionalViewShowsItsThreeActions() {
		// The view is built from the application context alone, with no activity, and its grid
		// must list three actions.
		BBChatAdditionalView view = new BBChatAdditionalView(RuntimeEnvironment.getApplication());
		GridView grid = (GridView) view.findViewById(R.id.gvAdditional);
		assertEquals(3, grid.getAdapter().getCount());
	}

	@Test
	public void aSendsTwoMessagesFromContactsAndBReceivesThem() {
		BBUserItem[] users = ChatTestSupport.registerFriends();
		BBUserItem a = users[0];
		BBUserItem b = users[1];

		// B's phone: logged in and listening, then out of coverage while A's phone acts.
		ChatTestSupport.logIn(b);
		// B listens first and is then taken out of coverage, so A's messages are held until B is
		// reachable again.
		ChatTestSupport.startReceiver(b.userId);
		ChatTestSupport.setReachable(b.userId, false);

		BBHomeActivity home = ChatTestSupport.logIn(a);
		home.findViewById(R.id.btContacts).performClick();
		BBContactsActivity contacts = Robolectric.buildActivity(BBContactsActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		ListView friends = (ListView) contacts.findViewById(R.id.lvFriends);
		// The row is found by B's full name; performItemClick takes the row's view, its position
		// and its id, here all given as the same index.
		int row = rowShowing(friends, R.id.tvUserName, b.getFullName());
		friends.performItemClick(friends.getChildAt(row), row, row);
		ActivityController<BBChatActivity> aChat = Robolectric.buildActivity(BBChatActivity.class,
				ChatTestSupport.nextActivity(contacts, 1000)).setup();
		ChatTestSupport.waitUntilReady(aChat.get());

		EditText message = (EditText) aChat.get().findViewById(R.id.etMessage);
		// Three spaces followed by a tap on send: blank text must not become a message, since the
		// list below holds only the two real ones.
		message.setText("   ");
		aChat.get().findViewById(R.id.btSend).performClick();
		ChatTestSupport.send(aChat.get(), "Hello B", "Are you there?");
		ListView aMessages = (ListView) aChat.get().findViewById(R.id.lvMessages);
		assertEquals(Arrays.asList("Hello B", "Are you there?"), texts(aMessages, R.id.tvMessage));
		// Each send clears the input, so nothing of the last message is left in it.
		assertEquals("", message.getText().toString());
		aChat.pause().stop().destroy();

		// B's phone in front again and in coverage: the messages arrive.
		final String conversationId = BBSignalMessageHandler.getChannelName(RuntimeEnvironment.getApplication(), a.userId, b.userId);
		BBHomeActivity bHome = ChatTestSupport.logIn(b);
		ChatTestSupport.setReachable(b.userId, true);
		final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The expected title is the unread count in parentheses before the sender's id, "(2)" plus
		// A's id for the two messages.
		final String title = "(2)" + a.userId;
		TestUsers.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The notification is looked up with the conversation id as tag and its hashCode
				// as id, so both messages must be counted by the one notification under that tag
				// and id.
				Notification notification = shadowOf(notifications).getNotification(conversationId, conversationId.hashCode());
				return notification != null && title.equals(shadowOf(notification).getContentTitle());
			}
		}, 10000);

		bHome.findViewById(R.id.btConversations).performClick();
		BBConversationListActivity list = Robolectric.buildActivity(BBConversationListActivity.class,
				shadowOf(bHome).getNextStartedActivity()).setup().get();
		ListView conversations = (ListView) list.findViewById(R.id.listViewConversation);
		// B's row shows the last message received and, somewhere among its texts, the count 2.
		row = rowShowing(conversations, R.id.textViewConversationName, a.userId);
		View conversation = conversations.getChildAt(row);
		assertEquals("Are you there?", ((TextView) conversation.findViewById(R.id.textViewConversationMessage)).getText().toString());
		assertTrue(textsOf(conversation).contains("2"));

		conversations.performItemClick(conversation, row, row);
		BBChatActivity bChat = Robolectric.buildActivity(BBChatActivity.class, ChatTestSupport.nextActivity(list, 1000))
				.setup().get();
		ListView bMessages = (ListView) bChat.findViewById(R.id.lvMessages);
		// B's chat loads its rows asynchronously, so the test waits for both before comparing
		// texts in send order.
		waitForRows(bMessages, 2);
		assertEquals(Arrays.asList("Hello B", "Are you there?"), texts(bMessages, R.id.tvMessage));
	}
}
