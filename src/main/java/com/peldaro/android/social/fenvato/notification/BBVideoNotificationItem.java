package com.peldaro.android.social.fenvato.notification;

public class BBVideoNotificationItem extends BBCommonNotificationItem {
    /**
     * Sets no type, so the inherited type field stays null.
     */
    public BBVideoNotificationItem(String description) {
        super(description);
    }
}
