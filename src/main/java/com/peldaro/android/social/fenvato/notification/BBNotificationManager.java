/*
 * Holds one list per notification type in a process-wide singleton, persists the lists in a
 * private SharedPreferences file under keys prefixed with the current user id, and sets the
 * launcher badge to their total. Items enter and leave through addNotification and
 * removeNotification, which pick the list by the item's type. The system, chat and spaxtel lists
 * save themselves and update the badge on each change, while the audio and video lists are plain
 * ArrayLists. Loading, at construction and in reloadNotifications, replaces each list's contents
 * with the stored value.
 */
package com.peldaro.android.social.fenvato.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.peldaro.android.social.fenvato.BBApp;
import com.peldaro.android.social.fenvato.BBCommonSetting;
import com.peldaro.android.social.fenvato.common.BBBadgeUtils;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.util.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

public class BBNotificationManager extends BBCommonSetting {
    private static final String TAG = BBNotificationManager.class.getSimpleName();
    private static final String PREFS_CHAT_NOTIFICATIONS = "prefs_chat_notifications";
    private static final String PREFS_SYSTEM_NOTIFICATIONS = "prefs_system_notifications";
    private static final String PREFS_AUDIO_NOTIFICATIONS = "prefs_audio_notifications";
    private static final String PREFS_VIDEO_NOTIFICATIONS = "prefs_video_notifications";
    private static final String PREFS_SPAXTEL_NOTIFICATIONS = "prefs_spaxtel_notifications";

    private static final String NOTIFICATION_PREFERENCE = "notification_preference";

    private static BBNotificationManager instance;

    /**
     * Creates the instance on first use and hands each caller's context to setContext, even when
     * the instance already exists.
     */
    public static synchronized BBNotificationManager getInstance(Context context) {

        if (instance == null) {
            instance = new BBNotificationManager(context);
        }

        instance.setContext(context);
        return instance;
    }

    /**
     * Maps each type to the same list objects held in the fields below. HashMap iteration order is
     * unspecified, so loops over its keys visit the types in no fixed order.
     */
    private Map<BBNotificationType, ArrayList<BBCommonNotificationItem>> mTotalNotifications = new HashMap<BBNotificationType, ArrayList<BBCommonNotificationItem>>();

    /**
     * These initializers run after super(context) returns and before the constructor body, so the
     * lists exist when they are registered in the map.
     */
    private BBSystemNotificationManager mSystemNotifications = new BBSystemNotificationManager(mContext);
    private BBChatNotificationManager mChatNotifications = new BBChatNotificationManager(mContext);
    private ArrayList<BBCommonNotificationItem> mAudioNotifications = new ArrayList<BBCommonNotificationItem>();
    private ArrayList<BBCommonNotificationItem> mVideoNotifications = new ArrayList<BBCommonNotificationItem>();
    private BBSpaxtelNotificationManager mSpaxtelNotifications = new BBSpaxtelNotificationManager(mContext);

    private BBNotificationManager(Context context) {
        super(context);

        // put all notification in single container.
        mTotalNotifications.put(BBNotificationType.BBNotificationSystem, mSystemNotifications);
        mTotalNotifications.put(BBNotificationType.BBNotificationChat, mChatNotifications);
        mTotalNotifications.put(BBNotificationType.BBNotificationAudio, mAudioNotifications);
        mTotalNotifications.put(BBNotificationType.BBNotificationVideo, mVideoNotifications);
        mTotalNotifications.put(BBNotificationType.BBNotificationSpaxtel, mSpaxtelNotifications);


        // load last records
        for (BBNotificationType notificationType : mTotalNotifications.keySet()) {
            loadNotifications(notificationType);
        }
    }

    /**
     * Supplies the private preference file that holds the stored lists of every user, told apart
     * by key prefix.
     */
    @Override
    protected SharedPreferences loadPreferences() {
        return mContext.getSharedPreferences(NOTIFICATION_PREFERENCE, Context.MODE_PRIVATE);
    }

