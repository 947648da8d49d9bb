/*
 * Base holder for chat message rows: it looks up the child views shared by the row layouts once,
 * then binds the time header, the sender's avatar and the delivery indicator for each message.
 */
package com.peldaro.android.social.fenvato.page.chat;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatMessageStatus;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatSignalMessage;
import com.peldaro.android.ui.common.CircleImageView;
import com.peldaro.android.util.Utils;

public class BBChatBaseHolder {
    public TextView tvTimespan;
    public CircleImageView ivUserImage;
    public ViewGroup vgContent;
    public ProgressBar pbFlag;
    public ImageButton ibResend;

    /**
     * findViewById returns null for ids a layout lacks; among these views only pbFlag and ibResend
     * are null-checked later.
     */
    public BBChatBaseHolder(View thisView) {
        tvTimespan = (TextView) thisView.findViewById(R.id.tvTimespan);
        ivUserImage = (CircleImageView) thisView.findViewById(R.id.ivUserImage);
        vgContent = (ViewGroup) thisView.findViewById(R.id.vgContent);
        pbFlag = (ProgressBar) thisView.findViewById(R.id.pbFlag);
        ibResend = (ImageButton) thisView.findViewById(R.id.ibResend);
    }

    /**
     * The time header is shown only when this message's timespan text differs from the previous
     * message's. A null prevItem leaves prevTimespan null, so equals is false and the first
     * message always shows its header. Two adjacent messages with the same timespan text hide the
     * second header; the text is still set while hidden.
     */
    public void setTimeSpan(Context context, BBChatSignalMessage item, BBChatSignalMessage prevItem){
        String currentTimespan = BBChattingUtilities.getTimespan(context, item.createdTime);

        String prevTimespan = null;
        if (prevItem!=null){
            prevTimespan = BBChattingUtilities.getTimespan(context, prevItem.createdTime);
        }

        if (currentTimespan.equals(prevTimespan)==true) {
            tvTimespan.setVisibility(View.GONE);
        }
        else {
            tvTimespan.setVisibility(View.VISIBLE);
        }

        tvTimespan.setText(currentTimespan);
    }
    /**
     * A null or empty imageUrl shows the bundled empty-user drawable, decoded again on each call.
     */
    public void setUserImage(Context context, BBUserItem user) {
        if (Utils.isNullOrEmpty(user.imageUrl) == false) {
            BBUtils.getInstance(context).loadImage(ivUserImage, user.imageUrl);
        }
        else {
            ivUserImage.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_empty_user));
        }
    }

    /**
     * Delivering shows the progress bar, not delivered shows the resend button, and every other
     * status hides both. INVISIBLE keeps their space, so the row layout does not shift when the
     * status changes.
     */
    public void setFlag(BBChatSignalMessage item) {
        if (item.status == BBChatMessageStatus.BBStatusDelievering) {
            if (pbFlag!=null) {
                pbFlag.setVisibility(View.VISIBLE);
            }

            if (ibResend!=null) {
                ibResend.setVisibility(View.INVISIBLE);
            }
        }
        else if (item.status == BBChatMessageStatus.BBStatusNotDelivered) {
            if (pbFlag!=null) {
                pbFlag.setVisibility(View.INVISIBLE);
            }

            if (ibResend!=null) {
                ibResend.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (pbFlag!=null) {
                pbFlag.setVisibility(View.INVISIBLE);
            }

            if (ibResend!=null) {
                ibResend.setVisibility(View.INVISIBLE);
            }
        }
    }
}
