/*
 * Robolectric tests of the video call screen: a caller rings a friend whose phone is out of
 * coverage and rings once it is back, the back key ends a ringing call by publishing an end code,
 * and the first taps on mute and loudspeaker switch them on. Each test starts from
 * ChatTestSupport.newProcess, so no chat singleton carries the previous test's Application. The
 * two-phone test depends on ChatTestSupport's order of calls: B logs in, starts its receiver and
 * goes unreachable before A acts. A's codes are then held on the PubNub replacement and reach B
 * only after B is logged in and reachable again.
 */
package com.peldaro.android.social.fenvato.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.chat.BBChatActivity;
import com.peldaro.android.social.fenvato.page.chat.BBChatSetting;
import com.peldaro.android.social.fenvato.page.chat.video.BBChatVideoActivity;
import com.peldaro.android.social.fenvato.page.chat.video.BBChatVideoUtils;
import com.peldaro.android.social.fenvato.signal.BBSignalMessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class BBVideoCallTest {

	@Before
	public void setUp() {
		// Clears the chat singletons and waits out late callbacks of the previous test; without it
		// they would act on the previous Application and its storage.
		ChatTestSupport.newProcess();
	}

	@Test
	public void callButtonRingsTheFriendAndEndingTheCallClosesBothScreens() {
		BBUserItem[] users = ChatTestSupport.registerFriends();
		BBUserItem a = users[0];
		BBUserItem b = users[1];
		final Application app = RuntimeEnvironment.getApplication();
		// The id comes from the app's own channel naming over both user ids, so it matches what
		// the chat screen and the ringing intent carry.
		String conversationId = BBSignalMessageHandler.getChannelName(app, a.userId, b.userId);

		ChatTestSupport.logIn(b);
		ChatTestSupport.startReceiver(b.userId);
		// B's client subscribed to B's inbox and is now unreachable, so A's call codes wait on the
		// server instead of ringing B while A is the logged-in user.
		ChatTestSupport.setReachable(b.userId, false);

		ChatTestSupport.logIn(a);
		BBChatActivity chat = ChatTestSupport.openChat(conversationId);
		chat.findViewById(R.id.ibCall).performClick();
		// The call button starts the call screen through an intent, so the intent is read from the
		// shadow and the activity is built from it by hand.
		Intent calling = shadowOf(chat).getNextStartedActivity();
		assertEquals(BBChatVideoActivity.class.getName(), calling.getComponent().getClassName());
		assertTrue(calling.getBooleanExtra("iscaller", false));
		final BBChatVideoActivity caller = Robolectric.buildActivity(BBChatVideoActivity.class, calling).setup().get();
		// The caller's screen hides Answer; the callee's screen shows it.
		assertEquals(View.GONE, caller.findViewById(R.id.btAnswer).getVisibility());
		// The ICE servers come from the ICE server service and are kept for the next call.
		TestUsers.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return BBChatSetting.getInstance(app).getPreferences().getString("key_iceserver_str", "").contains("turn:");
			}
		}, 10000);
		// The call codes (calling, access) go to B's inbox, V1 and V0 each, and are not kept as
		// chat messages.
		final String inbox = b.userId;
		// Two codes in two forms each make four history entries, so the wait ends once all have
		// been published.
		TestUsers.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return ChatTestSupport.history(inbox).length() >= 4;
			}
		}, 10000);
		// Idles about one second more, so a late toast or list row would already show when the
		// negative assertions run; the 5000 ms limit is above that pause.
		final long settled = System.currentTimeMillis() + 1000;
		TestUsers.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return System.currentTimeMillis() > settled;
			}
		}, 5000);
		// Calling is no message received: no chat point is won.
		assertFalse(ShadowToast.showedToast(app.getString(R.string.mlm_chat_point_won, 1f)));
		// No text rows in A's chat: the codes are not listed as messages.
		assertEquals(0, ChatTestSupport.texts((ListView) chat.findViewById(R.id.lvMessages), R.id.tvMessage).size());

		// B's phone in coverage again: the call code rings it.
		ChatTestSupport.logIn(b);
		// B is made the current user before coming back in coverage, so the held codes arrive
		// while B is logged in.
		ChatTestSupport.setReachable(b.userId, true);
		final Intent[] ringing = new Intent[1];
		TestUsers.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The ringing screen is started from the application rather than from an activity,
				// so the application's shadow is polled, and other started screens are passed over
				// until a call screen appears.
				Intent next = shadowOf(app).getNextStartedActivity();
				if (next != null && BBChatVideoActivity.class.getName().equals(next.getComponent().getClassName())) {
					ringing[0] = next;
				}
				return ringing[0] != null;
			}
		}, 10000);
		// The default is true, so a missing extra fails the check.
		assertFalse(ringing[0].getBooleanExtra("iscaller", true));
		assertEquals(conversationId, ringing[0].getStringExtra("conversationId"));
		BBChatVideoActivity callee = Robolectric.buildActivity(BBChatVideoActivity.class, ringing[0]).setup().get();
		assertEquals(View.VISIBLE, callee.findViewById(R.id.btAnswer).getVisibility());

		// Ending on the callee finishes it at once; the caller finishes only after background
		// work, so that is waited for.
		callee.findViewById(R.id.btEndCall).performClick();
		assertTrue(callee.isFinishing());
		TestUsers.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return caller.isFinishing();
			}
		}, 10000);
	}

	@Test
	public void backKeyOnTheCallScreenSendsTheEndCode() throws Exception {
		// Only A is registered; the friend id serves just to build a channel name.
		BBUserItem a = TestUsers.register(TestUsers.newUserId("ca"), ChatTestSupport.PASSWORD);
		final String conversationId = BBSignalMessageHandler.getChannelName(RuntimeEnvironment.getApplication(), a.userId, "friend");
		Intent ringing = new Intent(RuntimeEnvironment.getApplication(), BBChatVideoActivity.class);
		ringing.putExtra("conversationId", conversationId);
		ringing.putExtra("iscaller", false);
		BBChatVideoActivity callee = Robolectric.buildActivity(BBChatVideoActivity.class, ringing).setup().get();

		// Both halves of the key press are sent, as a real press would send them.
		callee.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		callee.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(callee.isFinishing());
		TestUsers.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Exactly one publish on the conversation channel: the end code and nothing else.
				return ChatTestSupport.history(conversationId).length() == 1;
			}
		}, 10000);
		// The chat text sits in the stored push payload under pn_apns, data, body and chat; the
		// expected value is built by BBChatVideoUtils from A's id, so the check does not depend on
		// the code's format.
		JSONObject sent = ChatTestSupport.history(conversationId).getJSONObject(0).getJSONObject("pn_apns").getJSONObject("data");
		String text = sent.getJSONObject("body").getJSONObject("chat").getString("msg");
		assertEquals(BBChatVideoUtils.createCodeEndCallVideo(a.userId), text);
	}

	@Test
	public void firstTapsOnMuteAndLoudspeakerTurnThemOn() {
		BBUserItem a = TestUsers.register(TestUsers.newUserId("ca"), ChatTestSupport.PASSWORD);
		Intent ringing = new Intent(RuntimeEnvironment.getApplication(), BBChatVideoActivity.class);
		ringing.putExtra("conversationId", BBSignalMessageHandler.getChannelName(RuntimeEnvironment.getApplication(), a.userId, "friend"));
		ringing.putExtra("iscaller", false);
		BBChatVideoActivity callee = Robolectric.buildActivity(BBChatVideoActivity.class, ringing).setup().get();
		// Answering shows the control bar that holds the mute and loudspeaker buttons.
		callee.findViewById(R.id.btAnswer).performClick();
		assertEquals(View.VISIBLE, callee.findViewById(R.id.lLayoutControlBT).getVisibility());
		AudioManager audio = (AudioManager) callee.getSystemService(Context.AUDIO_SERVICE);

		ImageButton mute = (ImageButton) callee.findViewById(R.id.btMuteMic);
		mute.performClick();
		assertTrue(audio.isMicrophoneMute());
		// The created-from resource id shows the button icon switched to the mic-off drawable.
		assertEquals(R.drawable.ic_call_mic_off, shadowOf(mute.getDrawable()).getCreatedFromResId());
		callee.findViewById(R.id.btLoudspeaker).performClick();
		assertTrue(audio.isSpeakerphoneOn());
	}
}
