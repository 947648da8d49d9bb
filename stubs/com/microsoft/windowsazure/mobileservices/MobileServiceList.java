// Stand-in replacement for the Azure Mobile Services Android SDK (the service is not available here),
// with its own in-process backend: only the members the app calls, written from its callers.
package com.microsoft.windowsazure.mobileservices;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Result list of a read, with the total count of matching items.
 */
public class MobileServiceList<E> extends ArrayList<E> {
	private static final long serialVersionUID = 1L;
	
	private final int mTotalCount;
	
	public MobileServiceList(Collection<? extends E> items, int totalCount) {
		super(items);
		mTotalCount = totalCount;
	}
	
	public int getTotalCount() {
		return mTotalCount;
	}
}
