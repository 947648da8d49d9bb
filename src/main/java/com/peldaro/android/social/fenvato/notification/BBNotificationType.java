/*
 * Five notification kinds; each keys one list and one stored preference.
 */
package com.peldaro.android.social.fenvato.notification;

public enum BBNotificationType {
    BBNotificationSystem, BBNotificationChat, BBNotificationAudio, BBNotificationVideo, BBNotificationSpaxtel;
}
