// Stand-in replacement for the Azure Mobile Services Android SDK (the service is not available here),
// with its own in-process backend: only the members the app calls, written from its callers.
package com.microsoft.windowsazure.mobileservices.table;

import com.microsoft.windowsazure.mobileservices.table.query.Query;
import com.microsoft.windowsazure.mobileservices.table.query.QueryOperations;

/**
 * Typed handle of a service table; the app uses it to start queries.
 */
public class MobileServiceTable<E> {
	private final String mTableName;
	
	public MobileServiceTable(String tableName) {
		mTableName = tableName;
	}
	
	public String getTableName() {
		return mTableName;
	}
	
	/** An empty query: it matches every item. */
	public Query where() {
		return new Query();
	}
	
	/** A new query holding a copy of query in parentheses. */
	public Query where(Query query) {
		return QueryOperations.query(query);
	}
}
