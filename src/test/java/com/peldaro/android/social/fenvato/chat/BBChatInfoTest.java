/*
 * Drives the chat info screen for one conversation and checks the three settings it owns: sticky
 * on top, mute and the chat background. A has two friends, B and C, and sends one message to each,
 * so the conversation list has two rows. B's conversation is made sticky and muted through the
 * info screen's switches. The background is set from a gallery pick and then cleared from the same
 * menu, and the chat is paused and resumed before each check. Finally B writes while A is out of
 * coverage, and once the message is stored on A's side no notification may be posted.
 */
package com.peldaro.android.social.fenvato.chat;

import static com.peldaro.android.social.fenvato.chat.ChatTestSupport.rowShowing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.database.BBDatabase;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatSignalMessage;
import com.peldaro.android.social.fenvato.page.chat.BBChatActivity;
import com.peldaro.android.social.fenvato.page.chat.BBChatInfoActivity;
import com.peldaro.android.social.fenvato.page.chat.BBConversationListActivity;
import com.peldaro.android.social.fenvato.page.home.BBHomeActivity;
import com.peldaro.android.social.fenvato.signal.BBSignalMessageHandler;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureFriendAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BBChatInfoTest {

	@Before
	public void setUp() {
		ChatTestSupport.newProcess();
	}

	@Test
	public void stickyMuteAndBackgroundOfAConversation() throws IOException {
		BBUserItem[] users = ChatTestSupport.registerFriends();
		BBUserItem a = users[0];
		BBUserItem b = users[1];
		// C is a second friend of A, giving the conversation list a row without the sticky setting
		// to compare B's row against.
		BBUserItem c = TestUsers.register(TestUsers.newUserId("cc"), ChatTestSupport.PASSWORD);
		new BBAzureFriendAPI(RuntimeEnvironment.getApplication(), true).addFriend(c, a.userId, true, null);
		final Context app = RuntimeEnvironment.getApplication();
		final String withB = BBSignalMessageHandler.getChannelName(app, a.userId, b.userId);
		String withC = BBSignalMessageHandler.getChannelName(app, a.userId, c.userId);

		BBHomeActivity home = ChatTestSupport.logIn(a);
		ChatTestSupport.startReceiver(a.userId);
		ChatTestSupport.send(ChatTestSupport.openChat(withB), "Hi B");
		ChatTestSupport.send(ChatTestSupport.openChat(withC), "Hi C");

		// The controller is kept, not just the activity, so the test can pause, resume and later
		// destroy this chat.
		ActivityController<BBChatActivity> chat = Robolectric.buildActivity(BBChatActivity.class,
				new Intent(app, BBChatActivity.class).putExtra("conversationId", withB)).setup();
		ChatTestSupport.waitUntilReady(chat.get());
		chat.get().findViewById(R.id.ibChatInfo).performClick();
		Activity info = Robolectric.buildActivity(BBChatInfoActivity.class, shadowOf(chat.get()).getNextStartedActivity())
				.setup().get();
		// Each switch is tapped once; their effects are checked later, by B's row being first in
		// the list and by no notification for B's next message.
		info.findViewById(R.id.switchSticky).performClick();
		info.findViewById(R.id.switchMute).performClick();

		// The background: picked from the gallery, then cleared.
		info.findViewById(R.id.btBackground).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The menu order matters: item 1 is Gallery and item 2 is Clear, the indexes clicked
		// below.
		assertEquals(Arrays.asList("Camera", "Gallery", "Clear"), titles(menu));
		shadowOf(menu).clickOnItem(1);
		// The info screen asks for a picture by starting an activity for a result; the test
		// answers it itself with RESULT_OK and an Intent whose data is a file URI.
		Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File picture = new File(app.getCacheDir(), "gallery.png");
		FileOutputStream out = new FileOutputStream(picture);
		// A 2 by 2 bitmap of four colours is enough for a decodable PNG; its pixels are never
		// checked, only that a drawable appears.
		Bitmap.createBitmap(new int[] { Color.RED, Color.BLUE, Color.GREEN, Color.BLACK }, 2, 2, Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertEquals("Change chat background", ShadowToast.getTextOfLatestToast());
		// The chat is paused and resumed before each check, so the background is expected to show
		// after a resume rather than while the chat stays in front.
		chat.pause().resume();
		assertNotNull(((ImageView) chat.get().findViewById(R.id.ivChatBackground)).getDrawable());

		info.findViewById(R.id.btBackground).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("Clear chat background", ShadowToast.getTextOfLatestToast());
		chat.pause().resume();
		assertNull(((ImageView) chat.get().findViewById(R.id.ivChatBackground)).getDrawable());
		// The chat is taken down fully before the home screen is used again.
		chat.pause().stop().destroy();

		home.findViewById(R.id.btConversations).performClick();
		BBConversationListActivity list = Robolectric.buildActivity(BBConversationListActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		ListView conversations = (ListView) list.findViewById(R.id.listViewConversation);
		// C's message was sent after B's, so B's row coming first shows the sticky setting at work
		// rather than send order.
		assertEquals(0, rowShowing(conversations, R.id.textViewConversationName, b.userId));
		assertEquals(1, rowShowing(conversations, R.id.textViewConversationName, c.userId));
		list.finish();

		// B writes while A's phone is out of coverage; it arrives muted.
		ChatTestSupport.setReachable(a.userId, false);
		// B logs in to send and then A logs in again; A is made reachable only after that, so B's
		// message waits until A is back in coverage.
		ChatTestSupport.logIn(b);
		ChatTestSupport.send(ChatTestSupport.openChat(withB), "Are you there?");
		ChatTestSupport.logIn(a);
		ChatTestSupport.setReachable(a.userId, true);
		// The two stored messages are A's "Hi B" and B's "Are you there?", so the wait ends once
		// B's message has arrived on A's side.
		TestUsers.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ArrayList<BBChatSignalMessage> messages = new ArrayList<BBChatSignalMessage>();
				BBDatabase.getInstance(app).getChatMessages(withB, 0, 10, messages);
				return messages.size() == 2;
			}
		}, 10000);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// With mute on, the arriving message must leave no notification posted.
		assertEquals(0, shadowOf(notifications).size());
	}

	/**
	 * Reads the menu's titles through its adapter, casting each item to MenuItem; an adapter
	 * holding plain strings would throw ClassCastException here.
	 */
	private static java.util.List<String> titles(AlertDialog menu) {
		java.util.List<String> titles = new ArrayList<String>();
		for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
			titles.add(((android.view.MenuItem) shadowOf(menu).getAdapter().getItem(i)).getTitle().toString());
		}
		return titles;
	}
}
