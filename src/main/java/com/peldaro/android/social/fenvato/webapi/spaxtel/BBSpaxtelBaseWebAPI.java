package com.peldaro.android.social.fenvato.webapi.spaxtel;

import android.content.Context;

import com.peldaro.android.social.fenvato.common.BBConst;
import com.peldaro.android.social.fenvato.page.call.BBCallConst;
import com.peldaro.android.social.fenvato.webapi.BBBaseWebAPI;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for Spaxtel API calls. Every request carries the Basic Authorization header. A response is
 * {"status":"ok","data":{...}} on success, or {"status":"error","message":"..."} (with an HTTP
 * error code) on failure.
 */
public abstract class BBSpaxtelBaseWebAPI extends BBBaseWebAPI<BBSpaxtelBaseWebAPI> {

	protected JSONObject mResponseDataObj;

	private boolean mSuccess = false;
	private String mErrorMsg = "";

	public BBSpaxtelBaseWebAPI(Context context, String apiPath) {
		super(context, apiPath);

		addHeader("Authorization", "Basic " + BBCallConst.BASIC_AUTH_ENCODED_STRING);
	}

	@Override
	protected String getAbsoluteUrl(String path) {
		return BBConst.SPAXTEL_API_URL + path;
	}

	@Override
	public boolean isSuccess() {
		return mSuccess;
	}

	@Override
	public String getErrorMsg() {
		return mErrorMsg;
	}

	@Override
	protected RequestParams createReqParams(RequestParams params) {
		return params;
	}

	@Override
	protected boolean handleResponse(JSONObject response) throws JSONException {
		mSuccess = "ok".equals(response.optString("status"));
		mErrorMsg = response.optString("message", "");
		mResponseDataObj = response.optJSONObject("data");

		// A success without a data object has nothing for the subclasses to read.
		if (mResponseDataObj == null) {
			mSuccess = false;
		}

		return mSuccess;
	}

	@Override
	public void handleError(JSONObject response) throws JSONException {
		// No body (e.g. no connection) leaves the message empty.
		mSuccess = false;
		if (response != null) {
			mErrorMsg = response.optString("message", "");
		}
	}
}
