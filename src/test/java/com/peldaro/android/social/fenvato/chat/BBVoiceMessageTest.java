package com.peldaro.android.social.fenvato.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.BBAppResources;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.common.BBRecordManager;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.chat.BBChatActivity;
import com.peldaro.android.social.fenvato.signal.BBSignalMessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BBVoiceMessageTest {

	@Before
	public void setUp() {
		ChatTestSupport.newProcess();
	}

	@Test
	public void recordedVoiceIsUploadedAndTheReceiverDownloadsAndPlaysIt() throws Exception {
		BBUserItem[] users = ChatTestSupport.registerFriends();
		BBUserItem a = users[0];
		BBUserItem b = users[1];
		String conversationId = BBSignalMessageHandler.getChannelName(RuntimeEnvironment.getApplication(), a.userId, b.userId);
		ChatTestSupport.logIn(b);
		ChatTestSupport.startReceiver(b.userId);
		// B is unreachable while A records, so delivery waits until B is logged in again.
		ChatTestSupport.setReachable(b.userId, false);

		ChatTestSupport.logIn(a);
		BBChatActivity aChat = ChatTestSupport.openChat(conversationId);
		// The voice button brings up the record button, checked visible before it is pressed.
		aChat.findViewById(R.id.ibVoice).performClick();
		View record = aChat.findViewById(R.id.btRecord);
		assertEquals(View.VISIBLE, record.getVisibility());
		touch(record, MotionEvent.ACTION_DOWN);
		// The microphone's recording (the recorder stand-in writes no file).
		byte[] voice = "#!AMR\n voice of A".getBytes("UTF-8");
		// The path is taken from the app's record manager after the press, so the bytes land where
		// the app reads them on release.
		String recorded = BBRecordManager.getInstance(aChat).getFilePath();
		FileOutputStream out = new FileOutputStream(recorded);
		out.write(voice);
		out.close();
		// The 3000 ms duration later shows as 3": whole seconds, 3000 / 1000 = 3.
		ShadowMediaMetadataRetriever.addMetadata(recorded, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
		touch(record, MotionEvent.ACTION_UP);
		final ListView aMessages = (ListView) aChat.findViewById(R.id.lvMessages);
		ChatTestSupport.waitForRows(aMessages, 1);
		TestUsers.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The call lays out the list so its rows exist before getChildAt; its result is
				// not used.
				ChatTestSupport.texts(aMessages, R.id.tvDuration);
				// The upload is over once the row's progress spinner is no longer visible.
				return aMessages.getChildAt(0).findViewById(R.id.pbFlag).getVisibility() != View.VISIBLE;
			}
		}, 20000);
		assertEquals(Arrays.asList("3\""), ChatTestSupport.texts(aMessages, R.id.tvDuration));
		// An invisible resend button means the send did not fail.
		assertEquals(View.INVISIBLE, aMessages.getChildAt(0).findViewById(R.id.ibResend).getVisibility());
		// A's phone keeps its recording; B's phone has a storage of its own.
		new File(recorded).delete();

		ChatTestSupport.logIn(b);
		ChatTestSupport.setReachable(b.userId, true);
		// The wait expects exactly one file in B's audio directory, which is then the download.
		final File audio = new File(BBAppResources.getInstance(RuntimeEnvironment.getApplication()).getAudioDirectoryPath());
		BBChatActivity bChat = ChatTestSupport.openChat(conversationId);
		TestUsers.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return audio.listFiles().length == 1;
			}
		}, 20000);
		File downloaded = audio.listFiles()[0];
		// The download holds the same bytes A recorded.
		assertArrayEquals(voice, Files.readAllBytes(downloaded.toPath()));

		final List<DataSource> played = new ArrayList<DataSource>();
		// Records every data source the media player is given and reports a 3000 ms duration with
		// no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				played.add(dataSource);
				return new ShadowMediaPlayer.MediaInfo(3000, 0);
			}
		});
		ListView bMessages = (ListView) bChat.findViewById(R.id.lvMessages);
		ChatTestSupport.texts(bMessages, R.id.tvDuration);
		// The rows are laid out before the click and again after it, so getChildAt finds the row
		// and the screen catches up.
		bMessages.getChildAt(0).findViewById(R.id.vgContent).performClick();
		ChatTestSupport.texts(bMessages, R.id.tvDuration);
		// Exactly one playback, and of the downloaded file's path.
		assertEquals(Arrays.asList(DataSource.toDataSource(downloaded.getAbsolutePath())), played);
		// One recording, one publish.
		assertEquals(1, ChatTestSupport.history(conversationId).length());
	}

	/**
	 * Sends a single-pointer touch at (1, 1) with the down time equal to the event time, then
	 * recycles the event because MotionEvent.obtain hands out pooled objects.
	 */
	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
