// Stand-in replacement for the Azure Mobile Services Android SDK (the service is not available here),
// with its own in-process backend: only the members the app calls, written from its callers.
package com.microsoft.windowsazure.mobileservices.table.sync.localstore;

/**
 * Column types of the local store: String is TEXT, Number is REAL, Boolean is INTEGER 0/1.
 */
public enum ColumnDataType {
	String,
	Number,
	Boolean
}
