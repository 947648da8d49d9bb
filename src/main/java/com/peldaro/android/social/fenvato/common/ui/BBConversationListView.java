package com.peldaro.android.social.fenvato.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Message list of a chat. When the list gets shorter (the keyboard or the emoji panel opens),
 * it keeps the newest message in sight.
 */
public class BBConversationListView extends ListView {

	public BBConversationListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (h < oldh && getCount() > 0) {
			setSelection(getCount() - 1);
		}
	}
}