    /***
     * @return notification Array.
     */
    public ArrayList<BBCommonNotificationItem> getNotifications(BBNotificationType type) {

        // Returns the live list object, not a copy, so a caller's changes go straight into the
        // held state. A null type reaches the last branch and the method returns null.
        ArrayList<BBCommonNotificationItem> notifications = null;

        if (type == BBNotificationType.BBNotificationSystem) {
            notifications = mSystemNotifications;
        } else if (type == BBNotificationType.BBNotificationChat) {
            notifications = mChatNotifications;
        } else if (type == BBNotificationType.BBNotificationAudio) {
            notifications = mAudioNotifications;
        } else if (type == BBNotificationType.BBNotificationVideo) {
            notifications = mVideoNotifications;
        } else if (type == BBNotificationType.BBNotificationSpaxtel) {
            notifications = mSpaxtelNotifications;
        } else {
            Assert.assertTrue("Unknown notification type" != null);
        }

        return notifications;
    }

    /**
     * @param type, type of desired type of notification.
     * @return count of type of notifications
     */
    public synchronized int getNotificationCount(BBNotificationType type) {

        ArrayList<BBCommonNotificationItem> notifications = getNotifications(type);
        int count = notifications.size();
        return count;
    }

    /**
     * @return Total count of all notifications.
     */
    public synchronized int getTotalNotificationCount() {

        // Sums all five lists; for example, 2 chat items and 1 system item give 3, which is the
        // badge number.
        int count = 0;
        for (BBNotificationType notificationType : mTotalNotifications.keySet()) {

            ArrayList<BBCommonNotificationItem> notifications = mTotalNotifications.get(notificationType);
            Assert.assertTrue(notifications != null);

            count += notifications.size();
        }

        return count;
    }

    /**
     * Add desired notification item into notification list. Not synchronized: the managed lists
     * lock themselves and then this manager in add and remove, so holding this manager first could
     * deadlock against them.
     */
    public void addNotification(BBCommonNotificationItem notificationItem) {

        if (notificationItem != null) {

            RemoteLogger.d(TAG, "Add notification: " + notificationItem);

            // The type picks the list. For the managed lists the add already saves and updates the
            // badge, and the save below covers the plain audio and video lists, which have no
            // hook.
            mTotalNotifications.get(notificationItem.type).add(notificationItem);
            saveNotifications(notificationItem.type);
        }
    }

    /**
     * Remove notification item from the notification list of its type; not synchronized, as add.
     */
    public void removeNotification(BBCommonNotificationItem notificationItem){

        if (notificationItem != null) {

            RemoteLogger.d(TAG, "Remove notification: " + notificationItem);

            // Uses the same routing as add. The list's remove matches by equals, which
            // BBCommonNotificationItem does not override, so only this very object is removed.
            mTotalNotifications.get(notificationItem.type).remove(notificationItem);
            saveNotifications(notificationItem.type);
        }
    }

    /**
     * Remove all of notifications from every notification list
     */
    public synchronized void removeAllNotifications() {

        for (BBNotificationType notificationType : mTotalNotifications.keySet()) {

            ArrayList<BBCommonNotificationItem> notifications = mTotalNotifications.get(notificationType);
            Assert.assertTrue(notifications != null);

            // clear() skips the managers' hooks, hence the explicit save for each type. The badge
            // is refreshed once after the loop.
            notifications.clear();
            saveNotifications(notificationType);
        }
        updateBadge();
    }

