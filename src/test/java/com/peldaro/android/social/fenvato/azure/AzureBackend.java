/*
 * Reads and updates table rows with a new MobileServiceClient for each call, using the app's
 * service URL and key. Each call blocks on the returned future, and any failure becomes an
 * AssertionError, so it fails the calling test.
 */
package com.peldaro.android.social.fenvato.azure;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.table.query.Query;
import com.peldaro.android.social.fenvato.common.BBConst;

import org.robolectric.RuntimeEnvironment;

/** Reads what reached the service's own tables, as another device of the same service would. */
final class AzureBackend {

	private AzureBackend() {
	}

	static JsonArray rows(String table, Query query) {
		try {
			// get() waits for the query to finish and returns its rows as a JsonArray.
			return client().getTable(table).execute(query).get();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void update(String table, JsonObject row) {
		try {
			client().getTable(table).update(row).get();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static MobileServiceClient client() throws Exception {
		return new MobileServiceClient(BBConst.AZURE_SERVICE_URL, BBConst.AZURE_SERVICE_KEY, RuntimeEnvironment.getApplication());
	}
}
