/*
 * Holds spaxtel items; the inherited add and remove save the list and refresh the app badge.
 */
package com.peldaro.android.social.fenvato.notification;

import android.content.Context;

public class BBSpaxtelNotificationManager extends BBCommonNotificationManager<BBCommonNotificationItem> {

    private static final long serialVersionUID = -4971492227390074820L;

    public BBSpaxtelNotificationManager(Context context) {
        super(context);
    }
}
