package com.peldaro.android.social.fenvato.notification;

public class BBSystemNotificationItem extends BBCommonNotificationItem {
    /**
     * Sets no type, so the inherited type field stays null.
     */
    public BBSystemNotificationItem(String description) {
        super(description);
    }
}
