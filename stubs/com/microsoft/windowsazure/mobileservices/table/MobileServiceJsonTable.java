// Stand-in replacement for the Azure Mobile Services Android SDK (the service is not available here),
// with its own in-process backend: only the members the app calls, written from its callers.
package com.microsoft.windowsazure.mobileservices.table;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.MobileServiceException;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterRequest;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.table.query.Query;

import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;

/**
 * Untyped access to one table of the service; every call is a request through the client's
 * filter chain. The futures are complete when returned.
 */
public class MobileServiceJsonTable {
	private final String mTableName;
	private final MobileServiceClient mClient;
	
	public MobileServiceJsonTable(String tableName, MobileServiceClient client) {
		mTableName = tableName;
		mClient = client;
	}
	
	/** The service's item with this id; fails when there is none. */
	public ListenableFuture<JsonObject> lookUp(Object id) {
		try {
			return Futures.immediateFuture((JsonObject) send("GET", id, null, null));
		} catch (Throwable t) {
			return Futures.immediateFailedFuture(t);
		}
	}
	
	/** Inserts item (the service makes an id when it has none) and returns the stored item. */
	public ListenableFuture<JsonObject> insert(JsonObject item) {
		try {
			return Futures.immediateFuture((JsonObject) send("POST", null, item, null));
		} catch (Throwable t) {
			return Futures.immediateFailedFuture(t);
		}
	}
	
	/** Changes the given fields of the item with item's id and returns the stored item. */
	public ListenableFuture<JsonObject> update(JsonObject item) {
		try {
			JsonElement id = item.get("id");
			if (id == null || !id.isJsonPrimitive()) {
				throw new IllegalArgumentException("The item has no id");
			}
			return Futures.immediateFuture((JsonObject) send("PATCH", id.getAsString(), item, null));
		} catch (Throwable t) {
			return Futures.immediateFailedFuture(t);
		}
	}
	
	public ListenableFuture<JsonObject> delete(Object id) {
		try {
			send("DELETE", id, null, null);
			return Futures.immediateFuture(null);
		} catch (Throwable t) {
			return Futures.immediateFailedFuture(t);
		}
	}
	
	/** The service's items matching query (every item for null). */
	public ListenableFuture<JsonArray> execute(Query query) {
		try {
			return Futures.immediateFuture((JsonArray) send("GET", null, null, query));
		} catch (Throwable t) {
			return Futures.immediateFailedFuture(t);
		}
	}
	
	/**
	 * A 409 or 412 answer becomes MobileServicePreconditionFailedExceptionBase carrying the
	 * service's item; any other error status a MobileServiceException.
	 */
	private JsonElement send(String method, Object id, JsonObject body, Query query) throws Throwable {
		if (id != null && !(id instanceof String || id instanceof Number)) {
			throw new IllegalArgumentException("Invalid id: " + id);
		}
		
		String url = mClient.getAppUrl() + "tables/" + URLEncoder.encode(mTableName, "UTF-8")
				+ (id == null ? "" : "/" + URLEncoder.encode(id.toString(), "UTF-8"));
		ServiceFilterRequest request = new ServiceFilterRequest(method, url, body == null ? null : body.toString(), query);
		
		ServiceFilterResponse response;
		try {
			response = mClient.send(request).get();
		} catch (ExecutionException e) {
			throw e.getCause();
		}
		
		String content = response.getContent();
		JsonElement json = content == null || content.length() == 0 ? null : JsonParser.parseString(content);
		int status = response.getStatus();
		if (status == 409 || status == 412) {
			throw new MobileServicePreconditionFailedExceptionBase("The item already exists or was changed on the service",
					json != null && json.isJsonObject() ? json.getAsJsonObject() : null);
		} else if (status >= 400) {
			String message = json != null && json.isJsonObject() && json.getAsJsonObject().has("error")
					? json.getAsJsonObject().get("error").getAsString() : "HTTP " + status;
			throw new MobileServiceException(message);
		}
		return json;
	}
}
