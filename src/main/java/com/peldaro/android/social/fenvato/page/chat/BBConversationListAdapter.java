/*
 * Binds each BBConversation to a row showing the sender's avatar, the sender id, the last message
 * text, a time string for the last message and an unread-count badge. getView reuses recycled rows
 * through a holder kept in the view tag and reads sender and message data from the conversation.
 * It then asks the chat notification manager how many notifications are pending for that
 * conversation id.
 */
package com.peldaro.android.social.fenvato.page.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.chat.BBConversation;
import com.peldaro.android.social.fenvato.notification.BBChatNotificationManager;
import com.peldaro.android.social.fenvato.notification.BBNotificationManager;
import com.peldaro.android.social.fenvato.notification.BBNotificationType;
import com.peldaro.android.ui.common.CircleImageView;
import com.peldaro.android.util.Utils;
import com.readystatesoftware.viewbadger.BadgeView;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;

public class BBConversationListAdapter extends ArrayAdapter<BBConversation> {

    /**
     * Used for the lookups that need a Context: the sender, image loading, resources and
     * notification counts.
     */
    private Context mContext = null;

    public BBConversationListAdapter(Context context, int textViewResourceId, ArrayList<BBConversation> items) {
        super(context, textViewResourceId, items);
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        BBConversationViewHolder conversationHolder = null;
        if(v == null) {
            // Inflated without a parent, so the list view applies its own layout params to the
            // row.
            v = View.inflate(getContext(), R.layout.listitem_messaging, null);
            conversationHolder = new BBConversationViewHolder(v);
            v.setTag(conversationHolder);
        } else {
            conversationHolder = (BBConversationViewHolder)v.getTag();
        }

        BBConversation oConversation = getItem(position);

        if(oConversation != null) {
            String senderImageUrl = null;
            // The sender may be null; then no URL is set and the placeholder avatar is used.
            BBUserItem item = oConversation.getSender(mContext);
            if (item != null) {
                senderImageUrl = item.imageUrl;
            }

            if (!Utils.isNullOrEmpty(senderImageUrl)) {
                // must set profile into ImageView
                BBUtils utils = BBUtils.getInstance(mContext);
                utils.loadImage(conversationHolder.ivThumbnail, senderImageUrl);
            } else {
                // Decoded again on each bind that has no image URL.
                Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_empty_user);
                conversationHolder.ivThumbnail.setImageBitmap(bm);
            }

            // The row title is the sender id, not the display name.
            conversationHolder.tvConversationName.setText(oConversation.getSenderId(mContext));

            String strReceivedMessage = oConversation.getLastMessageContent(mContext);
            conversationHolder.tvConversationMessage.setText(strReceivedMessage);

            String strMessageTime = "";
            if(oConversation.getLastMessage() != null) {
                // createdTime is turned into display text by BBChattingUtilities.getTimespan.
                strMessageTime = BBChattingUtilities.getTimespan(mContext, oConversation.getLastMessage().createdTime);
                conversationHolder.tvConversationDate.setText(strMessageTime);
            }

            BBNotificationManager notiMg = BBNotificationManager.getInstance(mContext);
            // The cast assumes that the chat notification type returns a
            // BBChatNotificationManager.
            BBChatNotificationManager chatNotiMg = (BBChatNotificationManager)notiMg.getNotifications(BBNotificationType.BBNotificationChat);
            int msgCount = chatNotiMg.getNotificationCount(oConversation.getConversationId());
            // Hidden explicitly when the count is zero, because a recycled row may still show the
            // badge from another conversation.
            if (msgCount > 0){
                conversationHolder.badgeView.setText(String.valueOf(msgCount));
                conversationHolder.badgeView.show();
            } else{
                conversationHolder.badgeView.hide();
            }
        }

        return v;
    }

    private class BBConversationViewHolder{

        private CircleImageView ivThumbnail;
        public TextView tvConversationName;
        public EmojiconTextView tvConversationMessage;
        public TextView tvConversationDate;
        private BadgeView badgeView;

        public BBConversationViewHolder(View view){
            ivThumbnail = (CircleImageView)view.findViewById(R.id.imageViewThumbnail);
            tvConversationName = (TextView)view.findViewById(R.id.textViewConversationName);
            tvConversationMessage = (EmojiconTextView)view.findViewById(R.id.textViewConversationMessage);
            tvConversationDate = (TextView)view.findViewById(R.id.textViewConversationDate);
            // The badge is attached to the thumbnail once per row view and is then reused along
            // with the holder.
            badgeView = new BadgeView(mContext, ivThumbnail);
        }
    }
}
