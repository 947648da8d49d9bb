// Stand-in replacement for the Azure Mobile Services Android SDK (the service is not available here),
// with its own in-process backend: only the members the app calls, written from its callers.
package com.microsoft.windowsazure.mobileservices;

/**
 * A request the service refused (bad input, unknown item, wrong application key).
 */
public class MobileServiceException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public MobileServiceException(String message) {
		super(message);
	}
}
