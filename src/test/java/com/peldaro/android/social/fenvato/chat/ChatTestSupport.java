package com.peldaro.android.social.fenvato.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.BBApp;
import com.peldaro.android.social.fenvato.BBAppResources;
import com.peldaro.android.social.fenvato.TestServers;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.notification.BBNotificationManager;
import com.peldaro.android.social.fenvato.page.chat.BBChatActivity;
import com.peldaro.android.social.fenvato.page.chat.BBChatSetting;
import com.peldaro.android.social.fenvato.page.chat.BBMessageAttachManager;
import com.peldaro.android.social.fenvato.page.chat.BBMessagingEngine;
import com.peldaro.android.social.fenvato.page.home.BBHomeActivity;
import com.peldaro.android.social.fenvato.page.signup.BBLoginActivity;
import com.peldaro.android.social.fenvato.service.BBMessageReceiverService;
import com.peldaro.android.social.fenvato.signal.BBSignalMessageHandler;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureFriendAPI;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Two phones in one test process. The app keeps one current user per process, so a phone is
 * "in front" while its user is the one logged in through the login screen (the app's own way:
 * BBLoginActivity, which ends in BBAzureLoginAPI and BBApp.onLoggedInAccount). B's phone stays
 * connected while A's phone acts: its PubNub client is made unreachable on the PubNub replacement
 * (a phone out of coverage) until B is logged in again, and then gets what A published.
 */
final class ChatTestSupport {

	static final String PASSWORD = "secret12";

	private ChatTestSupport() {
	}

