// Stand-in replacement for the Azure Mobile Services Android SDK (the service is not available here),
// with its own in-process backend: only the members the app calls, written from its callers.
package com.microsoft.windowsazure.mobileservices.table.sync.localstore;

/**
 * A local store failure: bad table definition, unknown table or column, or an SQLite error.
 */
public class MobileServiceLocalStoreException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public MobileServiceLocalStoreException(String message) {
		super(message);
	}
	
	public MobileServiceLocalStoreException(Throwable cause) {
		super(cause);
	}
}
