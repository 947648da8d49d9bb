package com.peldaro.android.social.fenvato.webapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.util.Utils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import junit.framework.Assert;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for Azure web api
 *
 * @param <T>
 */
public abstract class BBBaseWebAPI<T> {
	/*
	 * Context
	 */
	protected Context mContext;

	/*
	 * Listener for completing this Web API
	 */
	protected OnAPICompletedListener<T> mListener;

	/*
	 * Http client for making communication to web server
	 */
	protected BBRestClient mRestClient;

	/*
	 * Web API path
	 */
	private String mAPIPath;

	/*
	 * Request  parameter
	 */
	private RequestParams mParams;

	/*
	 * Waiting progress dialog
	 */
	private ProgressDialog mProgressDialog;

	/*
	 * Flag of request method, default is "get"
	 */
	private boolean isMethodGet = true;

	/*
	 * Flag of showing progress dialog, default is true
	 */
	private boolean mShowProgress = true;

	/*
	 * Access link field
	 */
	private Object mTag;

	/*
	 * Response data from server
	 */
	protected JSONObject mResponseObj;
	protected JSONArray mResponseArray;

	/*
	 * Title of waiting progress dialog
	 */
	private String mDialogTitle;

	/*
	 * Calling cancel
	 */
	protected boolean mCanceled = false;

	/*
	 * Cancelable
	 */
	private boolean mDialogCancelable = true;

	/**
	 * Default constructor
	 */
	public BBBaseWebAPI(Context context, String apiPath) {
		// getAbsoluteUrl is abstract and runs here, before subclass field initializers, so
		// overrides must not read subclass fields.
		mContext = context;
		mAPIPath = getAbsoluteUrl(apiPath);
		mRestClient = new BBRestClient(mContext);
		// Field initializers, mDefaultListener included, have already run, so the default listener
		// cast just below is non-null.
		mDialogTitle = context.getResources().getString(R.string.waiting);
		
		/*
		 * Default listener
		 */
		mListener = (OnAPICompletedListener<T>) mDefaultListener;
	}

	/**
	 * Set listener
	 */
	public void  setListener(OnAPICompletedListener<T> listener) {
		// A null listener fails this assertion; the no-op default set by the constructor stays
		// until replaced.
		Assert.assertTrue(listener != null);
		mListener = listener;
	}

	/**
	 * Set request method
	 */
	public void setRequestMethod(boolean isGet) {
		isMethodGet = isGet;
	}

	/**
	 * Get request method
	 */
	public boolean isRequestMethodGet() {
		return isMethodGet;
	}

	/**
	 * Set server authentication for basic access server
	 *
	 * @param username
	 * @param password
	 */
	public void setBasicAuth(String username, String password) {
		if (mRestClient != null) {
			mRestClient.setBasicAuth(username, password);
		}
	}

	/**
	 * Add controlled HTTP header
	 *
	 * @param header
	 * @param value
	 */
	public  void addHeader(String header, String value) {
		if (mRestClient != null) {
			mRestClient.addHeader(header, value);
		}
	}

	/**
	 * Set tags for accessing tag field
	 *
	 * @param tag
	 */
	public void setTag(Object tag) {
		mTag = tag;
	}

	/**
	 * Get tag
	 */
	public Object getTag() {
		return mTag;
	}

	/**
	 * Display waiting progress dialog
	 * Note that this is able to be called before exec() call.
	 *
	 * @param enabled
	 */
	public void showProgress(boolean enabled) {
		// Keeps the current title and cancelable flag.
		showProgress(enabled, mDialogTitle, mDialogCancelable);
	}

	/**
	 * Display waiting progress dialog
	 * Note that this is able to be called before exec() call.
	 *
	 * @param enabled
	 * @param title
	 */
	public void showProgress(boolean enabled, String title, boolean cancelable) {
		// exec() reads these when it opens the dialog, so this must be called before exec() to
		// take effect.
		mShowProgress = enabled;
		mDialogTitle = title;
		mDialogCancelable = cancelable;
	}

	/**
	 * Execute Web API
	 */
	public void exec() {
		exec(true, null);
	}

	public void exec(OnAPICompletedListener<T> listener) {
		exec(true, listener);
	}

