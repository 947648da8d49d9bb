package com.peldaro.android.social.fenvato.notification;

/**
 * Sets no type, so the inherited type field stays null.
 */
public class BBAudioNotificationItem extends BBCommonNotificationItem {
    public BBAudioNotificationItem(String description) {
        super(description);
    }
}
