/*
 * Runs the app's performance test mode end to end. It prepares a mutual friendship and one point
 * pair for the user with id ht41, boots BBPerformanceTestBootActivity, and waits for the
 * BBTestAgent to stop. It then checks the log lines written under BBAzureDatabaseTest's class name
 * as tag. The printed time is output only and is not asserted.
 */
package com.peldaro.android.social.fenvato.azure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.peldaro.android.social.fenvato.BBApp;
import com.peldaro.android.social.fenvato.BBPerformanceTestBootActivity;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.common.BBPackageRunningMode;
import com.peldaro.android.social.fenvato.model.azure.BBMLMPointItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.test.BBAzureDatabaseTest;
import com.peldaro.android.social.fenvato.test.BBTestAgent;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureFriendAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureMLMPointAPI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BBPerformanceTestModeTest {

	@After
	public void tearDown() {
		// Puts the running mode back to product after each test, since booting the performance
		// activity switches test mode on.
		BBApp.setPackageRunningMode(BBPackageRunningMode.PACKAGE_MODE_PRODUCT);
	}

	@Test
	public void testModeRunsTheDatabaseHeatTestToItsEnd() {
		Context context = RuntimeEnvironment.getApplication();
		BBUserItem friend = TestUsers.register(TestUsers.newUserId("Heat"), "secret1");
		BBUserItem tester = TestUsers.register("ht41", "secret1");
		// The first, one-sided request is left unchecked; the second confirms the friendship.
		new BBAzureFriendAPI(context, true).addFriend(tester, friend.userId, false, null);
		assertTrue(new BBAzureFriendAPI(context, true).addFriend(friend, tester.userId, false, null));
		BBMLMPointItem pair = new BBMLMPointItem();
		pair.user1Id = tester.userId;
		pair.user2Id = friend.userId;
		assertTrue(new BBAzureMLMPointAPI(context, true).addPointPair(pair, null));

		long start = System.currentTimeMillis();
		Robolectric.buildActivity(BBPerformanceTestBootActivity.class).setup();
		// Booting must switch test mode on. The agent then works in the background, so the test
		// waits, with a limit of 300000, until it is no longer alive, and then until the latest
		// dialog closes.
		assertTrue(BBApp.testModeOn());
		BBTestAgent agent = BBTestAgent.getInstance(null);
		TestUsers.idleUntil(() -> !agent.isAlive(), 300000);
		TestUsers.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 1000);
		System.out.println("Test mode: 1000 point-pair lookups took " + (System.currentTimeMillis() - start) + " ms");

		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting instanceof ProgressDialog);
		// Exactly 1000 entries are expected under the tag, one per lookup. The last is INFO with a
		// trying count of 999, so counting starts at 0, and it lists the one pair added above.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(BBAzureDatabaseTest.class.getName());
		assertEquals(1000, logs.size());
		ShadowLog.LogItem last = logs.get(logs.size() - 1);
		assertEquals(Log.INFO, last.type);
		assertEquals("Get point pairs: trying count = 999, pairs = { (ht41, " + friend.userId + ") }", last.msg);
		// The progress dialog must be closed once the run ends.
		assertFalse(waiting.isShowing());
	}
}