	/**
	 * Execute Web API
	 *
	 * @param asyncCall
	 * @param listener
	 */
	public void exec(boolean asyncCall, OnAPICompletedListener<T> listener) {
		/*
		 * Set listener
		 */
		if (listener != null) {
			setListener(listener);
		}

		/*
		 * Open waiting progress dialog
		 */
		if (mShowProgress) {
			mProgressDialog =
					Utils.openNewDialog(mContext, mDialogTitle, mDialogCancelable, false);
			// Only a cancelable dialog is hooked to cancel(), so the user closing it also cancels
			// the request.
			if (mDialogCancelable) {
				mProgressDialog.setOnCancelListener(mDialogCancelListener);
			}
		}

		/*
		 * Set request parameters
		 */
		mParams = new RequestParams();
		// mParams is recreated on each exec() so values from an earlier call don't carry over;
		// whatever createReqParams returns is what gets sent.
		RequestParams params = createReqParams(mParams);

		/*
		 * Call API
		 */
		call(params, asyncCall);
	}

	/**
	 * Cancel web api
	 */
	public synchronized void cancel() {
		// Set under the same lock the object-response handler takes, so an object response
		// arriving afterward is dropped instead of also reporting completion or failure.
		mCanceled = true;

		if (mRestClient != null) {
			mRestClient.cancel();
		}

		/*
		 * Callback to listener
		 */
		if (mListener != null && isObserverAlive(mListener) == true) {
			// When the context is an activity, listener callbacks are delivered on the UI thread.
			if (isActivityAttached()) {
				((Activity)mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The cast assumes T is the concrete API class itself.
						mListener.onCanceled((T) BBBaseWebAPI.this);
					}
				});
			} else {
				/*
				 * If mContext is not activity object and assigned any other context object
				 * such as application object, we assume that mContext is running on UI thread.
				 */
				mListener.onCanceled((T) BBBaseWebAPI.this);
			}
		}
	}

	/**
	 * Return true if the context is an activity. Otherwise, return false.
	 */
	public boolean isActivityAttached() {
		return (mContext instanceof Activity) ? true : false;
	}

	/**
	 * Check if the listened object is alive.
	 *
	 * @param observer
	 */
	public boolean isObserverAlive(Object observer) {
		if (observer == null) {
			return false;
		}

		// A dead owning activity suppresses every callback, whatever the observer is.
		if (mContext instanceof BBCommonActivity &&
				((BBCommonActivity) mContext).isAlive() == false) {
			return false;
		}
		
		if (observer instanceof Fragment) {
			if (((Fragment) observer).isAdded() == false) {
				return false;
			}
		} else if (observer instanceof BBCommonActivity) {
			if (((BBCommonActivity) observer).isAlive() == false) {
				return false;
			}
		}

		// Observers that are neither fragments nor BBCommonActivity, such as the default listener,
		// count as alive.
		return true;
	}

	/**
	 * Call Web API
	 *
	 * @param params
	 * @param asyncCall
	 */
	private void call(RequestParams params, boolean asyncCall) {
		synchronized (this) {
			// Cleared for each call, so a cancel() made before exec() does not stop the request.
			mCanceled = false;
		}

		if (isRequestMethodGet()) {
			mRestClient.get(mAPIPath, params, asyncCall, responseHandler);
		} else {
			mRestClient.post(mAPIPath, params, asyncCall, responseHandler);
		}
	}

	/**
	 * Handle array response. Derived class can override this.
	 */
	protected boolean handleResponse(JSONArray response) throws JSONException {
		// By default an array response counts as a failure; subclasses that expect arrays must
		// override this.
		return false;
	}

	/**
	 * Handle error response. Derived class can override this.
	 */
	public void handleError(JSONObject response) throws JSONException {
	}

	public void handleError(JSONArray response) throws JSONException {
	}

	/**
	 * Uses the object variant only.
	 */
	protected void handleError()  throws JSONException {
		handleError(mResponseObj);
	}

	/**
	 * Callback to response from a server.
	 */
	JsonHttpResponseHandler responseHandler =  new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			// Dismissed before the observer check so the dialog closes even when no one will be
			// notified.
			if (mShowProgress) {
				dismissDialog();
			}

			/*
			 * Listener is already gone for some changes of user environment.
			 */
			if (isObserverAlive(mListener) == false) {
				return;
			}

			mResponseObj = response;

			try {
				synchronized (BBBaseWebAPI.this) {
					// The check and the handling run under one lock, so cancel() cannot slip in
					// between them.
					if (mCanceled == false) {
						if (handleResponse(response) == true) {
							onCompleted();
						} else {
							onFailed();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();

				// A malformed body is reported as a failure rather than thrown back to the HTTP
				// library.
				onFailed();
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONArray response) {
			if (mShowProgress && isActivityAttached()) {
				dismissDialog();
			}

			/*
			 * Listener is already gone for some changes of user environment.
			 */
			if (isObserverAlive(mListener) == false) {
				return;
			}

			mResponseArray = response;

			try {
				synchronized (BBBaseWebAPI.this) {
					if (mCanceled == false) {
						if (handleResponse(response) == true) {
							onCompleted();
						} else {
							onFailed();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				onFailed();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			if (mShowProgress && isActivityAttached()) {
				dismissDialog();
			}

			/*
			 * Listener is already gone for some changes of user environment.
			 */
			if (isObserverAlive(mListener) == false) {
				return;
			}

			mResponseObj = errorResponse;

			try {
				handleError(mResponseObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// onFailed runs even if handleError throws.
			onFailed();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONArray errorResponse) {
			if (mShowProgress && isActivityAttached()) {
				dismissDialog();
			}

			/*
			 * Listener is already gone for some changes of user environment.
			 */
			if (isObserverAlive(mListener) == false) {
				return;
			}

			mResponseArray = errorResponse;

			try {
				handleError(mResponseArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			onFailed();
		}
	};

	/**
	 * Completion listener
	 */
	private void onCompleted() {
		/*
		 * Log response data
		 */
		if (mResponseObj != null) {
			// When both are set, the object response is logged rather than the array.
			RemoteLogger.d(getClass().getSimpleName(),
					mResponseObj.toString());

		} else if (mResponseArray != null) {
			RemoteLogger.d(getClass().getSimpleName(),
					mResponseArray.toString());
		} else {
			RemoteLogger.d(getClass().getSimpleName(),
					"Api calling completed with no response");
		}

		/*
		 * Callback to listener
		 */
		if (isObserverAlive(mListener)) {
			if (isActivityAttached()) {
				((Activity)mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mListener.onCompleted((T) BBBaseWebAPI.this);
					}
				});
			} else {
				/*
				 * If mContext is not activity object and assigned any other context object
				 * such as application object, we assume that mContext is running on UI thread.
				 */
				mListener.onCompleted((T) BBBaseWebAPI.this);
			}
		}
	}

	/**
	 * Failure listener
	 */
	private void onFailed() {
		/*
		 * Log response data
		 */
		if (mResponseObj != null) {
			RemoteLogger.d(getClass().getSimpleName(),
					mResponseObj.toString());

		} else if (mResponseArray != null) {
			RemoteLogger.d(getClass().getSimpleName(),
					mResponseArray.toString());
		} else {
			RemoteLogger.d(getClass().getSimpleName(),
					"Api calling failed with no response");
		}

		/*
		 * Callback to listener
		 */
		if (isObserverAlive(mListener)) {
			if (isActivityAttached()) {
				((Activity)mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mListener.onFailed((T) BBBaseWebAPI.this);
					}
				});
			} else {
				/*
				 * If mContext is not activity object and assigned any other context object
				 * such as application object, we assume that mContext is running on UI thread.
				 */
				mListener.onFailed((T) BBBaseWebAPI.this);
			}
		}
	}

	/**
	 * Default completion listener
	 */
	private OnAPICompletedListener<BBBaseWebAPI<T>> mDefaultListener =
			new OnAPICompletedListener<BBBaseWebAPI<T>>() {
				@Override
				public void onCompleted(BBBaseWebAPI<T>  webapi) {
				}

				@Override
				public void onFailed(BBBaseWebAPI<T>  webapi) {
				}

				@Override
				public void onCanceled(BBBaseWebAPI<T>  webapi) {
				}
			};

	/**
	 * Implement HTTP request parameters in derived class.
	 *
	 * @param params
	 */
	abstract protected RequestParams createReqParams(RequestParams params);

	/**
	 * Implement response result in derived class.
	 *
	 * @param response
	 * @throws JSONException
	 */
	abstract protected boolean handleResponse(JSONObject response) throws JSONException;

	/**
	 * Get absolute URL from api path
	 *
	 * @param apiPath
	 */
	abstract protected String getAbsoluteUrl(String apiPath);

	/**
	 *	Return true if request is success. Otherwise, return false.
	 */
	abstract public boolean isSuccess();

	/**
	 * Get error message if request is failed
	 */
	abstract public String getErrorMsg();

	/*
	 * Dismiss waiting progress dialog
	 */
	private void dismissDialog() {
		try {
			// dismiss can throw once the dialog's window is gone; that is ignored because the
			// dialog is closing anyway.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} catch (Exception e) {
			// nop
		}

	}

	/*
	 * Cancel dialog listener
	 */
	private DialogInterface.OnCancelListener mDialogCancelListener = new DialogInterface.OnCancelListener() {
		// Runs when the user cancels the dialog, e.g. with the back key.
		@Override
		public void onCancel(DialogInterface dialog) {
			/*
			 * Cancel web api
			 */
			cancel();
		}
	};
}
