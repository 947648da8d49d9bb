/*
 * Tests the messaging engine and the attachment manager directly, without screens. Each test sets
 * a current user name no earlier test used, closes the database, and takes the conversation id for
 * a peer named "peer". Incoming messages are built with the message classes' own buildMessage and
 * turned back into messages with BBSignalMessage.newInstance before reaching the engine. The tests
 * check that picture size and video duration are stored, that a voice message handled at once in
 * two formats is stored once and as audio, and that stopping the engine during a download returns
 * without either download callback having run.
 */
package com.peldaro.android.social.fenvato.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.common.BBConst;
import com.peldaro.android.social.fenvato.database.BBDatabase;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.signal.BBSignalMessage;
import com.peldaro.android.social.fenvato.model.signal.chat.BBAudioChatMessage;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatMessageStatus;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatSignalMessage;
import com.peldaro.android.social.fenvato.model.signal.chat.BBFileChatMessage;
import com.peldaro.android.social.fenvato.model.signal.chat.BBImageChatMessage;
import com.peldaro.android.social.fenvato.model.signal.chat.BBVideoChatMessage;
import com.peldaro.android.social.fenvato.page.chat.BBMessageAttachManager;
import com.peldaro.android.social.fenvato.page.chat.BBMessagingEngine;
import com.peldaro.android.social.fenvato.signal.BBSignalMessageHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class BBMessagingEngineTest {

	private Application mApp;
	private String mConversationId;

	@Before
	public void setUp() {
		ChatTestSupport.newProcess();
		mApp = RuntimeEnvironment.getApplication();
		// nanoTime gives each test a user name that no earlier test has used.
		BBUserItem.setCurrentUserName(mApp, "me" + System.nanoTime());
		// The database is closed after the user changes, so it is opened again on first use below.
		BBDatabase.closeDatabase();
		// This form takes only the peer's id, whereas the other tests pass both users' ids.
		mConversationId = BBSignalMessageHandler.getChannelName(mApp, "peer");
	}

	@Test
	public void receivedPictureKeepsItsSizeAndVideoIsStored() throws Exception {
		BBImageChatMessage picture = new BBImageChatMessage(mApp);
		picture.width = 640;
		picture.height = 480;
		BBVideoChatMessage video = new BBVideoChatMessage(mApp);
		video.duration = 5000;
		BBMessagingEngine engine = BBMessagingEngine.getInstance(mApp);
		long now = System.currentTimeMillis();
		for (BBChatSignalMessage sent : new BBChatSignalMessage[] { picture, video }) {
			sent.fromUserId = "peer";
			sent.conversationId = mConversationId;
			// now++ gives the picture time now and the video now + 1, matching the order the
			// assertions read them from the store: picture at index 0, video at 1.
			sent.createdTime = now++;
			sent.status = BBChatMessageStatus.BBStatusDelivered;
			((BBFileChatMessage) sent).url = "http://127.0.0.1/blob";
			// As the message handler takes it from pn_apns.data.
			assertTrue(engine.processIncomingMessage(
					(BBChatSignalMessage) BBSignalMessage.newInstance(mApp, sent.buildMessage())));
		}

		ArrayList<BBChatSignalMessage> stored = new ArrayList<BBChatSignalMessage>();
		BBDatabase.getInstance(mApp).getChatMessages(mConversationId, 0, 10, stored);
		// Two rows, and width, height and duration survive the build and parse round trip.
		assertEquals(2, stored.size());
		assertEquals(640, ((BBImageChatMessage) stored.get(0)).width);
		assertEquals(480, ((BBImageChatMessage) stored.get(0)).height);
		assertEquals(5000, ((BBVideoChatMessage) stored.get(1)).duration);
	}

	@Test
	public void aVoiceMessageWhoseOldFormatCopyArrivesAtTheSameTimeStaysPlayable() throws Exception {
		final BBMessagingEngine engine = BBMessagingEngine.getInstance(mApp);
		String me = BBUserItem.getCurrentUserName(mApp);
		long now = System.currentTimeMillis();
		// Ten rounds give a race between the two copies more chances to show; each round has its
		// own createdTime and url.
		for (int i = 0; i < 10; i++) {
			BBAudioChatMessage voice = new BBAudioChatMessage(mApp);
			voice.fromUserId = "peer";
			voice.conversationId = mConversationId;
			voice.createdTime = now + i;
			voice.duration = 3000;
			voice.status = BBChatMessageStatus.BBStatusDelivered;
			voice.url = "http://127.0.0.1/chat_" + i + ".anr";
			// The copies as the message handler takes them from the inbox, V1 and V0 as the
			// sender's phone builds them, each handled on a thread of its own.
			JSONObject old = new JSONObject().put("creator", "peer").put("sender", me).put("type", 0)
					.put("content", voice.getContentMessage(BBConst.PUB_MESSAGE_VERSION_0)).put("timestamp", voice.createdTime);
			final BBChatSignalMessage v0 = (BBChatSignalMessage) BBSignalMessage.newInstance(mApp, old);
			final BBChatSignalMessage v1 = (BBChatSignalMessage) BBSignalMessage.newInstance(mApp, voice.buildMessage());
			// Both copies describe one voice message with the same createdTime, so the store must
			// end with one row per round, 10 in all.
			TestUsers.runTogether(() -> engine.processIncomingMessage(v0), () -> engine.processIncomingMessage(v1));
		}

		ArrayList<BBChatSignalMessage> stored = new ArrayList<BBChatSignalMessage>();
		BBDatabase.getInstance(mApp).getChatMessages(mConversationId, 0, 20, stored);
		assertEquals(10, stored.size());
		for (BBChatSignalMessage message : stored) {
			// The stored content is the assertion's message, so a failure shows what was stored in
			// place of audio.
			assertTrue(message.getContentMessage(BBConst.PUB_MESSAGE_VERSION), message instanceof BBAudioChatMessage);
		}
	}

	@Test
	public void stoppingTheEngineDuringADownloadDropsIt() throws Exception {
		final AtomicBoolean requested = new AtomicBoolean(false);
		// Port 0 lets the system pick a free port, read back below to build the url.
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		// The handler sleeps 1500 ms before sending four bytes, keeping the download open while
		// the engine is stopped.
		slow.createContext("/", exchange -> {
			requested.set(true);
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				// answer now
			}
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("AMR!".getBytes("UTF-8"));
			exchange.close();
		});
		slow.start();
		try {
			BBAudioChatMessage voice = new BBAudioChatMessage(mApp);
			voice.rid = 1;
			voice.url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/chat_1.anr";
			final AtomicBoolean told = new AtomicBoolean(false);
			BBMessageAttachManager.getInstance(mApp).downloadAttach(voice, new BBMessageAttachManager.DownloadResultListener() {
				@Override
				public void onSuccess(BBFileChatMessage message) {
					told.set(true);
				}

				@Override
				public void onFailure(BBFileChatMessage message) {
					told.set(true);
				}
			});
			// Waiting until the server sees the request makes sure stopEngine runs during the
			// download, not before it starts.
			while (!requested.get()) {
				Thread.sleep(10);
			}

			// stopEngine runs on its own thread, so a hang shows as a thread still alive after the
			// 10000 ms join instead of blocking the test.
			Thread stopping = new Thread(new Runnable() {
				@Override
				public void run() {
					BBMessagingEngine.getInstance(mApp).stopEngine();
				}
			});
			stopping.start();
			stopping.join(10000);
			assertFalse("the engine stops", stopping.isAlive());
			// Neither onSuccess nor onFailure may have run by the time stopEngine has returned.
			assertFalse(told.get());
		} finally {
			// The server is stopped at once whether or not the assertions passed.
			slow.stop(0);
		}
	}
}
