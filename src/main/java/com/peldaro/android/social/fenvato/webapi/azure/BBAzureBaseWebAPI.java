/*
 * Runs one unit of Azure table work per call, either inline or on a worker thread that reports
 * back through a listener. Subclasses wrap their work in a BBAzureWebAPIHandler and pass it to
 * call. With no listener, call runs the handler on the caller's thread. Otherwise it may open a
 * progress dialog, starts a thread and reports onCompleted or onFailed. cancel shares mListener
 * and mCanceled with the worker under the instance lock, so a cancel that lands before the worker
 * reports suppresses that report.
 */
package com.peldaro.android.social.fenvato.webapi.azure;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.azure.database.BBAzureDatabase;
import com.peldaro.android.social.fenvato.azure.database.BBBackgroundFilter;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.util.Utils;

public abstract class BBAzureBaseWebAPI {
    protected String TAG = getClass().getSimpleName();
    protected Context mContext;
    protected BBAzureDatabase mDatabase;

    protected ProgressDialog mProgressDialog;

    protected boolean mSync = false;
    private boolean mShowProgress = true;
    private boolean mCanceled = false;
    protected String mDialogTitle;
    protected boolean mDialogCancelable = true;
    private OnAzureAPICompleteListener mListener;

    /**
     * Set by subclass handlers to the message of a caught exception, so listeners can read it
     * after onFailed.
     */
    public String errorMsg;

    /**
     * Attached only to cancelable progress dialogs, so cancelling the dialog marks the running
     * call as canceled.
     */
    private DialogInterface.OnCancelListener mDialogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            cancel();
        }
    };

    /**
     * Ends with showProgress(true), so each instance starts with the dialog enabled, titled from
     * R.string.waiting, and with the background filter applied.
     */
    public BBAzureBaseWebAPI(Context context, boolean sync) {
        mContext = context;
        mDatabase = BBAzureDatabase.getInstance(mContext);
        mDialogTitle = context.getResources().getString(R.string.waiting);
        mSync = sync;
        showProgress(true);
    }

    public void showProgress(boolean show) {
        showProgress(show, mDialogTitle, mDialogCancelable);
    }

    /**
     * These settings take effect at the next call. Each invocation also passes a new
     * BBBackgroundFilter to withFilter on the shared service client.
     */
    public void showProgress(boolean show, String title, boolean cancelable) {
        mShowProgress = show;
        mDialogTitle = title;
        mDialogCancelable = cancelable;
        mDatabase.serviceClient.withFilter(new BBBackgroundFilter(mContext));
    }

    /**
     * Because cancel holds the lock, a worker that has already finished waits here, then sees
     * mCanceled and skips onCompleted or onFailed. onCanceled is posted to the UI thread when the
     * context is an Activity.
     */
    public synchronized void cancel() {
        mCanceled = true;
        if (mListener != null && isObserverAlive(mListener)) {
            if (isActivityAttached()) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onCanceled(BBAzureBaseWebAPI.this);
                    }
                });
            } else {
                mListener.onCanceled(BBAzureBaseWebAPI.this);
            }
        }
    }

    public boolean isActivityAttached() {
        return mContext instanceof Activity;
    }

    /**
     * Returns false only for a dead BBCommonActivity context, a Fragment observer that is not
     * added, or a dead BBCommonActivity observer. Any other observer, including null, counts as
     * alive.
     */
    public boolean isObserverAlive(Object observer) {
        if (mContext instanceof BBCommonActivity && !((BBCommonActivity) mContext).isAlive()) {
            return false;
        } else if (observer instanceof Fragment) {
            if (!((Fragment) observer).isAdded())
                return false;
        } else if (observer instanceof BBCommonActivity) {
            if (!((BBCommonActivity) observer).isAlive())
                return false;
        }

        return true;
    }

    /**
     * Returns the handler's result only on the inline path. When a listener is given, the method
     * returns false at once and the outcome arrives through the listener.
     */
    boolean call(final BBAzureWebAPIHandler handler, final OnAzureAPICompleteListener listener) {
        boolean result = false;
        synchronized (this) {
            mListener = listener;
            // Cleared so that a cancel from an earlier call does not silence this one.
            mCanceled = false;
        }
        if (listener != null) {
            if (mShowProgress && isActivityAttached()) {
                mProgressDialog = Utils.openNewDialog(mContext, mDialogTitle, mDialogCancelable, false);
                if (mDialogCancelable) {
                    mProgressDialog.setOnCancelListener(mDialogCancelListener);
                }
            }
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean result = handler.process();

                    if (mShowProgress && isActivityAttached()) {
                        try {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            // The dialog may already be detached from its window
                        }
                    }

                    synchronized (BBAzureBaseWebAPI.this) {
                        // A canceled call or a detached observer gets no callback at all.
                        if (!mCanceled && isObserverAlive(listener)) {
                            if (result) {
                                // With an Activity context the callback is posted to its UI
                                // thread; otherwise it runs on this worker thread.
                                if (isActivityAttached()) {
                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onCompleted(BBAzureBaseWebAPI.this);
                                        }
                                    });
                                } else {
                                    listener.onCompleted(BBAzureBaseWebAPI.this);
                                }
                            } else {
                                if (isActivityAttached()) {
                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onFailed(BBAzureBaseWebAPI.this);
                                        }
                                    });
                                } else {
                                    listener.onFailed(BBAzureBaseWebAPI.this);
                                }
                            }
                        }
                    }
                }
            });
            thread.start();
        } else {
            result = handler.process();
        }

        return result;
    }


}
