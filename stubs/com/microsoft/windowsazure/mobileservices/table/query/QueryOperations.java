// Stand-in replacement for the Azure Mobile Services Android SDK (the service is not available here),
// with its own in-process backend: only the members the app calls, written from its callers.
package com.microsoft.windowsazure.mobileservices.table.query;

/**
 * Static starting points of a Query.
 */
public class QueryOperations {
	public static Query field(String name) {
		return new Query().field(name);
	}
	
	/** tolower(expression): the lower-case text of the expression. */
	public static Query toLower(Query expression) {
		return Query.function("tolower", expression);
	}
	
	/** substringof(value, field): true when the field's text contains value, ignoring case. */
	public static Query subStringOf(String value, String field) {
		return Query.function("substringof", new Query().val(value), field(field));
	}
	
	/** A new query holding a copy of subQuery in parentheses. */
	public static Query query(Query subQuery) {
		return Query.group(subQuery);
	}
}
