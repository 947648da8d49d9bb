package com.peldaro.android.social.fenvato.webapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.util.Utils;

/**
 * Base listener for web API calls: a failed call's error message is shown as a long toast on the
 * UI thread, a cancellation is logged. Subclasses implement onCompleted.
 */
public abstract class OnCommonAPICompleteListener<T extends BBBaseWebAPI<T>> implements OnAPICompletedListener<T> {

	private static final String TAG = "WebAPI";

	private Context mContext;

	public OnCommonAPICompleteListener(Context context) {
		mContext = context;
	}

	@Override
	public void onFailed(T webapi) {
		final String errorMsg = webapi.getErrorMsg();
		if (!Utils.isNullOrEmpty(errorMsg)) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	public void onCanceled(T webapi) {
		RemoteLogger.i(TAG, "API calling canceled.");
	}
}
