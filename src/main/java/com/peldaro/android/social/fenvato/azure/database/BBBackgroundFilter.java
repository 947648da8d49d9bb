/*
 * Passes each request unchanged to the next filter and returns that filter's response future.
 * BBAzureDatabase.init installs it on the service client.
 */
package com.peldaro.android.social.fenvato.azure.database;

import android.content.Context;

import com.google.common.util.concurrent.ListenableFuture;
import com.microsoft.windowsazure.mobileservices.http.NextServiceFilterCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilter;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterRequest;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;

public class BBBackgroundFilter implements ServiceFilter {
	
	public BBBackgroundFilter(Context context) {
		mContext = context;
	}
	
	@Override
	public ListenableFuture<ServiceFilterResponse> handleRequest(ServiceFilterRequest request,
			NextServiceFilterCallback next) {
		return next.onNext(request);
	}
	
	private Context mContext;
}
