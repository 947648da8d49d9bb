// Stand-in replacement for the Azure Mobile Services Android SDK (the service is not available here),
// with its own in-process backend: only the members the app calls, written from its callers.
package com.microsoft.windowsazure.mobileservices.table.sync.synchandler;

import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.table.sync.operations.RemoteTableOperationProcessor;
import com.microsoft.windowsazure.mobileservices.table.sync.operations.TableOperation;
import com.microsoft.windowsazure.mobileservices.table.sync.push.MobileServicePushCompletionResult;

/**
 * The app's hook into push: runs each queued operation against the service (operation.accept
 * (processor)) and returns the item to keep locally (null keeps the local row as it is).
 */
public interface MobileServiceSyncHandler {
	JsonObject executeTableOperation(RemoteTableOperationProcessor processor, TableOperation operation)
			throws MobileServiceSyncHandlerException;
	
	void onPushComplete(MobileServicePushCompletionResult result) throws MobileServiceSyncHandlerException;
}
