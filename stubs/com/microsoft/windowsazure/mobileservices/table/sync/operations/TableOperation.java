// Stand-in replacement for the Azure Mobile Services Android SDK (the service is not available here),
// with its own in-process backend: only the members the app calls, written from its callers.
package com.microsoft.windowsazure.mobileservices.table.sync.operations;

import com.google.gson.JsonObject;

/**
 * One queued local write (insert, update or delete of one item) waiting to be pushed.
 */
public class TableOperation {
	public enum Kind {
		Insert,
		Update,
		Delete
	}
	
	private final Kind mKind;
	private final String mTableName;
	private final String mItemId;
	
	public TableOperation(Kind kind, String tableName, String itemId) {
		mKind = kind;
		mTableName = tableName;
		mItemId = itemId;
	}
	
	public Kind getKind() {
		return mKind;
	}
	
	public String getTableName() {
		return mTableName;
	}
	
	public String getItemId() {
		return mItemId;
	}
	
	/**
	 * Sends this operation to the service through processor and returns the service's copy of
	 * the item (null for a delete). Throws what the service raised, e.g.
	 * MobileServicePreconditionFailedExceptionBase.
	 */
	public JsonObject accept(RemoteTableOperationProcessor processor) throws Throwable {
		return processor.process(this);
	}
}
