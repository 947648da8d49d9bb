package com.peldaro.android.social.fenvato.notification;

public class BBSpaxtelNotificationItem extends BBCommonNotificationItem {
    /**
     * Sets no type, so the inherited type field stays null.
     */
    public BBSpaxtelNotificationItem(String description) {
        super(description);
    }
}
