/*
 * Shows the current user's callback numbers in a list and reports the tapped row's position to a
 * listener. On creation it binds BBCallbackNumbersAdapter to a list filled from the cached call
 * info, then asks the server for fresh numbers; if the activity is still alive, the result
 * replaces the cache and the list is refilled. The list is refilled in place, and the adapter is
 * told of each change.
 */
package com.peldaro.android.social.fenvato.page.call;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBCallbackNumberItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureCallAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureCommonAPICompleteListener;

import java.util.ArrayList;

import junit.framework.Assert;

public class BBChooseCallbackNumberDialog extends Dialog {
	private static final String TAG = "Choose Callback Number";

	private Context mContext;
	private ListView mLVCallbackNumbers;
	private BBCallbackNumbersAdapter mCallbackNumbersAdapter;
	/**
	 * The same instance is handed to the adapter and is only cleared and refilled, never replaced,
	 * so the adapter always sees its contents.
	 */
	private ArrayList<BBCallbackNumberItem> mCallbackNumberList = new ArrayList<BBCallbackNumberItem>();
	private BBChooseCallbackNumberListener mListener;
	
	/**
	 * Without a listener a tap does nothing and the dialog stays open; with one, the position is
	 * reported and the dialog then closes.
	 */
	private AdapterView.OnItemClickListener mLVCallbackNumbersItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long arg3) {
			if (mListener != null) {
				mListener.onChoose(position);
				dismiss();
			}
		}
	};

	/**
	 * The context must be an Activity and a BBCommonActivity, because the refresh request and its
	 * callback cast it to both.
	 */
	public BBChooseCallbackNumberDialog(Context context, BBChooseCallbackNumberListener listener) {
		super(context);
		mContext = context;
		mListener = listener;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choose_callback);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        initUI();
	}

	private void initUI() {
		mLVCallbackNumbers = (ListView) findViewById(R.id.lvCallbackNumbers);
		mLVCallbackNumbers.setOnItemClickListener(mLVCallbackNumbersItemClickListener);
		mCallbackNumbersAdapter = new BBCallbackNumbersAdapter(mContext, 0,
				mCallbackNumberList);
		mLVCallbackNumbers.setAdapter(mCallbackNumbersAdapter);

		// Must run after the adapter exists, because refreshCallbackNumberList calls
		// notifyDataSetChanged on it.
		refreshUI();
	}

	private void refreshUI() {
		refreshCallbackNumberList();
		getCallbackNumberList();
	}

	private void refreshCallbackNumberList() {
		mCallbackNumberList.clear();

		BBUserItem currentUserItem = BBUserItem.getCurrUserItem();
		Assert.assertFalse(currentUserItem == null);

		mCallbackNumberList.addAll(currentUserItem.getCallInfo()
				.getCallbackNumbers());
		
		mCallbackNumbersAdapter.notifyDataSetChanged();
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
						// The server result is dropped if the hosting activity is no longer alive.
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
	 * `which` is the tapped row's position, and so an index into the user's callback numbers in
	 * their cached order.
	 */
	public interface BBChooseCallbackNumberListener {
		public void onChoose (int which);
	}
}
