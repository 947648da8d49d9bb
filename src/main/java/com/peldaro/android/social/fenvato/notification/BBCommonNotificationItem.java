/*
 * Base notification record with a type, a timestamp and a text. The type stays null here and is
 * set by each subclass constructor, and it decides which list an item joins.
 */
package com.peldaro.android.social.fenvato.notification;

import com.peldaro.android.util.Utils;

import java.util.Locale;

public class BBCommonNotificationItem {

    public BBNotificationType type;
    public long timestamp;
    public String description;

    private static final String FORMAT_TIMESTAMP = "MM/dd/yyyy hh:mm:ss";

    public BBCommonNotificationItem(String description) {
        super();
        this.description = description;
    }

    public BBCommonNotificationItem(long timestamp, String description) {
        super();
        this.timestamp = timestamp;
        this.description = description;
    }

    /**
     * Used in the add and remove log lines. The single-argument constructor leaves timestamp at 0,
     * and a null type prints as null.
     */
    @Override
    public String toString() {

        String str = String.format(Locale.getDefault(),
                "%s: (%s, %s)", type,
                Utils.getDateString(timestamp, FORMAT_TIMESTAMP),
                description);

        return str;
    }
}
