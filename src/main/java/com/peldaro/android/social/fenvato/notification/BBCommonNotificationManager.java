/*
 * Keeps notification items in a list that, on each single add or remove, asks the
 * BBNotificationManager singleton to save the list for the item's type and to reset the badge to
 * the total. Methods lock this list first and then, inside the save, the singleton, so callers
 * must keep that lock order too.
 */
package com.peldaro.android.social.fenvato.notification;

import android.content.Context;

import java.util.ArrayList;

import junit.framework.Assert;

public class BBCommonNotificationManager<T extends BBCommonNotificationItem> extends ArrayList<T> {

    private static final long serialVersionUID = 1314115373099999233L;
    protected Context           mContext;

    public BBCommonNotificationManager(Context context) {
        mContext = context;
    }

    @Override
    public synchronized boolean add(T object) {

        // junit's assertTrue throws AssertionFailedError on a null item before the list changes.
        Assert.assertTrue(object != null);
        boolean result = super.add(object);

        onUpdated(object.type);

        return result;
    }

    @Override
    public synchronized boolean remove(Object object) {

        Assert.assertTrue(object != null);
        boolean result = super.remove(object);

        T itemObject = (T)object;
        onUpdated(itemObject.type);

        return result;
    }

    @Override
    public synchronized T remove(int index) {
        // An out-of-range index throws here, before any save or badge update.
        T result = super.remove(index);
        onUpdated(result.type);
        return result;
    }

    private synchronized void onUpdated(BBNotificationType type) {

        BBNotificationManager.getInstance(mContext).saveNotifications(type);
        BBNotificationManager.getInstance(mContext).updateBadge();
    }
}
