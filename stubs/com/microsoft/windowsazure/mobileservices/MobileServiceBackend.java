// Stand-in replacement for the Azure Mobile Services Android SDK (the service is not available here),
// with its own in-process backend: only the members the app calls, written from its callers.
package com.microsoft.windowsazure.mobileservices;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterRequest;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The service's side: its tables, kept in memory for the life of the process, one service per
 * URL. It answers "tables/<table>[/<id>]" requests like the mobile service's table API:
 * GET (query or look-up), POST (insert), PATCH (update the given fields), DELETE. Tables come into
 * being with their first insert; table names ignore case. Items are flat JSON objects whose id
 * is a string. The application key of the first client of a URL is the service's key; requests
 * with another key are refused.
 */
final class MobileServiceBackend {
	private static final Map<String, MobileServiceBackend> sServices = new HashMap<String, MobileServiceBackend>();
	
	private final String mUrl;
	private final String mAppKey;
	private final Map<String, LinkedHashMap<String, JsonObject>> mTables = new HashMap<String, LinkedHashMap<String, JsonObject>>();
	
	static synchronized MobileServiceBackend forUrl(String url, String appKey) {
		MobileServiceBackend service = sServices.get(url);
		if (service == null) {
			service = new MobileServiceBackend(url, appKey);
			sServices.put(url, service);
		}
		return service;
	}
	
	private MobileServiceBackend(String url, String appKey) {
		mUrl = url;
		mAppKey = appKey;
	}
	
	synchronized ServiceFilterResponse handle(ServiceFilterRequest request) {
		if (!Objects.equals(mAppKey, request.getHeader(MobileServiceClient.APPLICATION_KEY_HEADER))) {
			return error(401, "Wrong application key");
		}
		
		String url = request.getUrl();
		if (url == null || !url.startsWith(mUrl + "tables/")) {
			return error(404, "Not found: " + url);
		}
		
		String[] path = url.substring((mUrl + "tables/").length()).split("/");
		if (path.length > 2 || path[0].length() == 0) {
			return error(404, "Not found: " + url);
		}
		
		try {
			String table = URLDecoder.decode(path[0], "UTF-8").toLowerCase(Locale.ROOT);
			String id = path.length > 1 ? URLDecoder.decode(path[1], "UTF-8") : null;
			String method = request.getMethod();
			
			if (method.equals("GET") && id == null) {
				return query(table, request);
			} else if (method.equals("GET")) {
				return lookUp(table, id);
			} else if (method.equals("POST") && id == null) {
				return insert(table, body(request));
			} else if (method.equals("PATCH") && id != null) {
				return update(table, id, body(request));
			} else if (method.equals("DELETE") && id != null) {
				return delete(table, id);
			}
			return error(405, "Method not allowed: " + method);
		} catch (IllegalArgumentException | JsonParseException e) {
			return error(400, e.getMessage());
		} catch (Exception e) {
			return error(500, e.toString());
		}
	}
	
	// ==================== table API
	
	private ServiceFilterResponse query(String table, ServiceFilterRequest request) {
		LinkedHashMap<String, JsonObject> rows = rows(table);
		List<JsonObject> found = request.getQuery() == null
				? new ArrayList<JsonObject>(rows.values())
				: request.getQuery().apply(rows.values());
		
		JsonArray result = new JsonArray();
		for (JsonObject row : found) {
			result.add(row);
		}
		return respond(200, result);
	}
	
	private ServiceFilterResponse lookUp(String table, String id) {
		JsonObject row = rows(table).get(id);
		return row == null ? error(404, "No item with id " + id) : respond(200, row);
	}
	
	/** A missing id becomes a new UUID; an existing id is a conflict answered with the stored item. */
	private ServiceFilterResponse insert(String table, JsonObject item) {
		JsonElement id = item.get("id");
		if (id == null || id.isJsonNull()) {
			item.addProperty("id", UUID.randomUUID().toString());
		} else if (!id.getAsJsonPrimitive().isString() || id.getAsString().length() == 0) {
			return error(400, "The id must be a non-empty string");
		}
		
		LinkedHashMap<String, JsonObject> rows = rows(table);
		JsonObject existing = rows.get(item.get("id").getAsString());
		if (existing != null) {
			return respond(409, existing);
		}
		
		rows.put(item.get("id").getAsString(), item);
		mTables.put(table, rows);
		return respond(201, item);
	}
	
	private ServiceFilterResponse update(String table, String id, JsonObject changes) {
		JsonObject row = rows(table).get(id);
		if (row == null) {
			return error(404, "No item with id " + id);
		}
		
		JsonElement bodyId = changes.get("id");
		if (bodyId != null && !bodyId.isJsonNull() && !bodyId.getAsString().equals(id)) {
			return error(400, "The id in the body differs from the id in the URL");
		}
		
		for (Map.Entry<String, JsonElement> change : changes.entrySet()) {
			if (!change.getKey().equals("id")) {
				row.add(change.getKey(), change.getValue());
			}
		}
		return respond(200, row);
	}
	
	private ServiceFilterResponse delete(String table, String id) {
		JsonObject row = rows(table).remove(id);
		return row == null ? error(404, "No item with id " + id) : respond(204, null);
	}
	
	// ==================== helpers
	
	private LinkedHashMap<String, JsonObject> rows(String table) {
		LinkedHashMap<String, JsonObject> rows = mTables.get(table);
		return rows != null ? rows : new LinkedHashMap<String, JsonObject>();
	}
	
	/** The request body: a flat JSON object (values are strings, numbers, booleans or null). */
	private static JsonObject body(ServiceFilterRequest request) {
		JsonElement json = request.getContent() == null ? null : JsonParser.parseString(request.getContent());
		if (json == null || !json.isJsonObject()) {
			throw new IllegalArgumentException("The body must be a JSON object");
		}
		
		for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
			if (e.getKey().length() == 0 || !(e.getValue().isJsonPrimitive() || e.getValue().isJsonNull())) {
				throw new IllegalArgumentException("Invalid property: " + e.getKey());
			}
		}
		return json.getAsJsonObject();
	}
	
	/** The body is sent as text, so callers never share the stored objects. */
	private static ServiceFilterResponse respond(int status, JsonElement body) {
		return new ServiceFilterResponse(status, body == null ? null : body.toString());
	}
	
	private static ServiceFilterResponse error(int status, String message) {
		JsonObject body = new JsonObject();
		body.addProperty("error", message);
		return respond(status, body);
	}
}
