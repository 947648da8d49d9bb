/*
 * Tests the write and sync path against the live tables. Each test registers a fresh user and
 * writes through the profile or card API. It compares the local store with the rows read directly
 * through AzureBackend. Background work is awaited by polling with idleUntil, because pushes and
 * refreshes finish asynchronously.
 */
package com.peldaro.android.social.fenvato.azure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.table.query.QueryOperations;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.azure.database.BBAzureDatabase;
import com.peldaro.android.social.fenvato.model.azure.BBCardItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.service.BBAzureDatabaseSyncService;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureCardAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureProfileAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class BBAzureDatabaseSyncServiceTest {

	private static String backendStatus(String userId) {
		return AzureBackend.rows("BBUserTable", QueryOperations.field("user_id").eq(userId))
				.get(0).getAsJsonObject().get("status").getAsString();
	}

	@Test
	public void writeWithoutSyncIsLocalUntilTheServicePushesIt() {
		Application app = RuntimeEnvironment.getApplication();
		BBUserItem user = TestUsers.register(TestUsers.newUserId("Sync"), "secret1");
		// The profile refreshes that follow a push pull the user table, which pushes its pending
		// writes: they are awaited (the last listener) before the local write.
		AtomicBoolean refreshed = new AtomicBoolean();
		BBAzureDatabase.getInstance(app).registerOnDatabaseSyncListener(() -> refreshed.set(true));
		user.status = "online";
		assertTrue(new BBAzureProfileAPI(app, true).updateProfile(user, null));
		TestUsers.idleUntil(refreshed::get, 10000);
		// Drops the services started so far, so getNextStartedService below returns the push
		// queued by the local write alone.
		shadowOf(app).clearStartedServices();

		user.status = "busy";
		assertTrue(new BBAzureProfileAPI(app, false).updateProfile(user, null));
		BBAzureProfileAPI local = new BBAzureProfileAPI(app, false);
		// An API built with false reads the local store, which already has "busy" while the
		// backend row still says "online".
		assertTrue(local.getProfile(user.userId, null));
		assertEquals("busy", local.resultUserItem.status);
		assertEquals("online", backendStatus(user.userId));

		Intent push = shadowOf(app).getNextStartedService();
		assertEquals(BBAzureDatabaseSyncService.SERVICE_COMMAND_PUSH, push.getAction());
		// Robolectric does not run a started service on its own, so the service is built and given
		// the push intent by hand.
		Robolectric.buildService(BBAzureDatabaseSyncService.class, push).create().startCommand(0, 1);
		// The push completes asynchronously, so the backend row is polled until it shows the new
		// status.
		TestUsers.idleUntil(() -> "busy".equals(backendStatus(user.userId)), 10000);
	}

	@Test
	public void editKeepsTheCreationTimeAndAPushRefreshesTheProfile() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BBUserItem user = TestUsers.register(TestUsers.newUserId("Push"), "secret1");
		BBCardItem card = new BBCardItem();
		card.firstName = "Card";
		assertTrue(new BBAzureCardAPI(app, true).addCard(user, card, false, null));
		// The creation time is taken from the backend row so the later edit can be checked against
		// it.
		long created = cardRow(card.id).get("created_date").getAsLong();

		// Another device renames the user; the next push here refreshes the profile.
		JsonObject row = AzureBackend.rows("BBUserTable", QueryOperations.field("user_id").eq(user.userId)).get(0).getAsJsonObject();
		row.addProperty("first_name", "Renamed");
		AzureBackend.update("BBUserTable", row);
		Thread.sleep(5);
		card.jobTitle = "Engineer";
		assertTrue(new BBAzureCardAPI(app, true).updateCard(user, card, false, false, false, null));
		assertEquals("Engineer", cardRow(card.id).get("job_title").getAsString());
		// Editing the card must leave created_date exactly as it was when the card was added.
		assertEquals(created, cardRow(card.id).get("created_date").getAsLong());
		// Passes only when the refresh after the push writes the backend's first name into this
		// same BBUserItem object.
		TestUsers.idleUntil(() -> "Renamed".equals(user.firstName), 10000);
	}

	private static JsonObject cardRow(String id) {
		return AzureBackend.rows("BBCardTable", QueryOperations.field("id").eq(id)).get(0).getAsJsonObject();
	}
}
