/*
 * Chat notification item that carries the sender and conversation ids; the constructor sets the
 * chat type, which routes the item to the chat list.
 */
package com.peldaro.android.social.fenvato.notification;

public class BBChatNotificationItem extends BBCommonNotificationItem {

    public String senderId;
    public String conversationId;

    public BBChatNotificationItem(String senderId, String conversationId, String description) {
        super(description);
        type = BBNotificationType.BBNotificationChat;
        this.senderId = senderId;
        this.conversationId = conversationId;
    }
}
