package com.peldaro.android.social.fenvato.notification;

public class BBSpaxtelNotificationItem extends BBCommonNotificationItem {
    /**
     * The type routes this item to the spaxtel list when added.
     */
    public BBSpaxtelNotificationItem(String description) {
        super(description);
        type = BBNotificationType.BBNotificationSpaxtel;
    }
}
