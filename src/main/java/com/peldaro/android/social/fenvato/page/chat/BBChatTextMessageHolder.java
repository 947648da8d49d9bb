package com.peldaro.android.social.fenvato.page.chat;

import android.view.View;
import android.widget.TextView;

import com.fenvato.R;

public class BBChatTextMessageHolder extends BBChatBaseHolder {
    public TextView tvMessage;

    /**
     * The layout must hold the message text view tvMessage inside vgContent.
     */
    public BBChatTextMessageHolder(View thisView) {
        super(thisView);

        tvMessage = (TextView) thisView.findViewById(R.id.tvMessage);
    }
}
