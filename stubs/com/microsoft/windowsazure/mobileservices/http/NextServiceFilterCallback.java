// Stand-in replacement for the Azure Mobile Services Android SDK (the service is not available here),
// with its own in-process backend: only the members the app calls, written from its callers.
package com.microsoft.windowsazure.mobileservices.http;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Hands a request to the next filter, or to the service after the last one.
 */
public interface NextServiceFilterCallback {
	ListenableFuture<ServiceFilterResponse> onNext(ServiceFilterRequest request);
}
