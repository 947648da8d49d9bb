/*
 * Checks chat notifications from end to end under Robolectric. Messages posted through the
 * chatting utilities become one system notification per conversation, with the conversation id as
 * tag and its hash code as id. Each notification carries a per-conversation count in its title,
 * and a launcher badge broadcast carries the total. Each test first clears the two singletons so
 * they rebuild on the current application, then reads results from the shadow notification manager
 * and the recorded broadcasts. A separate test goes through the splash screen to check that a
 * tapped notification reaches home with its conversation.
 */
package com.peldaro.android.social.fenvato.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.peldaro.android.social.fenvato.BBSplashActivity;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.common.BBBadgeUtils;
import com.peldaro.android.social.fenvato.page.chat.BBChattingUtilities;
import com.peldaro.android.social.fenvato.page.home.BBHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BBChatNotificationManagerTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	/** The singletons keep the context of the test that made them; each test gets its own. */
	@Before
	public void resetSingletons() throws Exception {
		// Reflection clears the static field named instance in both classes. If either class lacks
		// that field, getDeclaredField throws and every test fails before it runs. Setting a
		// static field needs no target object, hence the null first argument.
		for (Class<?> c : new Class<?>[] { BBNotificationManager.class, BBBadgeUtils.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/**
	 * Walks the recorded broadcasts from newest to oldest, so the latest badge update wins. Gives
	 * -1 when no such broadcast was sent, or when the latest one lacks the count extra.
	 */
	private int lastBadge() {
		List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction())) {
				return sent.get(i).getIntExtra("badge_count", -1);
			}
		}
		return -1;
	}

	@Test
	public void eachConversationHasItsNotificationAndCountAndTheBadgeShowsTheTotal() throws Exception {
		String me = TestUsers.register(TestUsers.newUserId("nt"), "secret12").userId;
		String convA = "alice#" + me;
		String convB = me + "#bob";

		// Two messages go to one conversation and one to another. The first conversation's
		// notification should show count 2 and the latest text, and the badge should show 2 + 1 =
		// 3.
		BBChattingUtilities.showMessageNotification(mApp, "alice", convA, "hi");
		BBChattingUtilities.showMessageNotification(mApp, "alice", convA, "there");
		BBChattingUtilities.showMessageNotification(mApp, "bob", convB, "yo");

		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification a = shadowOf(nm).getNotification(convA, convA.hashCode());
		Notification b = shadowOf(nm).getNotification(convB, convB.hashCode());
		// At count 2 the title gets a "(2)" prefix, while bob's single message is expected with a
		// bare title.
		assertEquals("(2)alice", shadowOf(a).getContentTitle());
		assertEquals("there", shadowOf(a).getContentText());
		assertEquals("bob", shadowOf(b).getContentTitle());
		assertEquals(3, lastBadge());

		// Each tap's pending intent must open home with its own conversation id extra, so the two
		// notifications lead to different chats.
		Intent tapA = shadowOf(a.contentIntent).getSavedIntent();
		assertEquals(BBHomeActivity.class.getName(), tapA.getComponent().getClassName());
		assertEquals(convA, tapA.getStringExtra("conversation_id"));
		assertEquals(convB, shadowOf(b.contentIntent).getSavedIntent().getStringExtra("conversation_id"));

		BBChatNotificationManager chats = (BBChatNotificationManager) BBNotificationManager.getInstance(mApp)
				.getNotifications(BBNotificationType.BBNotificationChat);
		// Removing one conversation cancels its notification and zeroes its count but leaves the
		// other. The badge is then re-sent as 3 - 2 = 1.
		chats.removeNotifications(convA);
		assertNull(shadowOf(nm).getNotification(convA, convA.hashCode()));
		assertEquals(0, chats.getNotificationCount(convA));
		assertEquals(1, chats.getNotificationCount(convB));
		assertEquals(1, lastBadge());

		// The next user on this phone (signed up and logged in) has none of them.
		TestUsers.register(TestUsers.newUserId("nt"), "secret12");
		// After another user registers on the same application, the counts are read for that user,
		// so bob's count and the badge both drop to 0.
		assertEquals(0, chats.getNotificationCount(convB));
		assertEquals(0, lastBadge());
	}

	@Test
	public void messagesArrivingTogetherOnTheirOwnThreadsAreAllCounted() throws Exception {
		String me = TestUsers.register(TestUsers.newUserId("nt"), "secret12").userId;
		final String conv = "noor#" + me;
		// A new process with the user still logged in: its first messages, each handled on a
		// thread of its own, are the first to ask for the manager.
		resetSingletons();
		Runnable message = () -> BBChattingUtilities.showMessageNotification(mApp, "noor", conv, "Audio (3s)");
		TestUsers.runTogether(message, message, message, message, message, message, message, message);

		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("(8)noor", shadowOf(shadowOf(nm).getNotification(conv, conv.hashCode())).getContentTitle());
		assertEquals(8, lastBadge());
	}

	@Test
	public void anAudioNotificationGoesToTheAudioList() {
		TestUsers.register(TestUsers.newUserId("na"), "secret12");
		BBNotificationManager manager = BBNotificationManager.getInstance(mApp);
		// An audio item added through the manager is counted under the audio type.
		manager.addNotification(new BBAudioNotificationItem("missed voice call"));
		assertEquals(1, manager.getNotificationCount(BBNotificationType.BBNotificationAudio));
	}

	@Test
	public void aTapThatReachesTheRunningSplashOpensItsConversation() {
		TestUsers.register(TestUsers.newUserId("ns"), "secret12");
		ActivityController<BBSplashActivity> splash = Robolectric.buildActivity(BBSplashActivity.class).setup();

		// A tap intent is delivered to a splash that is already set up, through newIntent,
		// carrying home-screen index 0 and a conversation id.
		Intent tap = new Intent(mApp, BBSplashActivity.class);
		tap.putExtra("first_home_screen", 0);
		tap.putExtra("conversation_id", "alice#bob");
		splash.newIntent(tap);

		// Advancing the clock two seconds lets the splash's delayed work run. The poll then waits
		// up to 20 seconds for the home start, whose extras must match the tap's unchanged.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		final BBSplashActivity activity = splash.get();
		final Intent[] home = new Intent[1];
		TestUsers.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				home[0] = shadowOf(activity).getNextStartedActivity();
				return home[0] != null;
			}
		}, 20000);
		assertEquals(BBHomeActivity.class.getName(), home[0].getComponent().getClassName());
		assertEquals("alice#bob", home[0].getStringExtra("conversation_id"));
		assertEquals(0, home[0].getIntExtra("first_home_screen", -1));
	}
}
