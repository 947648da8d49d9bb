package com.peldaro.android.social.fenvato.notification;

/**
 * The type routes this item to the audio list when added.
 */
public class BBAudioNotificationItem extends BBCommonNotificationItem {
    public BBAudioNotificationItem(String description) {
        super(description);
        type = BBNotificationType.BBNotificationAudio;
    }
}
