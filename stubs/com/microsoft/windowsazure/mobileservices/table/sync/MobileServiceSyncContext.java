// Stand-in replacement for the Azure Mobile Services Android SDK (the service is not available here),
// with its own in-process backend: only the members the app calls, written from its callers.
package com.microsoft.windowsazure.mobileservices.table.sync;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.table.query.Query;
import com.microsoft.windowsazure.mobileservices.table.sync.localstore.SQLiteLocalStore;
import com.microsoft.windowsazure.mobileservices.table.sync.operations.RemoteTableOperationProcessor;
import com.microsoft.windowsazure.mobileservices.table.sync.operations.TableOperation;
import com.microsoft.windowsazure.mobileservices.table.sync.operations.TableOperation.Kind;
import com.microsoft.windowsazure.mobileservices.table.sync.push.MobileServicePushCompletionResult;
import com.microsoft.windowsazure.mobileservices.table.sync.synchandler.MobileServiceSyncHandler;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Joins a client to its local store: local writes are queued, push sends the queue through the
 * sync handler, pull brings service items into the store. One call at a time; the futures are
 * complete when returned.
 */
public class MobileServiceSyncContext {
	private final MobileServiceClient mClient;
	private SQLiteLocalStore mStore;
	private MobileServiceSyncHandler mHandler;
	
	public MobileServiceSyncContext(MobileServiceClient client) {
		mClient = client;
	}
	
	/** Creates the store's defined tables; every defineTable must come before this. */
	public synchronized ListenableFuture<Void> initialize(SQLiteLocalStore store, MobileServiceSyncHandler handler) {
		try {
			store.initialize();
			mStore = store;
			mHandler = handler;
			return Futures.immediateFuture(null);
		} catch (Throwable t) {
			return Futures.immediateFailedFuture(t);
		}
	}
	
	/** Sends every pending operation, oldest first; stops at the first failure. */
	public synchronized ListenableFuture<Void> push() {
		try {
			pushOperations(null);
			return Futures.immediateFuture(null);
		} catch (Throwable t) {
			return Futures.immediateFailedFuture(t);
		}
	}
	
	// ==================== used by MobileServiceSyncTable
	
	synchronized void insert(String tableName, JsonObject item) throws Exception {
		String id = item.get("id").getAsString();
		if (store().lookup(tableName, id) != null) {
			throw new IllegalStateException("An item with id " + id + " already exists in " + tableName);
		}
		
		mStore.upsert(tableName, item);
		queue(Kind.Insert, tableName, id);
	}
	
	synchronized void update(String tableName, JsonObject item) throws Exception {
		store().upsert(tableName, item);
		queue(Kind.Update, tableName, item.get("id").getAsString());
	}
	
	synchronized void delete(String tableName, String id) throws Exception {
		store().delete(tableName, id);
		queue(Kind.Delete, tableName, id);
	}
	
	synchronized List<JsonObject> read(String tableName, Query query) throws Exception {
		List<JsonObject> rows = store().read(tableName);
		return query == null ? rows : query.apply(rows);
	}
	
	/** Pushes this table's pending operations, then stores the service's items matching query. */
	synchronized void pull(String tableName, Query query) throws Throwable {
		pushOperations(tableName);
		
		JsonArray items;
		try {
			items = mClient.getTable(tableName).execute(query).get();
		} catch (ExecutionException e) {
			throw e.getCause();
		}
		
		for (JsonElement item : items) {
			mStore.upsert(tableName, item.getAsJsonObject());
		}
	}
	
	// ==================== queue
	
	/**
	 * One pending operation per item: insert then update stays an insert, insert then delete
	 * drops both, update then delete becomes a delete, delete then a new write becomes an update.
	 */
	private void queue(Kind kind, String tableName, String id) throws Exception {
		TableOperation pending = mStore.getOperation(tableName, id);
		if (pending == null) {
			mStore.putOperation(new TableOperation(kind, tableName, id));
		} else if (pending.getKind() == Kind.Insert) {
			if (kind == Kind.Delete) {
				mStore.removeOperation(tableName, id);
			}
		} else if (pending.getKind() == Kind.Update) {
			if (kind == Kind.Delete) {
				mStore.putOperation(new TableOperation(Kind.Delete, tableName, id));
			}
		} else if (kind != Kind.Delete) {
			mStore.putOperation(new TableOperation(Kind.Update, tableName, id));
		}
	}
	
	/**
	 * Each operation goes through the handler with the item as stored now; the handler's result
	 * replaces the local row. The operation leaves the queue only when it went through.
	 * onPushComplete is called at the end either way. tableName null means every table.
	 */
	private void pushOperations(String tableName) throws Throwable {
		store();
		
		Throwable error = null;
		try {
			for (TableOperation op : mStore.getOperations(tableName)) {
				JsonObject item = null;
				if (op.getKind() != Kind.Delete) {
					item = mStore.lookup(op.getTableName(), op.getItemId());
					if (item == null) {
						// The local row was cleared: there is nothing left to send.
						mStore.removeOperation(op.getTableName(), op.getItemId());
						continue;
					}
				}
				
				JsonObject result = mHandler.executeTableOperation(new RemoteTableOperationProcessor(mClient, item), op);
				if (result != null && op.getKind() != Kind.Delete) {
					mStore.upsert(op.getTableName(), result);
				}
				mStore.removeOperation(op.getTableName(), op.getItemId());
			}
		} catch (Throwable t) {
			error = t;
		}
		
		mHandler.onPushComplete(new MobileServicePushCompletionResult());
		if (error != null) {
			throw error;
		}
	}
	
	private SQLiteLocalStore store() {
		if (mStore == null) {
			throw new IllegalStateException("The sync context is not initialized");
		}
		return mStore;
	}
}
