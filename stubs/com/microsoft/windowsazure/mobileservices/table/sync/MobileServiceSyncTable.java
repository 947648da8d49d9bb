// Stand-in replacement for the Azure Mobile Services Android SDK (the service is not available here),
// with its own in-process backend: only the members the app calls, written from its callers.
package com.microsoft.windowsazure.mobileservices.table.sync;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.MobileServiceList;
import com.microsoft.windowsazure.mobileservices.table.query.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Offline table: writes and reads go to the local store (writes are queued for push); pull
 * brings the service's items in. Items are turned into JSON with the client's Gson. The futures
 * are complete when returned.
 */
public class MobileServiceSyncTable<E> {
	private final String mTableName;
	private final MobileServiceClient mClient;
	private final Class<E> mClazz;
	
	public MobileServiceSyncTable(String tableName, MobileServiceClient client, Class<E> clazz) {
		mTableName = tableName;
		mClient = client;
		mClazz = clazz;
	}
	
	/** An item without id gets a new UUID; the returned copy carries it. */
	public ListenableFuture<E> insert(E item) {
		try {
			JsonObject json = toJson(item);
			JsonElement id = json.get("id");
			if (id == null || id.isJsonNull()) {
				json.addProperty("id", UUID.randomUUID().toString());
			} else if (!isStringId(id)) {
				throw new IllegalArgumentException("The item's id must be a non-empty string");
			}
			
			mClient.getSyncContext().insert(mTableName, json);
			return Futures.immediateFuture(mClient.getGson().fromJson(json, mClazz));
		} catch (Throwable t) {
			return Futures.immediateFailedFuture(t);
		}
	}
	
	/** Throws IllegalArgumentException for an item without a string id. */
	public ListenableFuture<Void> update(E item) {
		JsonObject json = toJsonWithId(item);
		try {
			mClient.getSyncContext().update(mTableName, json);
			return Futures.immediateFuture(null);
		} catch (Throwable t) {
			return Futures.immediateFailedFuture(t);
		}
	}
	
	/** Throws IllegalArgumentException for an item without a string id. */
	public ListenableFuture<Void> delete(E item) {
		JsonObject json = toJsonWithId(item);
		try {
			mClient.getSyncContext().delete(mTableName, json.get("id").getAsString());
			return Futures.immediateFuture(null);
		} catch (Throwable t) {
			return Futures.immediateFailedFuture(t);
		}
	}
	
	/** Local items matching query (all for null), in the query's order. */
	public ListenableFuture<MobileServiceList<E>> read(Query query) {
		try {
			List<JsonObject> rows = mClient.getSyncContext().read(mTableName, query);
			Gson gson = mClient.getGson();
			ArrayList<E> items = new ArrayList<E>();
			for (JsonObject row : rows) {
				items.add(gson.fromJson(row, mClazz));
			}
			return Futures.immediateFuture(new MobileServiceList<E>(items, items.size()));
		} catch (Throwable t) {
			return Futures.immediateFailedFuture(t);
		}
	}
	
	/** Pushes this table's pending operations, then stores the service's items matching query. */
	public ListenableFuture<Void> pull(Query query) {
		try {
			mClient.getSyncContext().pull(mTableName, query);
			return Futures.immediateFuture(null);
		} catch (Throwable t) {
			return Futures.immediateFailedFuture(t);
		}
	}
	
	private JsonObject toJson(E item) {
		return mClient.getGson().toJsonTree(item).getAsJsonObject();
	}
	
	private JsonObject toJsonWithId(E item) {
		JsonObject json = toJson(item);
		if (!isStringId(json.get("id"))) {
			throw new IllegalArgumentException("The item's id must be a non-empty string");
		}
		return json;
	}
	
	private static boolean isStringId(JsonElement id) {
		return id != null && id.isJsonPrimitive() && id.getAsJsonPrimitive().isString() && id.getAsString().length() > 0;
	}
}
