// Stand-in replacement for the Azure Mobile Services Android SDK (the service is not available here),
// with its own in-process backend: only the members the app calls, written from its callers.
package com.microsoft.windowsazure.mobileservices.table.sync.push;

/**
 * Handed to MobileServiceSyncHandler.onPushComplete at the end of every push.
 */
public class MobileServicePushCompletionResult {
}
