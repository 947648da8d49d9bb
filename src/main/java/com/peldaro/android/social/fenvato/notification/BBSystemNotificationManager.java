/*
 * Holds system items; the inherited add and remove save the list and refresh the app badge.
 */
package com.peldaro.android.social.fenvato.notification;

import android.content.Context;

public class BBSystemNotificationManager extends BBCommonNotificationManager<BBCommonNotificationItem> {

    private static final long serialVersionUID = -4005681878208349702L;

    public BBSystemNotificationManager(Context context) {
        super(context);
    }
}
