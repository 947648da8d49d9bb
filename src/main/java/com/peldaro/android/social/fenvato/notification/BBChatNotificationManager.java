/*
 * Keeps pending chat notifications in a list and mirrors them in the Android status bar, with one
 * entry per conversation. Adding an item stores it through the base list, which saves and updates
 * the badge. It then posts or replaces the system notification for that conversation, using the
 * conversation id as tag and its hash as id. Removing a conversation drops its items and cancels
 * the notification with the same tag and id.
 */
package com.peldaro.android.social.fenvato.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.BBSplashActivity;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.home.BBHomeActivity;

import java.util.Locale;

public class BBChatNotificationManager extends BBCommonNotificationManager<BBCommonNotificationItem> {

    private static final long serialVersionUID = 5295586280084025807L;

    public BBChatNotificationManager(Context context) {
        super(context);
    }

    /**
     * Walks backwards so each removal does not shift the positions still to be visited. Each
     * removal goes through the hooked remove, so it saves and refreshes the badge once per item.
     * The system notification is cancelled even when no item matched.
     */
    public void removeNotifications(String conversationId) {

        for (int i = size() - 1; i >= 0; i--) {
            BBCommonNotificationItem item = get(i);
            if (item instanceof BBChatNotificationItem) {
                if (((BBChatNotificationItem) item).conversationId.equals(conversationId)) {
                    remove(item);
                }
            }
        }

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(conversationId, conversationId.hashCode());
    }

    /**
     * A linear scan that skips non-chat items, so the count covers only chat items whose
     * conversation id equals the argument.
     */
    public int getNotificationCount(String conversationId) {

        int count = 0;
        for (BBCommonNotificationItem item : this) {
            if (item instanceof BBChatNotificationItem) {
                if (((BBChatNotificationItem) item).conversationId.equals(conversationId)) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Synchronized like the base add: messages arrive on threads of their own, and the count in
     * the title must be the one after this item, not an earlier one posted last.
     */
    @Override
    public synchronized boolean add(BBCommonNotificationItem object) {

        boolean result = super.add(object);

        // Precondition: the item must be a BBChatNotificationItem, which the routing by chat type
        // provides.
        BBChatNotificationItem chatItem = (BBChatNotificationItem) object;

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = null;

        // With a signed-in user the tap opens the home screen directly; otherwise it starts from
        // the splash screen.
        if (BBUserItem.getCurrUserItem() != null) {
            intent = new Intent(mContext, BBHomeActivity.class);
        } else {
            intent = new Intent(mContext, BBSplashActivity.class);
        }

        intent.putExtra("first_home_screen", 0);
        intent.putExtra("conversation_id", chatItem.conversationId);
        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing instance of the activity
        // instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // One request code per conversation, so each notification keeps its own extras.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, chatItem.conversationId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Counted after super.add, so the count includes this item. The first message of a
        // conversation gets the plain sender id as title, and the third gets "(3)" followed by the
        // sender id.
        int count = getNotificationCount(chatItem.conversationId);
        String s = "";
        if (count > 1) {
            s = String.format(Locale.getDefault(), "(%d)%s", count, chatItem.senderId);
        } else {
            s = chatItem.senderId;
        }

        String content = chatItem.description;

        Uri soundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        final android.support.v4.app.NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
        .setSmallIcon(R.drawable.ic_launcher)
        .setSound(soundUri)
        .setContentTitle(s)
        .setTicker(s)
        .setContentText(content);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        // The same tag and id as the earlier post for this conversation, so the shown notification
        // is replaced, not added to; auto-cancel dismisses it when tapped.
        notificationManager.notify(chatItem.conversationId, chatItem.conversationId.hashCode(), mBuilder.build());

        return result;
    }
}
