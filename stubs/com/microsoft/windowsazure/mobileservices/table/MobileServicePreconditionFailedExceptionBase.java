// Stand-in replacement for the Azure Mobile Services Android SDK (the service is not available here),
// with its own in-process backend: only the members the app calls, written from its callers.
package com.microsoft.windowsazure.mobileservices.table;

import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.MobileServiceException;

/**
 * The service refused a write because its copy of the item disagrees (here: an insert whose id
 * already exists). getValue is the service's copy, or null when it sent none.
 */
public class MobileServicePreconditionFailedExceptionBase extends MobileServiceException {
	private static final long serialVersionUID = 1L;
	
	private final JsonObject mValue;
	
	public MobileServicePreconditionFailedExceptionBase(String message, JsonObject value) {
		super(message);
		mValue = value;
	}
	
	public JsonObject getValue() {
		return mValue;
	}
}
