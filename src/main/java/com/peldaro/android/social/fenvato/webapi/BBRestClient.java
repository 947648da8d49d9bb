package com.peldaro.android.social.fenvato.webapi;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

/**
 * HTTP client of one web API object, on loopj android-async-http.
 * An asynchronous call runs on loopj's thread pool and answers through the handler's Looper (the
 * thread that created the handler); a synchronous call blocks and answers on the calling thread.
 */
public class BBRestClient {
	/*
	 * Context the requests are registered under
	 */
	private Context mContext;

	/*
	 * Clients for asynchronous and synchronous calls; auth and headers are set on both
	 */
	private AsyncHttpClient mAsyncClient = new AsyncHttpClient();
	private SyncHttpClient mSyncClient = new SyncHttpClient();

	public BBRestClient(Context context) {
		mContext = context;
	}

	// =========================================================================================
	// Settings
	// =========================================================================================

	public void setBasicAuth(String username, String password) {
		mAsyncClient.setBasicAuth(username, password);
		mSyncClient.setBasicAuth(username, password);
	}

	public void addHeader(String header, String value) {
		mAsyncClient.addHeader(header, value);
		mSyncClient.addHeader(header, value);
	}

	// =========================================================================================
	// Requests
	// =========================================================================================

	/**
	 * GET with the params in the query string
	 */
	public void get(String url, RequestParams params, boolean asyncCall, JsonHttpResponseHandler handler) {
		getClient(asyncCall).get(mContext, url, params, handler);
	}

	/**
	 * POST with the params as a form body
	 */
	public void post(String url, RequestParams params, boolean asyncCall, JsonHttpResponseHandler handler) {
		getClient(asyncCall).post(mContext, url, params, handler);
	}

	/**
	 * Cancel the asynchronous requests of this client (a synchronous one has already returned to
	 * its caller). loopj drops the response of a cancelled request.
	 */
	public void cancel() {
		mAsyncClient.cancelRequests(mContext, true);
	}

	private AsyncHttpClient getClient(boolean asyncCall) {
		return asyncCall ? mAsyncClient : mSyncClient;
	}
}
