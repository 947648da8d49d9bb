/*
 * Reads and writes a user's favorite phone numbers and callback numbers through two Azure tables,
 * each operation wrapped in a handler passed to call. Reads filter on user_id and store the rows
 * in public result fields. Adds back up the non-Azure fields, insert, copy the new id onto the
 * caller's item and restore those fields. Updates do the same around an update and need an id.
 * Removes set deleted and update, so rows are marked rather than erased. Results are read from the
 * fields after onCompleted, or from the return value when no listener is given.
 */
package com.peldaro.android.social.fenvato.webapi.azure;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.azure.BBCallFavoriteItem;
import com.peldaro.android.social.fenvato.model.azure.BBCallbackNumberItem;
import com.peldaro.android.util.Utils;
import com.microsoft.windowsazure.mobileservices.table.query.Query;
import com.microsoft.windowsazure.mobileservices.table.query.QueryOperations;

import java.util.ArrayList;

import junit.framework.Assert;

public class BBAzureCallAPI extends BBAzureBaseWebAPI {
    /**
     * Cleared and then replaced by the list the read returns, so a reference taken before a call
     * ends up empty rather than refreshed.
     */
    public ArrayList<BBCallFavoriteItem> resultFavoriteItems = new ArrayList<BBCallFavoriteItem>();
    /**
     * Row returned by the last favorite insert; its id is copied onto the caller's item.
     */
    public BBCallFavoriteItem resultFavoriteItem;
    public BBCallbackNumberItem resultCallbackNumberItem;
    public ArrayList<BBCallbackNumberItem> resultCallbackNumberItems = new ArrayList<BBCallbackNumberItem>();

    public BBAzureCallAPI(Context context, boolean sync) {
        super(context, sync);
    }

