// Stand-in replacement for the Azure Mobile Services Android SDK (the service is not available here),
// with its own in-process backend: only the members the app calls, written from its callers.
package com.microsoft.windowsazure.mobileservices.table.query;

/**
 * Sort direction of Query.orderBy.
 */
public enum QueryOrder {
	Ascending,
	Descending
}
