package com.peldaro.android.social.fenvato.azure;

import com.google.gson.JsonArray;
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
			MobileServiceClient client = new MobileServiceClient(BBConst.AZURE_SERVICE_URL, BBConst.AZURE_SERVICE_KEY,
					RuntimeEnvironment.getApplication());
			return client.getTable(table).execute(query).get();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
