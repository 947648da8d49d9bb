// Stand-in replacement for the Azure Mobile Services Android SDK (the service is not available here),
// with its own in-process backend: only the members the app calls, written from its callers.
package com.microsoft.windowsazure.mobileservices;

import android.content.Context;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.microsoft.windowsazure.mobileservices.http.NextServiceFilterCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilter;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterRequest;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.table.MobileServiceJsonTable;
import com.microsoft.windowsazure.mobileservices.table.MobileServiceTable;
import com.microsoft.windowsazure.mobileservices.table.sync.MobileServiceSyncContext;
import com.microsoft.windowsazure.mobileservices.table.sync.MobileServiceSyncTable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of one mobile service, named by its URL. The service itself runs in this process
 * (MobileServiceBackend): all clients of the same URL share it, like devices of one service.
 * Requests pass through the client's filters, the most recently added first.
 */
public class MobileServiceClient {
	static final String APPLICATION_KEY_HEADER = "X-ZUMO-APPLICATION";
	
	private final String mAppUrl;
	private final String mAppKey;
	private final Context mContext;
	private final List<ServiceFilter> mFilters;
	private final MobileServiceBackend mBackend;
	private final MobileServiceSyncContext mSyncContext;
	private volatile Gson mGson;
	
	/** Throws MalformedURLException for an invalid URL. */
	public MobileServiceClient(String appUrl, String appKey, Context context) throws MalformedURLException {
		this(new URL(appUrl).toString(), appKey, context, new ArrayList<ServiceFilter>(), new Gson());
	}
	
	private MobileServiceClient(String appUrl, String appKey, Context context, List<ServiceFilter> filters, Gson gson) {
		mAppUrl = appUrl.endsWith("/") ? appUrl : appUrl + "/";
		mAppKey = appKey;
		mContext = context;
		mFilters = filters;
		mGson = gson;
		mBackend = MobileServiceBackend.forUrl(mAppUrl, appKey);
		mSyncContext = new MobileServiceSyncContext(this);
	}
	
	/** A new client with the same service and settings plus filter; this client is unchanged. */
	public MobileServiceClient withFilter(ServiceFilter filter) {
		List<ServiceFilter> filters = new ArrayList<ServiceFilter>(mFilters);
		filters.add(filter);
		return new MobileServiceClient(mAppUrl, mAppKey, mContext, filters, mGson);
	}
	
	/** The Gson that turns items into JSON and back. */
	public void setGsonBuilder(GsonBuilder builder) {
		mGson = builder.create();
	}
	
	public Gson getGson() {
		return mGson;
	}
	
	/** The service URL, ending with "/". */
	public String getAppUrl() {
		return mAppUrl;
	}
	
	public MobileServiceSyncContext getSyncContext() {
		return mSyncContext;
	}
	
	public MobileServiceJsonTable getTable(String name) {
		return new MobileServiceJsonTable(name, this);
	}
	
	public <E> MobileServiceTable<E> getTable(String name, Class<E> clazz) {
		return new MobileServiceTable<E>(name);
	}
	
	public <E> MobileServiceSyncTable<E> getSyncTable(String name, Class<E> clazz) {
		return new MobileServiceSyncTable<E>(name, this, clazz);
	}
	
	/** No user login is used with this service, so there is no user to forget. */
	public void logout() {
	}
	
	/** Sends request, with the application key, through the filters to the service. */
	public ListenableFuture<ServiceFilterResponse> send(ServiceFilterRequest request) {
		request.addHeader(APPLICATION_KEY_HEADER, mAppKey);
		return next(mFilters.size() - 1, request);
	}
	
	private ListenableFuture<ServiceFilterResponse> next(final int index, ServiceFilterRequest request) {
		if (index < 0) {
			return Futures.immediateFuture(mBackend.handle(request));
		}
		
		return mFilters.get(index).handleRequest(request, new NextServiceFilterCallback() {
			@Override
			public ListenableFuture<ServiceFilterResponse> onNext(ServiceFilterRequest nextRequest) {
				return next(index - 1, nextRequest);
			}
		});
	}
}
