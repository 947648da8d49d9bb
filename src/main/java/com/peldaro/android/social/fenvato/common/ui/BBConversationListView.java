/*
 * ListView subclass that adds no behaviour of its own; only the constructor used by layout
 * inflation is declared.
 */
package com.peldaro.android.social.fenvato.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Message list of a chat.
 */
public class BBConversationListView extends ListView {

	public BBConversationListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
