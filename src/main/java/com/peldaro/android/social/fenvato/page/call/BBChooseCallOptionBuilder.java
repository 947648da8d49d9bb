/*
 * Runs the call-setup flow for one contact, choosing between an internet call and a carrier
 * callback. On construction it copies the current user's cached callback numbers, starts a server
 * refresh of them, and shows a two-item method chooser. The internet path fetches account
 * credentials, adds the contact to recents, resolves the current account and registers it with the
 * SIP manager, whose listener either opens the calling screen or shows a failure dialog. The
 * callback path picks a number, then either asks the server to ring it back or offers to send an
 * SMS when offline or forced. Both paths retry the account lookup with spaxtelAccLoopCount
 * counting down from 3.
 */
package com.peldaro.android.social.fenvato.page.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.fenvato.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.peldaro.android.social.fenvato.call.voip.BBPortSIPEventListener;
import com.peldaro.android.social.fenvato.call.voip.BBPortSIPManager;
import com.peldaro.android.social.fenvato.common.BBSMSManager;
import com.peldaro.android.social.fenvato.common.BBUriSerializer;
import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.common.phoneno.BBPhoneNormalizer;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBCallbackNumberItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.call.BBContactItem;
import com.peldaro.android.social.fenvato.model.call.BBRecentItem;
import com.peldaro.android.social.fenvato.model.call.BBSpaxtelAccountItem;
import com.peldaro.android.social.fenvato.model.call.BBSpaxtelTriggerCallParm;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureCallAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureCommonAPICompleteListener;
import com.peldaro.android.social.fenvato.webapi.spaxtel.BBSpaxtelBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.spaxtel.BBSpaxtelGetUserCredentialsAPI;
import com.peldaro.android.social.fenvato.webapi.spaxtel.BBSpaxtelTriggerCallAPI;
import com.peldaro.android.social.fenvato.webapi.spaxtel.OnSpaxtelCommonAPICompleteListener;
import com.peldaro.android.util.Utils;

import java.util.ArrayList;

import junit.framework.Assert;

public class BBChooseCallOptionBuilder extends AlertDialog.Builder {
	private static final String TAG = "Trigger Call";

	private Context mContext;
	private BBContactItem mContactItem;
	/**
	 * The builder's own copy of the current user's callback numbers; every `which` index used
	 * below points into this list, which is cleared and refilled in place.
	 */
	private ArrayList<BBCallbackNumberItem> mCallbackNumberList = new ArrayList<BBCallbackNumberItem>();

	/**
	 * Shared by the SIP registration path and the callback request path; each creates a fresh
	 * dialog before showing it, and the callbacks dismiss whichever one is current.
	 */
	private ProgressDialog mProgressDialog;
	private BBChooseCallOptionListener mListener;

	/**
	 * Attempt value for the account lookup, reset to 3 on each user-started attempt and lowered by
	 * one per failed lookup, so a failing account is asked for with 3, then 2, then 1 before a
	 * toast is shown; it is also passed to the credentials request and written to
	 * BBCallSetting.mWhichDP.
	 */
	private int spaxtelAccLoopCount = 3;

	/**
	 * Installed on the SIP manager just before register() in callViaInternet, so both callbacks
	 * dismiss the progress dialog created there.
	 */
	private BBPortSIPEventListener mPortSipEventListener = new BBPortSIPEventListener() {

		@Override
		public void onRegisterFailure(String arg0, int arg1) {
			mProgressDialog.dismiss();
			showDialogCallFailure(
					mContext.getString(R.string.msg_call_failure_title),
					mContext.getString(R.string.msg_call_failure_msg));
		}

		@Override
		public void onRegisterSuccess(String arg0, int arg1) {
			mProgressDialog.dismiss();
			// Go to BBSpaxtelCallingActivity;
			Intent intent = new Intent(mContext,
					BBSpaxtelCallingActivity.class);
			Gson gson = new GsonBuilder()
					.registerTypeAdapter(Uri.class, new BBUriSerializer())
					.create();
			// The contact travels as JSON text with its Uri fields written through
			// BBUriSerializer, so whatever reads extra_contact_item depends on this key and
			// format.
			intent.putExtra("extra_contact_item", gson.toJson(mContactItem));
			((BBCommonActivity) mContext)
					.startActivityWithoutAnimation(intent);
		}
	};