	/**
	 * A new app process: the chat singletons still hold the previous test's Application and its
	 * storage, its PubNub client still listens and its screens' last callbacks may still come (they
	 * run first, against what they belong to).
	 */
	static void newProcess() {
		BBSignalMessageHandler previous = ReflectionHelpers.getStaticField(BBSignalMessageHandler.class, "instance");
		if (previous != null) {
			previous.destoryHandler();
		}
		final long settled = System.currentTimeMillis() + 1500;
		TestUsers.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return System.currentTimeMillis() > settled;
			}
		}, 5000);
		ReflectionHelpers.setStaticField(BBAppResources.class, "instance", null);
		ReflectionHelpers.setStaticField(BBSignalMessageHandler.class, "instance", null);
		ReflectionHelpers.setStaticField(BBMessagingEngine.class, "instance", null);
		ReflectionHelpers.setStaticField(BBMessageAttachManager.class, "instance", null);
		ReflectionHelpers.setStaticField(BBNotificationManager.class, "instance", null);
		ReflectionHelpers.setStaticField(BBChatSetting.class, "instance", null);
		ReflectionHelpers.setStaticField(BBApp.class, "mVisibleActivity", null);
		BBApp.flagStartCall = 0;
	}

	/** Registers two users who are friends; A is registered first. */
	static BBUserItem[] registerFriends() {
		BBUserItem a = TestUsers.register(TestUsers.newUserId("ca"), PASSWORD);
		BBUserItem b = TestUsers.register(TestUsers.newUserId("cb"), PASSWORD);
		new BBAzureFriendAPI(RuntimeEnvironment.getApplication(), true).addFriend(b, a.userId, true, null);
		return new BBUserItem[] { a, b };
	}

	/** Logs the user in on the login screen and returns the home screen it opens. */
	static BBHomeActivity logIn(BBUserItem user) {
		final Activity login = Robolectric.buildActivity(BBLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etUserID)).setText(user.userId);
		((EditText) login.findViewById(R.id.etPassword)).setText(PASSWORD);
		while (shadowOf(login).getNextStartedActivity() != null) {
			// screens opened earlier in the test
		}
		((Button) login.findViewById(R.id.btLogin)).performClick();
		Intent home = nextActivity(login, 20000);
		assertEquals(BBHomeActivity.class.getName(), home.getComponent().getClassName());
		return Robolectric.buildActivity(BBHomeActivity.class, home).setup().get();
	}

	/** The next screen the activity opens, waiting for background work. */
	static Intent nextActivity(final Activity activity, long timeoutMs) {
		final Intent[] next = new Intent[1];
		TestUsers.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		}, timeoutMs);
		return next[0];
	}

	/**
	 * Runs the message receiver the app asked to start, and waits until its PubNub client listens
	 * on the user's inbox.
	 */
	static void startReceiver(final String userId) {
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (intent != null && !BBMessageReceiverService.class.getName().equals(intent.getComponent().getClassName()));
		assertEquals("the app starts the message receiver", BBMessageReceiverService.class.getName(),
				intent == null ? null : intent.getComponent().getClassName());
		Robolectric.buildService(BBMessageReceiverService.class, intent).create().startCommand(0, 1);
		TestUsers.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !subscribers(userId).isEmpty();
			}
		}, 10000);
	}

	static Set<String> subscribers(String channel) {
		return TestServers.PUBNUB.getSubscribers(System.getProperty("fenvato.subKey"), channel);
	}

	/** The messages stored on the PubNub replacement for the channel, oldest first. */
	static org.json.JSONArray history(String channel) throws Exception {
		String port = System.getProperty("fenvato.pubDomain").replaceAll(".*:", "");
		java.net.URL url = new java.net.URL("http://127.0.0.1:" + port + "/v2/history/sub-key/"
				+ System.getProperty("fenvato.subKey") + "/channel/" + java.net.URLEncoder.encode(channel, "UTF-8"));
		java.io.InputStream in = url.openStream();
		try {
			return new org.json.JSONArray(new String(in.readAllBytes(), "UTF-8")).getJSONArray(0);
		} finally {
			in.close();
		}
	}

	/** The phone listening on the channel goes out of coverage, or comes back. */
	static void setReachable(String channel, boolean reachable) {
		for (String uuid : subscribers(channel)) {
			TestServers.PUBNUB.setReachable(uuid, reachable);
		}
	}

	// ==============================================================================
	// Chat screen
	// ==============================================================================

	/** The chat screen as the contacts and conversation screens open it. */
	static BBChatActivity openChat(String conversationId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBChatActivity.class);
		intent.putExtra("conversationId", conversationId);
		return waitUntilReady(Robolectric.buildActivity(BBChatActivity.class, intent).setup().get());
	}

	/** Waits until the chat knows the friend (Send enabled) and its history sync ended. */
	static BBChatActivity waitUntilReady(final BBChatActivity chat) {
		TestUsers.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return chat.findViewById(R.id.btSend).isEnabled()
						&& chat.findViewById(R.id.progress).getVisibility() != View.VISIBLE;
			}
		}, 10000);
		return chat;
	}

	/** Types and sends each text, then waits until each shows as a delivered message. */
	static void send(BBChatActivity chat, final String... texts) {
		final ListView messages = (ListView) chat.findViewById(R.id.lvMessages);
		final EditText message = (EditText) chat.findViewById(R.id.etMessage);
		for (String text : texts) {
			message.setText(text);
			chat.findViewById(R.id.btSend).performClick();
			// The next one is typed once the box is cleared for it.
			TestUsers.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return message.getText().length() == 0;
				}
			}, 10000);
		}
		TestUsers.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				if (!texts(messages, R.id.tvMessage).containsAll(Arrays.asList(texts))) {
					return false;
				}
				for (int i = 0; i < messages.getChildCount(); i++) {
					View spinner = messages.getChildAt(i).findViewById(R.id.pbFlag);
					if (spinner != null && spinner.getVisibility() == View.VISIBLE) {
						return false;
					}
				}
				return true;
			}
		}, 10000);
	}

	// ==============================================================================
	// Reading the screen
	// ==============================================================================

	/** The first row whose text view contains the text. */
	static int rowShowing(final ListView list, final int textId, final String text) {
		final int[] row = { -1 };
		TestUsers.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<String> texts = texts(list, textId);
				for (int i = 0; i < texts.size() && row[0] < 0; i++) {
					if (texts.get(i) != null && texts.get(i).contains(text)) {
						row[0] = i;
					}
				}
				return row[0] >= 0;
			}
		}, 10000);
		return row[0];
	}

	/** Waits until the list shows that many rows. */
	static void waitForRows(final ListView list, final int count) {
		TestUsers.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return texts(list, android.R.id.text1).size() == count;
			}
		}, 10000);
	}

	/** The text of the view with that id in each row (null where a row has none). */
	static List<String> texts(ListView list, int textId) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView view = (TextView) list.getChildAt(i).findViewById(textId);
			texts.add(view == null ? null : view.getText().toString());
		}
		return texts;
	}

	/** Every visible text in the view. */
	static List<String> textsOf(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(textsOf(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
