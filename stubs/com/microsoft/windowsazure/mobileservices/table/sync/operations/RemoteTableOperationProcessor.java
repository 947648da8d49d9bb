// Stand-in replacement for the Azure Mobile Services Android SDK (the service is not available here),
// with its own in-process backend: only the members the app calls, written from its callers.
package com.microsoft.windowsazure.mobileservices.table.sync.operations;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.table.MobileServiceJsonTable;

import java.util.concurrent.ExecutionException;

/**
 * Carries out a queued operation against the service, with the item as the local store holds
 * it at push time.
 */
public class RemoteTableOperationProcessor {
	private final MobileServiceClient mClient;
	private final JsonObject mItem;
	
	public RemoteTableOperationProcessor(MobileServiceClient client, JsonObject item) {
		mClient = client;
		mItem = item;
	}
	
	JsonObject process(TableOperation operation) throws Throwable {
		MobileServiceJsonTable table = mClient.getTable(operation.getTableName());
		ListenableFuture<JsonObject> result;
		switch (operation.getKind()) {
		case Insert:
			result = table.insert(mItem);
			break;
		case Update:
			result = table.update(mItem);
			break;
		default:
			result = table.delete(operation.getItemId());
			break;
		}
		
		try {
			return result.get();
		} catch (ExecutionException e) {
			throw e.getCause();
		}
	}
}
