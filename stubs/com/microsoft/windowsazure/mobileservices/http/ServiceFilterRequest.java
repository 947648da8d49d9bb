// Stand-in replacement for the Azure Mobile Services Android SDK (the service is not available here),
// with its own in-process backend: only the members the app calls, written from its callers.
package com.microsoft.windowsazure.mobileservices.http;

import com.microsoft.windowsazure.mobileservices.table.query.Query;

import java.util.HashMap;
import java.util.Map;

/**
 * One request to the service: method, URL ("<service>/tables/<table>[/<id>]"), JSON body, and for
 * a table read the filter itself (the in-process service evaluates it as given).
 */
public class ServiceFilterRequest {
	private final String mMethod;
	private final String mUrl;
	private final String mContent;
	private final Query mQuery;
	private final Map<String, String> mHeaders = new HashMap<String, String>();
	
	public ServiceFilterRequest(String method, String url, String content, Query query) {
		mMethod = method;
		mUrl = url;
		mContent = content;
		mQuery = query;
	}
	
	public String getMethod() {
		return mMethod;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public String getContent() {
		return mContent;
	}
	
	public Query getQuery() {
		return mQuery;
	}
	
	public void addHeader(String name, String value) {
		mHeaders.put(name, value);
	}
	
	public String getHeader(String name) {
		return mHeaders.get(name);
	}
}