    /**
     * Writes one type's list under the current user's key; for example, user id 42 gives the key
     * 42_prefs_chat_notifications. The new value replaces the earlier one for that user and type.
     */
    public synchronized void saveNotifications(BBNotificationType type) {

        // only chat notifications are serialized; other types are stored as empty
        String json = "";

        switch (type) {
            case BBNotificationSystem:
                break;
            case BBNotificationChat: {
                // Gson writes a shallow copy. With the List<BBChatNotificationItem> type it
                // includes the sender and conversation ids along with the inherited type,
                // timestamp and description, so loaded items keep the chat type.
                ArrayList<BBCommonNotificationItem> notifications = (ArrayList<BBCommonNotificationItem>)getNotifications(type).clone();
                Gson gson = new Gson();
                Type gsonType = new TypeToken<List<BBChatNotificationItem>>() {}.getType();
                json = gson.toJson(notifications, gsonType);
            }
            break;
            case BBNotificationAudio:
                break;
            case BBNotificationVideo:
                break;
            default:
                break;
        }

        String notifPref = getNotificationPrefs(type);
        Assert.assertTrue(notifPref != null);

        mPrefsEditor.putString(BBApp.getCurrentUserId(mContext) + "_" + notifPref, json);
        // commit writes the value before returning, so the data is stored by the time the method
        // ends.
        mPrefsEditor.commit();
    }

    public synchronized void loadNotifications(BBNotificationType type) {

        ArrayList<BBCommonNotificationItem> notifications = getNotifications(type);

        // Cleared first so a reload replaces the contents instead of appending. addAll is not
        // hooked, so filling the list saves nothing back and leaves the badge to the caller.
        notifications.clear();

        String notifPref = getNotificationPrefs(type);
        Assert.assertTrue(notifPref != null);

        // A missing key gives null, so a user with nothing stored keeps the emptied list.
        String json = mPrefs.getString(BBApp.getCurrentUserId(mContext) + "_" + notifPref, null);
        if (!Utils.isNullOrEmpty(json)) {
            Gson gson = new Gson();
            Type gsonType = null;

            switch (type) {
                case BBNotificationChat:
                    gsonType = new TypeToken<List<BBChatNotificationItem>>() {}.getType();
                    break;
                default:
                    break;
            }

            // Only chat has a JSON type, so a stored non-empty value for any other type fails this
            // assertion.
            Assert.assertFalse(gsonType == null);

            // Gson builds the List as an ArrayList of BBChatNotificationItem; a stored JSON null
            // yields null, which is skipped.
            ArrayList<BBCommonNotificationItem> notifs = gson.fromJson(json, gsonType);
            if (notifs != null) {
                notifications.addAll(notifs);
            }
        }
    }

    /**
     * Loads every list of the current user, as the constructor does, and shows their total. A
     * login or logout switches the user.
     */
    public synchronized void reloadNotifications() {

        for (BBNotificationType notificationType : mTotalNotifications.keySet()) {
            loadNotifications(notificationType);
        }
        updateBadge();
    }

    public synchronized void updateBadge() {

        // getInstance returns this same object here and hands it mContext again. The badge gets
        // the sum of all lists, 0 included.
        BBNotificationManager manager = getInstance(mContext);
        int badgeCount = manager.getTotalNotificationCount();
        BBBadgeUtils.getInstance(mContext).setBadge(badgeCount);
    }

    /**
     * Maps each type to its preference name. A type outside the switch gives null, which every
     * caller rejects with an assertion.
     */
    private String getNotificationPrefs(BBNotificationType type) {

        String notifPref = null;

        switch (type) {
            case BBNotificationChat:
                notifPref = PREFS_CHAT_NOTIFICATIONS;
                break;
            case BBNotificationSystem:
                notifPref = PREFS_SYSTEM_NOTIFICATIONS;
                break;
            case BBNotificationAudio:
                notifPref = PREFS_AUDIO_NOTIFICATIONS;
                break;
            case BBNotificationVideo:
                notifPref = PREFS_VIDEO_NOTIFICATIONS;
                break;
            case BBNotificationSpaxtel:
                notifPref = PREFS_SPAXTEL_NOTIFICATIONS;
                break;
            default:
                break;
        }

        return notifPref;
    }
}
