package com.peldaro.android.social.fenvato.page.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Alert dialog builder that lists the given options under a title. A tap reports the option's
 * text to the listener set at that moment, so the listener may be set after create().
 */
public class BBChatOptionDialogBuilder extends AlertDialog.Builder {

	public static interface BBChatOptionDialogBuilderListener {
		void onChooseOption(String option);
	}

	private BBChatOptionDialogBuilderListener mListener;

	public BBChatOptionDialogBuilder(Context context, String title, final ArrayList<String> options) {
		super(context);

		setTitle(title);
		setItems(options.toArray(new String[options.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null) {
					mListener.onChooseOption(options.get(which));
				}
			}
		});
	}

	public void setListener(BBChatOptionDialogBuilderListener listener) {
		mListener = listener;
	}
}
