package com.peldaro.android.social.fenvato.webapi.spaxtel;

import android.content.Context;

import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.webapi.OnCommonAPICompleteListener;

/**
 * Common listener for Spaxtel APIs: a failure is logged, then handled as every web API's (its
 * error message, if any, shown as a long toast); a cancel is logged. Subclasses give onCompleted.
 */
public abstract class OnSpaxtelCommonAPICompleteListener extends OnCommonAPICompleteListener<BBSpaxtelBaseWebAPI>
		implements OnSpaxtelAPICompletedListener {

	private static final String TAG = "SpaxtelAPI";

	public OnSpaxtelCommonAPICompleteListener(Context context) {
		super(context);
	}

	@Override
	public void onFailed(BBSpaxtelBaseWebAPI webapi) {
		showLogs(webapi);
		super.onFailed(webapi);
	}

	/**
	 * Logs which call failed and the server's message.
	 */
	protected void showLogs(BBSpaxtelBaseWebAPI webapi) {
		RemoteLogger.e(TAG, webapi.getClass().getSimpleName() + " failed: " + webapi.getErrorMsg());
	}
}
