package com.peldaro.android.social.fenvato.page.chat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMChatResponse;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMChatPointAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.OnMLMAPICompletedListener;
import com.peldaro.android.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Chat settings kept in one SharedPreferences file: the PubNub server time offset, the message id
 * counter and ICE server info (keys of their users), and the MLM chat point days.
 */
public class BBChatSetting {

	private static final String TAG = BBChatSetting.class.getSimpleName();

	private static final String PREFS_NAME = "chat_preference";
	private static final String KEY_TIME_DIFF_IN_SEC = "time_diff_in_sec";
	// Per user (userId + "_" + key): the last day (yyyyMMdd) a message was sent, received, rewarded
	private static final String KEY_CHAT_SENT_DAY = "chat_sent_day";
	private static final String KEY_CHAT_RECEIVED_DAY = "chat_received_day";
	private static final String KEY_CHAT_REWARDED_DAY = "chat_rewarded_day";

	private static BBChatSetting instance = null;

	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mPrefsEditor;
	private boolean mChatPointPending = false;

	public static synchronized BBChatSetting getInstance(Context context) {
		if (instance == null) {
			instance = new BBChatSetting(context.getApplicationContext());
		}
		return instance;
	}

	private BBChatSetting(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mPrefsEditor = mPrefs.edit();
	}

	public SharedPreferences getPreferences() {
		return mPrefs;
	}

	// ==============================================================================
	// Server time
	// ==============================================================================

	/**
	 * Server time minus local time, in seconds; 0 until the first PubNub time answer.
	 */
	public long getTimeDiffInSec() {
		return mPrefs.getLong(KEY_TIME_DIFF_IN_SEC, 0);
	}

	public void setTimeDiffInSec(long diffInSec) {
		mPrefsEditor.putLong(KEY_TIME_DIFF_IN_SEC, diffInSec).commit();
	}

	// ==============================================================================
	// MLM chat points
	// ==============================================================================

	/**
	 * Marks today as a day the current user sent (sentByMe) or received a message. Once a day has
	 * both, the chat point API is called once for the user's main MLM account and a won award is
	 * shown. Users without an MLM account get nothing.
	 */
	public synchronized void handleMLMChatPoint(boolean sentByMe, final Activity activity) {
		BBUserItem userItem = BBUserItem.getCurrUserItem();
		if (userItem == null) {
			return;
		}
		String accCode = userItem.getAccCode();
		if (Utils.isNullOrEmpty(accCode) || Utils.isNullOrEmpty(userItem.mlmMemberCode)) {
			return;
		}

		final String prefix = userItem.userId + "_";
		final String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		mPrefsEditor.putString(prefix + (sentByMe ? KEY_CHAT_SENT_DAY : KEY_CHAT_RECEIVED_DAY), today).commit();

		if (mChatPointPending
				|| today.equals(mPrefs.getString(prefix + KEY_CHAT_REWARDED_DAY, null))
				|| !today.equals(mPrefs.getString(prefix + KEY_CHAT_SENT_DAY, null))
				|| !today.equals(mPrefs.getString(prefix + KEY_CHAT_RECEIVED_DAY, null))) {
			return;
		}

		mChatPointPending = true;
		BBMLMChatPointAPI api = new BBMLMChatPointAPI(activity, accCode, userItem.mlmMemberCode);
		api.showProgress(false);
		api.exec(new OnMLMAPICompletedListener() {
			@Override
			public void onCompleted(BBMLMBaseWebAPI webapi) {
				synchronized (BBChatSetting.this) {
					mChatPointPending = false;
					mPrefsEditor.putString(prefix + KEY_CHAT_REWARDED_DAY, today).commit();
				}
				BBMLMChatResponse response = ((BBMLMChatPointAPI) webapi).chatResponse;
				if (response != null && response.result == 1 && !activity.isFinishing()) {
					Toast.makeText(activity, activity.getString(R.string.mlm_chat_point_won, response.cp), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailed(BBMLMBaseWebAPI webapi) {
				synchronized (BBChatSetting.this) {
					mChatPointPending = false;
				}
				RemoteLogger.e(TAG, "Chat point API failed: " + webapi.getReturnMessage());
			}

			@Override
			public void onCanceled(BBMLMBaseWebAPI webapi) {
				onFailed(webapi);
			}
		});
	}
}
