// Stand-in replacement for the Azure Mobile Services Android SDK (the service is not available here),
// with its own in-process backend: only the members the app calls, written from its callers.
package com.microsoft.windowsazure.mobileservices.table.sync.synchandler;

/**
 * Thrown by a sync handler to abort a push; the failed operation stays queued.
 */
public class MobileServiceSyncHandlerException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public MobileServiceSyncHandlerException(Throwable cause) {
		super(cause);
	}
}