	/**
	 * refreshUI runs first so mCallbackNumberList already holds the cached numbers before the user
	 * can pick the callback option; later casts need the context to be a BBCommonActivity.
	 */
	public BBChooseCallOptionBuilder(Context context, BBContactItem contactItem, BBChooseCallOptionListener listener) {
		super(context);
		mContext = context;
		mListener = listener;
		mContactItem = contactItem;

		refreshUI();

		promptCallingMethod();
	}

	private void promptCallingMethod() {
		String[] callingMethods = {
			mContext.getString(R.string.spaxtel_internet_to_phone_call),
			mContext.getString(R.string.spaxtel_cellular_call_via_callback)
		};

		new AlertDialog.Builder(mContext)
			.setTitle(R.string.spaxtel_select_calling_method)
			.setItems(callingMethods, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Position 0 is the internet call; resetting the counter gives every
					// user-started attempt the full three lookups.
					if (which == 0) {
						spaxtelAccLoopCount = 3;
						callViaInternet();
					}
					else {
						requestCallback();
					}
				}
			}).show();
	}

	/**
	 * The list is read when the option is tapped, so it already includes numbers from the
	 * background refresh if that request has returned.
	 */
	private void requestCallback() {
		// Prompt user to pick callback number
		if (mCallbackNumberList.size() == 0) {
			new AlertDialog.Builder(mContext)
				.setTitle(R.string.spaxtel_warning)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.spaxtel_callback_empty)
				.setPositiveButton(R.string.spaxtel_settings, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(mContext, BBAddCallbackActivity.class);
						mContext.startActivity(intent);
					}
				})
				.setNegativeButton(R.string.dialog_cancel, null).show();
		}
		else {
			chooseCallbackNumber();
		}
	}

	/**
	 * Cached numbers first for an immediate list, then a server request that on success rewrites
	 * the cache and refills the list again.
	 */
	private void refreshUI() {
		refreshCallbackNumberList();
		getCallbackNumberList();
	}

	private void refreshCallbackNumberList() {
		mCallbackNumberList.clear();

		BBUserItem currentUserItem = BBUserItem.getCurrUserItem();
		// Fails with an AssertionFailedError when there is no current user.
		Assert.assertFalse(currentUserItem == null);

		mCallbackNumberList.addAll(currentUserItem.getCallInfo()
				.getCallbackNumbers());
	}

	private void getCallbackNumberList() {
		final BBUserItem currentUserItem = BBUserItem.getCurrUserItem();
		Assert.assertFalse(currentUserItem == null);

		BBAzureCallAPI callApi = new BBAzureCallAPI(mContext, true);
		callApi.showProgress(false);
		callApi.getCallbackNumbers(currentUserItem.userId,
				new OnAzureCommonAPICompleteListener((Activity) mContext) {

					@Override
					public void onCompleted(BBAzureBaseWebAPI webapi) {
						// The result is dropped if the hosting activity is no longer alive.
						if (((BBCommonActivity) mContext).isAlive()) {
							RemoteLogger.v(
									TAG,
									"Get callback number list: Success");

							// Refresh UI
							currentUserItem.getCallInfo().setCallbackNumbers(
									((BBAzureCallAPI) webapi).resultCallbackNumberItems);
							refreshCallbackNumberList();
						}
					}
				});
	}

	/**
	 * The credentials request and the current-account lookup are started one after the other
	 * without waiting for each other; on success the credentials are stored under the user's
	 * account code.
	 */
	private void callViaInternet() {
		// Check if user has Spaxtel account
		BBCallSetting.getInstance(mContext);
		BBCallSetting.mWhichDP = spaxtelAccLoopCount;
		BBUserItem currentUserItem = BBUserItem.getCurrUserItem();
		BBSpaxtelGetUserCredentialsAPI api = new BBSpaxtelGetUserCredentialsAPI(
				mContext, currentUserItem.getAccCode(), spaxtelAccLoopCount);
		api.showProgress(false);
		api.exec(false, new OnSpaxtelCommonAPICompleteListener(mContext) {

			@Override
			public void onCompleted(BBSpaxtelBaseWebAPI webapi) {
				// Case has already account
				BBSpaxtelAccountItem item = ((BBSpaxtelGetUserCredentialsAPI) webapi).accountItem;
				BBCallSetting.getInstance(mContext);
				BBCallSetting.mWhichDP = spaxtelAccLoopCount;
				BBCallSetting.getInstance(mContext)
						.addSpaxtelAccount(currentUserItem.getAccCode(), item);
			}

			@Override
			public void onFailed(BBSpaxtelBaseWebAPI webapi) {
			}
		});

		// The contact is recorded before the account is resolved, so it appears in recents even if
		// the lookup or registration then fails.
		addToRecents();

		BBCallSetting.getInstance(mContext).getCurrentSpaxtelAccount(
				new OnSpaxtelCommonAPICompleteListener(mContext) {

					@Override
					public void onCompleted(BBSpaxtelBaseWebAPI webapi) {
						// Called with a null listener to read the resolved account directly; the
						// assertion requires that one exists at this point.
						BBSpaxtelAccountItem accountItem = BBCallSetting
								.getInstance(mContext).getCurrentSpaxtelAccount(
										null);
						Assert.assertTrue(accountItem != null);

						// Register the SIP account before calling
						mProgressDialog = new ProgressDialog(mContext);
						mProgressDialog
								.setMessage(mContext
										.getString(R.string.registering));
						mProgressDialog.show();
						BBPortSIPManager.getInstance(mContext)
									.setEventListener(mPortSipEventListener);
						// A failure inside register() fires no callback, so the progress closes here.
						if (BBPortSIPManager.getInstance(mContext).register(
									accountItem) != 0) {
							mProgressDialog.dismiss();
						}
					}
					
					@Override
					public void onFailed(BBSpaxtelBaseWebAPI webapi) {
						showLogs(webapi);
						// Example: a lookup failing with the counter at 3 retries with 2, then 1;
						// a failure at 1 shows the toast instead, so one user attempt makes at
						// most three lookups.
						if (spaxtelAccLoopCount > 1) {
							spaxtelAccLoopCount--;
							callViaInternet();
						}
						else {
							Toast toast = Toast
									.makeText(
											mContext,
											mContext.getString(R.string.spaxtel_convert_dial_points),
											Toast.LENGTH_LONG);
							toast.show();
						}
					}
				});
	}
	
	/**
	 * With exactly one number, index 0 is used without showing a dialog; otherwise the position
	 * the dialog reports is used as an index into this builder's list, which is filled from the
	 * same user call info.
	 */
	private void chooseCallbackNumber() {
		if (mCallbackNumberList.size() == 1) {
			addToRecents();
			spaxtelAccLoopCount = 3;
			checkSpaxtelAccount(0);
		}
		else {
			BBChooseCallbackNumberDialog dialog = new BBChooseCallbackNumberDialog(mContext, new BBChooseCallbackNumberDialog.BBChooseCallbackNumberListener() {

				@Override
				public void onChoose(int which) {

					// Continue with selected phone no
					addToRecents();
					spaxtelAccLoopCount = 3;
					checkSpaxtelAccount(which);
				}
			});
			dialog.show();
		}
	}

	private void addToRecents() {
		BBRecentItem recentItem = new BBRecentItem();
		recentItem.contactItem = mContactItem;

		BBCallSetting.getInstance(mContext).addContactRecent(recentItem);		
	}

	/**
	 * Example: did D, password P, callback C and calling number N give the body D#P#C#N, with both
	 * numbers first converted by convertNumberToBulkSmsFormat.
	 */
	private void sendSMS(int which) {
		String callbackNumber = BBUtils.getInstance(mContext)
				.convertNumberToBulkSmsFormat(mCallbackNumberList.get(which).phoneNumber);

		String callingNumber = BBUtils.getInstance(mContext)
				.convertNumberToBulkSmsFormat(mContactItem.getMainPhoneNo());

		// sms format
		// body = did # devicePassword # callbacknumber # callingnumber
		BBSpaxtelAccountItem accountItem = BBCallSetting.getInstance(mContext)
				.getCurrentSpaxtelAccount(null);
		Assert.assertTrue(accountItem != null);

		final String smsContent = accountItem.getDid() + "#"
				+ accountItem.devicePassword + "#" + callbackNumber + "#"
				+ callingNumber;

		// Not cancelable, so the user must choose; only Accept sends the message, and Cancel just
		// closes the dialog.
		new AlertDialog.Builder(mContext)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.dialog_sms_title)
				.setMessage(R.string.dialog_info_about_sms)
				.setCancelable(false)
				.setPositiveButton(R.string.accept,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								BBSMSManager.getInstance(mContext).sendSMS(
										smsContent);
							}
						}).setNegativeButton(R.string.cancel, null).create()
				.show();
	}

	/**
	 * Mirrors the lookup and retry of callViaInternet for the callback path, carrying `which`
	 * through every retry so the chosen number is kept.
	 */
	private void checkSpaxtelAccount(final int which) {
		// Check if user has Spaxtel account
		BBCallSetting.getInstance(mContext);
		BBCallSetting.mWhichDP = spaxtelAccLoopCount;
		final BBUserItem currentUserItem = BBUserItem.getCurrUserItem();
		BBSpaxtelGetUserCredentialsAPI api = new BBSpaxtelGetUserCredentialsAPI(
				mContext,  currentUserItem.getAccCode(), spaxtelAccLoopCount);
		api.showProgress(false);
		api.exec(false, new OnSpaxtelCommonAPICompleteListener(mContext) {

			@Override
			public void onCompleted(BBSpaxtelBaseWebAPI webapi) {
				// Case has already account
				BBSpaxtelAccountItem item = ((BBSpaxtelGetUserCredentialsAPI) webapi).accountItem;
				BBCallSetting.getInstance(mContext);
				BBCallSetting.mWhichDP = spaxtelAccLoopCount;
				BBCallSetting.getInstance(mContext)
						.addSpaxtelAccount(currentUserItem.getAccCode(), item);
			}

			@Override
			public void onFailed(BBSpaxtelBaseWebAPI webapi) {

			}
		});

		BBCallSetting.getInstance(mContext).getCurrentSpaxtelAccount(
				new OnSpaxtelCommonAPICompleteListener(mContext) {

					@Override
					public void onCompleted(BBSpaxtelBaseWebAPI webapi) {
						// Case has already account
						BBSpaxtelAccountItem accountItem = BBCallSetting
								.getInstance(mContext).getCurrentSpaxtelAccount(
										null);
						Assert.assertTrue(accountItem != null);

						// Unlike the server request, the SMS path does not need a network
						// connection.
						if (Utils.isConnected(mContext) == false
								|| BBCallSetting.getInstance(mContext)
										.getForceSMSCallback()) {
							// Use SMS to send to Spaxtel if phone is offline or SMS callback is forced
							sendSMS(which);
							return;
						}

						// Trigger Spaxtel callback if phone has network
						// connection
						triggerCallback(which, accountItem);
					}
					
					@Override
					public void onFailed(BBSpaxtelBaseWebAPI webapi) {
						showLogs(webapi);
						if (spaxtelAccLoopCount > 1) {
							spaxtelAccLoopCount--;
							checkSpaxtelAccount(which);
						}
						else {
							Toast toast = Toast
									.makeText(
											mContext,
											mContext.getString(R.string.spaxtel_convert_dial_points),
											Toast.LENGTH_LONG);
							toast.show();
						}
					}
				});
	}

	/**
	 * Builds the trigger request from the resolved account and the chosen number, with both
	 * numbers normalized to E.164, and reports the remaining balance on success.
	 */
	private void triggerCallback(int which, BBSpaxtelAccountItem accountItem) {
		final BBCallbackNumberItem number = mCallbackNumberList.get(which);
		String message = String.format(mContext
				.getString(R.string.spaxtel_callback_request_wait),
				number.description, number.phoneNumber);

		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(message);
		mProgressDialog.show();

		BBSpaxtelTriggerCallParm callParm = new BBSpaxtelTriggerCallParm();
		callParm.did = accountItem.getDid();
		// The password comes from BBCallUtils keyed by the account code, not from the account
		// item's devicePassword that the SMS body uses.
		callParm.password = BBCallUtils.getInstance(mContext).getSpaxtelPassword(BBUserItem.getCurrUserItem().getAccCode());

		callParm.callbackNumber = BBPhoneNormalizer.getInstance(mContext)
				.getE164PhoneFormat(number.phoneNumber);
		callParm.destinationNumber = BBPhoneNormalizer.getInstance(mContext)
				.getE164PhoneFormat(mContactItem.getMainPhoneNo());

		callParm.origin = "BB_ANDROID";
		callParm.serviceLevel = accountItem.serviceLevel;

		BBSpaxtelTriggerCallAPI api = new BBSpaxtelTriggerCallAPI(mContext,
				callParm);
		api.showProgress(false);
		api.exec(new OnSpaxtelCommonAPICompleteListener(mContext) {

			@Override
			public void onCompleted(BBSpaxtelBaseWebAPI webapi) {
				// All success handling, including dismissing the progress dialog and notifying
				// mListener, runs only while the activity is alive.
				if (((BBCommonActivity) mContext).isAlive()) {
					mProgressDialog.dismiss();

					String message = String
							.format(mContext
									.getString(R.string.spaxtel_callback_call),
									number.phoneNumber, (int)(((BBSpaxtelTriggerCallAPI) webapi).resultBalance*100));
					Toast toast = Toast.makeText(mContext, message,
							Toast.LENGTH_LONG);
					toast.show();

					RemoteLogger.d(
							TAG,
							String.format(
									"Request callback succeed : balance is %f",
									((BBSpaxtelTriggerCallAPI) webapi).resultBalance));

					if (mListener != null) {
						mListener.onCompleted();
					}
				}
			}

			@Override
			public void onFailed(BBSpaxtelBaseWebAPI webapi) {
				mProgressDialog.dismiss();
				showLogs(webapi);
				Toast toast = Toast.makeText(mContext, mContext
								.getString(R.string.spaxtel_convert_dial_points), Toast.LENGTH_LONG);
				toast.show();
			}

			// Closes the progress dialog before the base class handles the cancel.
			@Override
			public void onCanceled(BBSpaxtelBaseWebAPI webapi) {
				mProgressDialog.dismiss();

				super.onCanceled(webapi);
			}
		});
	}

	/**
	 * Called only after the server accepts a callback request; the internet-call and SMS paths
	 * never call it.
	 */
	public interface BBChooseCallOptionListener {
		public void onCompleted();
	}

	/**
	 * A non-cancelable dialog whose single button only closes it.
	 */
	private void showDialogCallFailure(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setNegativeButton(
				mContext.getString(R.string.international_call_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