    public boolean getFavoritePhoneNumbers(final String userId, OnAzureAPICompleteListener listener) {
        // A null or empty id fails this assertion before call runs, so the check inside the
        // handler never sees one.
        Assert.assertFalse(Utils.isNullOrEmpty(userId));
        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                boolean result = false;
                // Cleared before the read, so a read that throws leaves an empty list rather than
                // old rows.
                resultFavoriteItems.clear();
                if (!Utils.isNullOrEmpty(userId)) {
                    try {
                        Query q = QueryOperations.field("user_id").eq(userId);
                        // A null return leaves the field null rather than the cleared list, and
                        // the call fails.
                        resultFavoriteItems = mDatabase.callFavoriteTable.read(q, mSync);
                        // An empty favorite list still counts as success
                        if (resultFavoriteItems != null)
                            result = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorMsg = e.getMessage();
                        result = false;
                    }
                }
                return result;
            }
        }, listener);
    }

    public boolean addFavoritePhoneNumber(final BBCallFavoriteItem favoriteItem, OnAzureAPICompleteListener listener) {
        Assert.assertFalse(Utils.isNullOrEmpty(favoriteItem.userId));
        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                // Starts true, so only an exception reports failure. A null insert result fails
                // through the exception at the id copy.
                boolean result = true;
                try {
                    // If the insert throws, restoreNoneAzureFields is skipped and the item keeps
                    // the state backupNoneAzureFields left.
                    favoriteItem.backupNoneAzureFields();
                    resultFavoriteItem = mDatabase.callFavoriteTable.insert(favoriteItem, mSync);
                    // Gives the caller's item the server id, which the update and remove methods
                    // require.
                    favoriteItem.id = resultFavoriteItem.id;
                    favoriteItem.restoreNoneAzureFields();
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMsg = e.getMessage();
                    result = false;
                }
                return result;
            }
        }, listener);
    }

    public boolean updateFavoriteItem(final BBCallFavoriteItem favoriteItem, OnAzureAPICompleteListener listener) {
        Assert.assertFalse(Utils.isNullOrEmpty(favoriteItem.userId));
        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                boolean result = false;
                try {
                    // An item with no id returns false without touching the table or errorMsg.
                    if (!Utils.isNullOrEmpty(favoriteItem.id)) {
                        favoriteItem.backupNoneAzureFields();
                        // The table's return value is ignored; the caller's own item is the
                        // result.
                        mDatabase.callFavoriteTable.update(favoriteItem, mSync);
                        favoriteItem.restoreNoneAzureFields();
                        result = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMsg = e.getMessage();
                }
                return result;
            }
        }, listener);
    }

    public boolean removeFavoriteItem(final BBCallFavoriteItem favoriteItem, OnAzureAPICompleteListener listener) {
        Assert.assertFalse(Utils.isNullOrEmpty(favoriteItem.userId));
        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                boolean result = false;
                if (!Utils.isNullOrEmpty(favoriteItem.id)) {
                    try {
                        // The flag is set on the caller's object first and stays true even if the
                        // update throws.
                        favoriteItem.deleted = true;
                        // Unlike updateFavoriteItem, no backup or restore of non-Azure fields
                        // surrounds this update.
                        mDatabase.callFavoriteTable.update(favoriteItem, mSync);

                        result = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorMsg = e.getMessage();
                    }
                }
                return result;
            }
        }, listener);
    }

    public boolean getCallbackNumbers(final String userId, OnAzureAPICompleteListener listener) {
        Assert.assertFalse(Utils.isNullOrEmpty(userId));
        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                boolean result = false;
                // Cleared first, as in the favorites read, so a failed read leaves it empty.
                resultCallbackNumberItems.clear();
                if (!Utils.isNullOrEmpty(userId)) {
                    try {
                        Query q = QueryOperations.field("user_id").eq(userId);
                        resultCallbackNumberItems = mDatabase.callbackNumberTable.read(q, mSync);
                        // Unlike the favorites read, an empty list counts as failure here,
                        // reaching onFailed with errorMsg unchanged.
                        if (resultCallbackNumberItems != null && resultCallbackNumberItems.size() != 0)
                            result = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorMsg = e.getMessage();
                        result = false;
                    }
                }
                return result;
            }
        }, listener);
    }

    public boolean addCallbackNumber(final BBCallbackNumberItem callbackNumberItem, OnAzureAPICompleteListener listener) {
        Assert.assertFalse(Utils.isNullOrEmpty(callbackNumberItem.userId));
        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                // As with favorites, only an exception turns the result false.
                boolean result = true;
                try {
                    callbackNumberItem.backupNoneAzureFields();
                    resultCallbackNumberItem = mDatabase.callbackNumberTable.insert(callbackNumberItem, mSync);
                    // Copying the id lets updateCallbackNumberItem and removeCallbackNumberItem,
                    // which require it, act on this item.
                    callbackNumberItem.id = resultCallbackNumberItem.id;
                    callbackNumberItem.restoreNoneAzureFields();
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMsg = e.getMessage();
                    result = false;
                }
                return result;
            }
        }, listener);
    }

    public boolean updateCallbackNumberItem(final BBCallbackNumberItem callbackNumberItem, OnAzureAPICompleteListener listener) {
        Assert.assertFalse(Utils.isNullOrEmpty(callbackNumberItem.userId));
        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                boolean result = false;
                try {
                    // Without an id nothing is sent; the method returns false and leaves errorMsg
                    // as it was.
                    if (!Utils.isNullOrEmpty(callbackNumberItem.id)) {
                        callbackNumberItem.backupNoneAzureFields();
                        mDatabase.callbackNumberTable.update(callbackNumberItem, mSync);
                        callbackNumberItem.restoreNoneAzureFields();
                        result = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMsg = e.getMessage();
                }
                return result;
            }
        }, listener);
    }

    public boolean removeCallbackNumberItem(final BBCallbackNumberItem callbackNumberItem, OnAzureAPICompleteListener listener) {
        Assert.assertFalse(Utils.isNullOrEmpty(callbackNumberItem.userId));
        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                boolean result = false;
                if (!Utils.isNullOrEmpty(callbackNumberItem.id)) {
                    try {
                        // Soft delete as in removeFavoriteItem: the flag stays set on the object
                        // even when the update fails.
                        callbackNumberItem.deleted = true;
                        mDatabase.callbackNumberTable.update(callbackNumberItem, mSync);

                        result = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorMsg = e.getMessage();
                    }
                }
                return result;
            }
        }, listener);
    }

}
