/*
 * Base listener for Azure web API calls that gives default failure and cancel handling and leaves
 * the other interface methods to subclasses. On failure it shows the call's error message as a
 * long toast on the activity's UI thread. On cancel it only writes an info log entry.
 */
package com.peldaro.android.social.fenvato.webapi.azure;

import android.app.Activity;
import android.widget.Toast;

import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.util.Utils;

public abstract class OnAzureCommonAPICompleteListener implements OnAzureAPICompleteListener {

    private static final String TAG = "AzureAPI";

    /**
     * Must be non-null, because it is used both to post to the UI thread and as the toast's
     * context.
     */
    private Activity mActivity;

    public OnAzureCommonAPICompleteListener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onFailed(final BBAzureBaseWebAPI webapi) {

        // The outer check skips posting when there is nothing to show. The check inside run
        // repeats it because errorMsg is read again later on the UI thread. A toast exception is
        // caught there so it never leaves run.
        if (!Utils.isNullOrEmpty(webapi.errorMsg)) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!Utils.isNullOrEmpty(webapi.errorMsg)) {
                            Toast.makeText(mActivity, webapi.errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
            });
        }
    }

    @Override
    public void onCanceled(BBAzureBaseWebAPI webapi) {
        RemoteLogger.i(TAG, "API calling canceled.");
    }
}
