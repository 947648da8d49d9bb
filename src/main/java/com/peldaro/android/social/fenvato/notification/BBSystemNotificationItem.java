package com.peldaro.android.social.fenvato.notification;

public class BBSystemNotificationItem extends BBCommonNotificationItem {
    /**
     * The type routes this item to the system list when added.
     */
    public BBSystemNotificationItem(String description) {
        super(description);
        type = BBNotificationType.BBNotificationSystem;
    }
}
