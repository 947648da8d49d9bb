package com.peldaro.android.social.fenvato.webapi.spaxtel;

import android.content.Context;
import android.widget.Toast;

import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.util.Utils;

/**
 * Common listener for Spaxtel APIs: a failure is logged and its error message, if any, shown as a
 * long toast; a cancel is logged. Subclasses give onCompleted.
 */
public abstract class OnSpaxtelCommonAPICompleteListener implements OnSpaxtelAPICompletedListener {

	private static final String TAG = "SpaxtelAPI";

	private Context mContext;

	public OnSpaxtelCommonAPICompleteListener(Context context) {
		mContext = context;
	}

	@Override
	public void onFailed(BBSpaxtelBaseWebAPI webapi) {
		showLogs(webapi);

		if (!Utils.isNullOrEmpty(webapi.getErrorMsg())) {
			Toast.makeText(mContext, webapi.getErrorMsg(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCanceled(BBSpaxtelBaseWebAPI webapi) {
		RemoteLogger.i(TAG, "API calling canceled.");
	}

	/**
	 * Logs which call failed and the server's message.
	 */
	protected void showLogs(BBSpaxtelBaseWebAPI webapi) {
		RemoteLogger.e(TAG, webapi.getClass().getSimpleName() + " failed: " + webapi.getErrorMsg());
	}
}
