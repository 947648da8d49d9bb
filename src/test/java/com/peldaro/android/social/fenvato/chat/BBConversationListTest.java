/*
 * Checks the conversation list's long-press menu and its tap. A sends B one message, then B is
 * removed from the users held in memory, so the list has to look B's profile up; the test waits
 * until its progress view is no longer visible. A long press offers "Sticky on top" under B's full
 * name; choosing it changes the next long press to "Remove from top". A tap then starts
 * BBChatActivity with the conversation id in the "conversationId" extra.
 */
package com.peldaro.android.social.fenvato.chat;

import static com.peldaro.android.social.fenvato.chat.ChatTestSupport.rowShowing;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestUsers;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BBConversationListTest {

	@Before
	public void setUp() {
		ChatTestSupport.newProcess();
	}

	@Test
	public void longPressTogglesStickyOnTopAndTapOpensTheChat() {
		BBUserItem[] users = ChatTestSupport.registerFriends();
		BBUserItem a = users[0];
		BBUserItem b = users[1];
		String conversationId = BBSignalMessageHandler.getChannelName(RuntimeEnvironment.getApplication(), a.userId, b.userId);
		BBHomeActivity home = ChatTestSupport.logIn(a);
		ChatTestSupport.send(ChatTestSupport.openChat(conversationId), "Hi");

		// B is not among the users loaded at login (say, no longer a friend): the list looks the
		// senders' profiles up.
		BBUserItem.removeUserItem(b);
		home.findViewById(R.id.btConversations).performClick();
		final BBConversationListActivity list = Robolectric.buildActivity(BBConversationListActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		ListView conversations = (ListView) list.findViewById(R.id.listViewConversation);
		// The row is matched by B's user id, yet the menu below must be titled with B's full name,
		// which only the lookup can supply.
		int row = rowShowing(conversations, R.id.textViewConversationName, b.userId);
		TestUsers.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.findViewById(R.id.progress).getVisibility() != View.VISIBLE;
			}
		}, 10000);

		conversations.getChildAt(row).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(b.getFullName(), shadowOf(menu).getTitle().toString());
		assertEquals(Arrays.asList("Sticky on top"), Arrays.asList(shadowOf(menu).getItems()));
		shadowOf(menu).clickOnItem(0);
		// Choosing sticky can move the row, so its position is looked up again before the next
		// long press.
		row = rowShowing(conversations, R.id.textViewConversationName, b.userId);
		conversations.getChildAt(row).performLongClick();
		assertEquals(Arrays.asList("Remove from top"), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));

		// Tapping the same row must start the chat for the conversation id A used.
		conversations.performItemClick(conversations.getChildAt(row), row, row);
		Intent chat = shadowOf(list).getNextStartedActivity();
		assertEquals(BBChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(conversationId, chat.getStringExtra("conversationId"));
	}
}
