package com.peldaro.android.social.fenvato.notification;

public class BBVideoNotificationItem extends BBCommonNotificationItem {
    /**
     * The type routes this item to the video list when added.
     */
    public BBVideoNotificationItem(String description) {
        super(description);
        type = BBNotificationType.BBNotificationVideo;
    }
}
