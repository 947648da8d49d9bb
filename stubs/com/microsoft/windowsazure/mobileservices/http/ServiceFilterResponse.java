// Stand-in replacement for the Azure Mobile Services Android SDK (the service is not available here),
// with its own in-process backend: only the members the app calls, written from its callers.
package com.microsoft.windowsazure.mobileservices.http;

/**
 * The service's answer: an HTTP status and a JSON body (null when there is none).
 */
public class ServiceFilterResponse {
	private final int mStatus;
	private final String mContent;
	
	public ServiceFilterResponse(int status, String content) {
		mStatus = status;
		mContent = content;
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	public String getContent() {
		return mContent;
	}
}
