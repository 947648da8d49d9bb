/*
 * Stores and checks "point pair" rows, each linking user1Id to user2Id with an updatedDate, in an
 * Azure Mobile Services table reached through the inherited mDatabase. Each public method wraps
 * its work in a BBAzureWebAPIHandler handed to the inherited call(...) together with the listener.
 * Results go into the public fields resultPointItems and resultPointItem rather than return
 * values. A pair counts as current only when its updatedDate reaches a cutoff from
 * Utils.getDateTimeMilis. addPointPair builds on existPointPair's lookup to choose whether to
 * skip, insert or update a row.
 */
package com.peldaro.android.social.fenvato.webapi.azure;

import android.content.Context;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBMLMPointItem;
import com.peldaro.android.util.Utils;
import com.microsoft.windowsazure.mobileservices.MobileServiceList;
import com.microsoft.windowsazure.mobileservices.table.query.Query;
import com.microsoft.windowsazure.mobileservices.table.query.QueryOperations;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import junit.framework.Assert;

public class BBAzureMLMPointAPI extends BBAzureBaseWebAPI {

    public BBAzureMLMPointAPI(Context context, boolean bSync) {
        super(context, bSync);
    }

    /**
     * Written by getPointPairs' handler, which clears it at the start of each run so rows from an
     * earlier call never remain.
     */
    public ArrayList<BBMLMPointItem> resultPointItems = new ArrayList<>();
    /**
     * Set by existPointPair's handler. It is null when no row matched or the read threw. Otherwise
     * it holds the first matching row, even a stale one, and addPointPair reads it to choose
     * between insert and update.
     */
    public BBMLMPointItem resultPointItem = new BBMLMPointItem();

    public boolean getPointPairs(final String userId, final ArrayList<String> otherUserIds, OnAzureAPICompleteListener listener) {

        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                resultPointItems.clear();

                // With no partners to match, the handler fails and sends no query, leaving the
                // results empty.
                if(otherUserIds == null || otherUserIds.size() == 0)
                    return false;

                try {
                    // Simply Query
                    Query query;

                    query = QueryOperations.field("user1_id").eq(userId);
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC+8"));
                    long milis = cal.getTimeInMillis();
                    // The freshness cutoff comes from the current instant through
                    // Utils.getDateTimeMilis. The strict gt below drops rows updated at or before
                    // it.
                    long expireTime = Utils.getDateTimeMilis(milis);

                    query.and().field("updated_date").gt().val(expireTime);
                    MobileServiceList<BBMLMPointItem> pointPairs = mDatabase.mlmPointTable.read(query, mSync);

                    // Finding no current rows still counts as success, with an empty result list.
                    if(pointPairs.size() == 0)
                        return true;

                    // Partner ids go into a lookup map, so duplicates in otherUserIds collapse
                    // into one key. Example: ids [B, C] and rows with user2Id B and D keep only
                    // the B row.
                    HashMap<String, Boolean> otherUserIdMap = new HashMap<>();
                    for(String otherUser : otherUserIds)
                        otherUserIdMap.put(otherUser, true);

                    for(int i=0; i<pointPairs.size(); i++) {
                        BBMLMPointItem pointItem = pointPairs.get(i);

                        boolean exist=false;
                        if(otherUserIdMap.containsKey(pointItem.user2Id))
                            exist = otherUserIdMap.get(pointItem.user2Id);

                        if(exist)
                            resultPointItems.add(pointItem);
                    } // for
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                    // errorMsg carries the exception text out of the handler, and false marks the
                    // failure.
                    errorMsg = ex.getMessage();
                    return false;
                }
                return true;
            }
        }, listener);
    }

    public boolean existPointPair(final BBMLMPointItem pointItem, OnAzureAPICompleteListener listener) {

        // A null pointItem fails here with an AssertionFailedError before any handler is built.
        Assert.assertTrue(pointItem != null);

        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                try {
                    resultPointItem = null;

                    Query query = QueryOperations.
                            field("user1_id").eq(pointItem.user1Id);
                    query.and().field("user2_id").eq(pointItem.user2Id);

                    MobileServiceList<BBMLMPointItem> pointPairs = mDatabase.mlmPointTable.read(query, mSync);

                    if(pointPairs == null || pointPairs.isEmpty())
                        return false;

                    // Duplicates are only logged remotely, and the rest of the method uses just
                    // the first row.
                    if(pointPairs.size() > 1)
                        RemoteLogger.e(TAG, "Duplicated MLM Point Pair!");

                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC+8"));
                    long milis = cal.getTimeInMillis();
                    long expireTime = Utils.getDateTimeMilis(milis);

                    resultPointItem = pointPairs.get(0);

                    // This uses >= where getPointPairs uses gt, so a row exactly at the cutoff
                    // counts as current here. Example: cutoff 1000 and updatedDate 1000 give true.
                    return (resultPointItem.updatedDate >= expireTime);
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                    errorMsg = ex.getMessage();
                    return false;
                }
            }
        }, listener);
    }

    public boolean addPointPair(final BBMLMPointItem pointItem, OnAzureAPICompleteListener listener) {
        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                try {
                    // This lookup passes a null listener, and the branches below depend on
                    // resultPointItem as that lookup left it.
                    if(existPointPair(pointItem, null)) {
                        // A current pair is not rewritten, yet the handler still returns true.
                        // Only errorMsg and the warning report the skip.
                        errorMsg = mContext.getString(R.string.already_exist);
                        RemoteLogger.w(TAG, errorMsg);
                    } else {
                        if(resultPointItem == null) {
                            // Non-Azure fields are set aside around the insert and restored
                            // afterwards, and the server-assigned id is copied onto pointItem.
                            pointItem.backupNoneAzureFields();

                            BBMLMPointItem entity = mDatabase.mlmPointTable.insert(pointItem, mSync);

                            pointItem.id = entity.id;
                            pointItem.restoreNoneAzureFields();

                        } else {
                            // A stale pair is refreshed in place by reusing its row id, so no
                            // second row for the same pair is created.
                            pointItem.id = resultPointItem.id;
                            mDatabase.mlmPointTable.update(pointItem, mSync);
                        }
                    }

                    return true;
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                    errorMsg = ex.getMessage();
                    return false;
                }
            }
        }, listener);
    }
}
