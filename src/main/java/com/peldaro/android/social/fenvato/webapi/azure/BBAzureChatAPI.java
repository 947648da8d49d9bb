/*
 * Reads and writes chat group records in Azure Mobile Services tables: group membership rows,
 * shared group records, and per-user personalized group records. Each public operation puts its
 * work in a handler and passes it, with a listener, to the inherited call method. The composite
 * operations getGroups and getGroupInfo run the single-table operations with a null listener and
 * then read their output from the public result fields. Those fields are instance state shared by
 * every operation. Most list getters append rather than replace, so a caller must clear them
 * first, and the single-record fields hold the latest row read or inserted.
 */
package com.peldaro.android.social.fenvato.webapi.azure;

import android.content.Context;

import com.peldaro.android.social.fenvato.BBApp;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBChatGroupMember;
import com.peldaro.android.social.fenvato.model.azure.BBChatPersonalizedGroupInfo;
import com.peldaro.android.social.fenvato.model.azure.BBChatSharedGroupInfo;
import com.peldaro.android.social.fenvato.model.chat.BBChatGroup;
import com.peldaro.android.util.Utils;
import com.microsoft.windowsazure.mobileservices.MobileServiceList;
import com.microsoft.windowsazure.mobileservices.table.query.Query;
import com.microsoft.windowsazure.mobileservices.table.query.QueryOperations;

import java.util.ArrayList;
import java.util.HashMap;

import junit.framework.Assert;

public class BBAzureChatAPI extends BBAzureBaseWebAPI {
    /**
     * Upper bound on the ids OR-ed into one shared-group query in the batched getSharedGroupInfo.
     * A list of 45 ids becomes three reads, covering indices 0–19, 20–39 and 40–44.
     */
    private static int MAX_QUERY_GROUP_COUNT = 20;
    /**
     * Public result holders that the operations below fill and that callers read afterwards. The
     * get methods append to the lists unless they clear them first, and the single-record fields
     * are replaced by the first matching row or the newly inserted one.
     */
    public ArrayList<BBChatGroupMember> resultGroupMembers = new ArrayList<>();
    public BBChatGroupMember resultGroupMember = new BBChatGroupMember();
    public ArrayList<BBChatPersonalizedGroupInfo> resultPersonalizedGroupInfoList = new ArrayList<>();
    public BBChatPersonalizedGroupInfo resultPersonalizedGroupInfo = new BBChatPersonalizedGroupInfo();
    public ArrayList<BBChatGroup> resultGroups = new ArrayList<>();
    public BBChatGroup resultGroup = new BBChatGroup();
    public ArrayList<BBChatSharedGroupInfo> resultSharedGroupInfoList = new ArrayList<>();
    public BBChatSharedGroupInfo resultSharedGroupInfo = new BBChatSharedGroupInfo();

    public BBAzureChatAPI(Context context, boolean sync) {
        super(context, sync);
    }

    /**
     * Builds resultGroups for a user by joining three reads. Membership rows give the group ids,
     * those ids fetch the shared records, and the user id fetches the personalized records. Each
     * shared record is then paired with the personalized record whose groupId matches its id.
     */
    public boolean getGroups(final String userId, OnAzureAPICompleteListener listener) {
        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                try {
                    ArrayList<String> groupIds = getGroupIds(userId);
                    // getGroupIds never returns null and gives an empty list when its read fails.
                    // So a user with no memberships and a failed read both call onFailed from here
                    // and return false.
                    if (groupIds != null && groupIds.size() != 0) {
                        // The nested reads only append, so these lists are cleared first. Without
                        // this, a second getGroups on the same instance would duplicate entries.
                        resultGroups.clear();
                        resultSharedGroupInfoList.clear();
                        resultPersonalizedGroupInfoList.clear();
                        // The nested calls pass a null listener, and their output is taken from
                        // the result fields afterwards. The shared read therefore has to finish
                        // before the lookup map is built.
                        if (getSharedGroupInfo(groupIds, null)) {
                            if (getPersonalizedGroupInfo(userId, null)) {
                                // Keyed by groupId so each shared record finds its personalized
                                // counterpart in one lookup. If the user has two personalized rows
                                // for one group, the later one in read order wins.
                                HashMap<String, BBChatPersonalizedGroupInfo> mPersonalizedGroupInfoMap = new HashMap<String, BBChatPersonalizedGroupInfo>();
                                for (BBChatPersonalizedGroupInfo groupInfo : resultPersonalizedGroupInfoList)
                                    mPersonalizedGroupInfoMap.put(groupInfo.groupId, groupInfo);

                                resultGroups.clear();

                                for (BBChatSharedGroupInfo sharedGroupInfo : resultSharedGroupInfoList) {
                                    BBChatGroup groupInfo = new BBChatGroup();
                                    BBChatPersonalizedGroupInfo personalizedGroupInfo;
                                    personalizedGroupInfo = mPersonalizedGroupInfoMap.get(sharedGroupInfo.id);
                                    // A shared group with no personalized row for this user is
                                    // only logged and is left out of resultGroups. So resultGroups
                                    // can be shorter than resultSharedGroupInfoList.
                                    if (personalizedGroupInfo == null) {
                                        RemoteLogger.w(TAG, "nothing personalized group info: " + sharedGroupInfo.name);
                                    }
                                    else {
                                        groupInfo.sharedGroupInfo = sharedGroupInfo;
                                        groupInfo.personalizedGroupInfo = personalizedGroupInfo;

                                        resultGroups.add(groupInfo);
                                    }
                                }
                                return true;
                            }
                        }
                    } else if (listener != null)
                        listener.onFailed(BBAzureChatAPI.this);
                } catch (Exception exception) {
                    // The exception is printed and its message kept in errorMsg, and the method
                    // falls through to return false.
                    exception.printStackTrace();
                    errorMsg = exception.getMessage();
                }

                return false;
            }
        }, listener);
    }

    /**
     * Fetches the shared records for the given ids and appends them to resultSharedGroupInfoList
     * without clearing it. Returns true once every batch has been read, even when some ids matched
     * nothing.
     */
    public boolean getSharedGroupInfo(final ArrayList<String> groupIds, OnAzureAPICompleteListener listener) {
        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                boolean result = false;
                try {
                    // A null or empty id list counts as failure: onFailed is called from here and
                    // result stays false.
                    if (groupIds == null || groupIds.size() == 0) {
                        if (listener != null)
                            listener.onFailed(BBAzureChatAPI.this);
                    } else {
                        Query query;

                        int startPullIndex = 0, endPullIndex;
                        String groupId;

                        // Query the groups in batches of MAX_QUERY_GROUP_COUNT ids
                        while (startPullIndex < groupIds.size()) {
                            // query is reset for each batch, so each read ORs together only the
                            // ids in its own window.
                            query = null;

                            endPullIndex = Math.min(groupIds.size(), startPullIndex + MAX_QUERY_GROUP_COUNT);
                            for (int i = startPullIndex; i < endPullIndex; ++i) {
                                groupId = groupIds.get(i);
                                // The first id starts the query and later ids are OR-ed onto it,
                                // giving "id = a or id = b or …" for at most MAX_QUERY_GROUP_COUNT
                                // ids.
                                if (query == null) {
                                    query = QueryOperations.field("id").eq(groupId);
                                } else {
                                    query.or().field("id").eq(groupId);
                                }
                            }

                            MobileServiceList<BBChatSharedGroupInfo> groupInfo = mDatabase.sharedGroupInfoTable.read(query, mSync);
                            if (groupInfo != null && groupInfo.size() > 0) {
                                // count is the number of ids requested in this batch. With 20 ids
                                // and 18 rows returned, the mismatch is logged but the 18 rows are
                                // still kept.
                                int count = endPullIndex - startPullIndex;
                                if (count != groupInfo.size()) {
                                    RemoteLogger.w(TAG, "mismatched group count: query count = " + count + ", pull count = " + groupInfo.size());
                                }

                                for (BBChatSharedGroupInfo sharedGroupInfo : groupInfo) {
                                    resultSharedGroupInfoList.add(sharedGroupInfo);
                                }
                            }
                            // Moving the window start to the previous end ends the loop once every
                            // id has been covered.
                            startPullIndex = endPullIndex;
                        }
                        result = true;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    errorMsg = exception.getMessage();
                }
                return result;
            }
        }, listener);
    }



    /**
     * Reads every personalized group row for the user and appends them to
     * resultPersonalizedGroupInfoList without clearing it. Returns true even when no rows are
     * found.
     */
    public boolean getPersonalizedGroupInfo(final String userId, OnAzureAPICompleteListener listener) {
        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                try {
                    // Assert raises a JUnit assertion error, which is not an Exception. A null or
                    // empty userId therefore escapes the catch below instead of producing false.
                    Assert.assertFalse(Utils.isNullOrEmpty(userId));

                    Query mQuery = QueryOperations.field("user_id").eq(userId);
                    MobileServiceList<BBChatPersonalizedGroupInfo> groups = mDatabase.personalizedGroupInfoTable.read(mQuery, mSync);
                    if (groups != null) {
                        for (BBChatPersonalizedGroupInfo group : groups) {
                            resultPersonalizedGroupInfoList.add(group);
                        }
                    }
                    return true;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    errorMsg = exception.getMessage();
                }
                return false;
            }
        }, listener);
    }

    /**
     * Collects the group id of every membership row for the user. Exceptions are only printed, so
     * the caller gets a possibly empty list, never null, and errorMsg is not set.
     */
    private ArrayList<String> getGroupIds(String userId) {
        ArrayList<String> groupIds = new ArrayList<>();
        try {
            Query query = QueryOperations.field("user_id").eq(userId);
            MobileServiceList<BBChatGroupMember> groups = mDatabase.groupMemberTable.read(query, mSync);

            if (groups != null) {
                for (BBChatGroupMember group : groups) {
                    groupIds.add(group.groupId);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return groupIds;
    }


    /**
     * Creates a group with two inserts: first the shared record, with the current user as creator,
     * then the creator's personalized record pointing to the new shared id. Both are stored in
     * resultGroup.
     */
    public boolean createGroup(final String groupName, OnAzureAPICompleteListener listener) {
        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                boolean result;
                try {
                    BBChatSharedGroupInfo sharedGroupInfo = new BBChatSharedGroupInfo();
                    sharedGroupInfo.creator = BBApp.getCurrentUserId(mContext);
                    sharedGroupInfo.name = groupName;

                    // The backup and restore calls bracket the insert. The server id from the
                    // returned row is copied onto the local object before restoring, so
                    // resultGroup.sharedGroupInfo carries the new id as well as whatever the
                    // restore brings back.
                    sharedGroupInfo.backupNoneAzureFields();
                    resultSharedGroupInfo = mDatabase.sharedGroupInfoTable.insert(sharedGroupInfo, mSync);

                    sharedGroupInfo.id = resultSharedGroupInfo.id;
                    sharedGroupInfo.restoreNoneAzureFields();

                    BBChatPersonalizedGroupInfo personalizedGroupInfo = new BBChatPersonalizedGroupInfo();
                    // This insert needs the id from the first insert. If the first insert throws,
                    // no personalized row is written; if this one throws, the shared row already
                    // exists.
                    personalizedGroupInfo.groupId = sharedGroupInfo.id;
                    personalizedGroupInfo.userId = sharedGroupInfo.creator;
                    resultPersonalizedGroupInfo = mDatabase.personalizedGroupInfoTable.insert(personalizedGroupInfo, mSync);
                    resultGroup.sharedGroupInfo = sharedGroupInfo;
                    resultGroup.personalizedGroupInfo = personalizedGroupInfo;
                    result = true;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    errorMsg = exception.getMessage();
                    result = false;
                }

                return result;
            }
        }, listener);
    }

    @Deprecated
    public boolean removeGroup(final String groupId, OnAzureAPICompleteListener listener) {
        Assert.assertTrue("Not expected to use this function yet." != null);

        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                boolean result = false;
                if (!Utils.isNullOrEmpty(groupId)) {
                    try {
                        if (getSharedGroupInfo(groupId, null)) {
                            resultSharedGroupInfo.deleted = true;
                            mDatabase.sharedGroupInfoTable.update(resultSharedGroupInfo, mSync);
                        } else {
                            RemoteLogger.w(TAG, "nothing group to remove: " + groupId);
                        }
                        result = true;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        errorMsg = exception.getMessage();
                    }
                }

                return result;
            }
        }, listener);
    }

    /**
     * Marks the current user's personalized row for the group as deleted, leaving the shared
     * record and membership rows untouched. A row that is not found is logged and still returns
     * true; an empty groupId returns false without any read.
     */
    public boolean leftGroup(final String groupId, OnAzureAPICompleteListener listener) {
        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                boolean result = false;
                if (!Utils.isNullOrEmpty(groupId)) {
                    try {
                        String userId = BBApp.getCurrentUserId(mContext);
                        if (getPersonalizedGroupInfo(groupId, userId, null)) {
                            resultPersonalizedGroupInfo.deleted = true;
                            mDatabase.personalizedGroupInfoTable.update(resultPersonalizedGroupInfo, mSync);
                        } else {
                            RemoteLogger.w(TAG, "nothing group to remove: " + groupId);
                        }
                        result = true;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        errorMsg = exception.getMessage();
                    }
                }

                return result;
            }
        }, listener);
    }

    /**
     * Loads the shared record with the given id, appends every match to resultSharedGroupInfoList
     * and keeps the first in resultSharedGroupInfo. Returns false when nothing matches.
     */
    public boolean getSharedGroupInfo(final String groupId, OnAzureAPICompleteListener listener) {
        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                try {
                    Assert.assertFalse(Utils.isNullOrEmpty(groupId));

                    Query mQuery = QueryOperations.field("id").eq(groupId);
                    MobileServiceList<BBChatSharedGroupInfo> groups = mDatabase.sharedGroupInfoTable.read(mQuery, mSync);
                    if (groups != null && groups.size() > 0) {
                        for (BBChatSharedGroupInfo group : groups) {
                            resultSharedGroupInfoList.add(group);
                        }
                        resultSharedGroupInfo = groups.get(0);
                        return true;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    errorMsg = exception.getMessage();
                }
                return false;
            }
        }, listener);
    }

    /**
     * Reads the personalized row for one user and one group by ANDing both fields. Matches are
     * appended to the list, the first is kept in resultPersonalizedGroupInfo, and false is
     * returned when there is none.
     */
    public boolean getPersonalizedGroupInfo(final String groupId, final String userId, OnAzureAPICompleteListener listener) {
        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                try {
                    Assert.assertFalse(Utils.isNullOrEmpty(userId));

                    Query mQuery = QueryOperations.field("user_id").eq(userId).and().field("group_id").eq(groupId);
                    MobileServiceList<BBChatPersonalizedGroupInfo> groups = mDatabase.personalizedGroupInfoTable.read(mQuery, mSync);
                    if (groups != null && groups.size() > 0) {
                        for (BBChatPersonalizedGroupInfo group : groups) {
                            resultPersonalizedGroupInfoList.add(group);
                        }
                        resultPersonalizedGroupInfo = groups.get(0);
                        return true;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    errorMsg = exception.getMessage();
                }
                return false;
            }
        }, listener);
    }


    /**
     * Assembles resultGroup from three nested reads. The && chain stops at the first read that
     * returns false, so a group with no personalized row for this user, or with no members, is
     * reported as a failure.
     */
    public boolean getGroupInfo(final String groupId, final String userId, OnAzureAPICompleteListener listener) {
        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                try {
                    if (getSharedGroupInfo(groupId, null) && getPersonalizedGroupInfo(groupId, userId, null) && getGroupMembers(groupId, null)) {
                        BBChatGroup chatGroup = new BBChatGroup();
                        chatGroup.personalizedGroupInfo = resultPersonalizedGroupInfo;
                        chatGroup.sharedGroupInfo = resultSharedGroupInfo;
                        // members refers to the same list object as resultGroupMembers. A later
                        // getGroupMembers call on this instance clears and refills that list,
                        // which changes this group's members too.
                        chatGroup.members = resultGroupMembers;
                        resultGroup = chatGroup;
                        return true;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    errorMsg = exception.getMessage();
                }
                return false;
            }
        }, listener);
    }

    /**
     * Writes the personalized record back to its table, calling backupNoneAzureFields before the
     * update and restoreNoneAzureFields after it. On an exception the restore call is not reached
     * and errorMsg is left unchanged.
     */
    public boolean updateGroupInfo(final BBChatPersonalizedGroupInfo groupInfo, OnAzureAPICompleteListener listener) {
        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                boolean result;
                try {
                    groupInfo.backupNoneAzureFields();
                    mDatabase.personalizedGroupInfoTable.update(groupInfo, mSync);
                    groupInfo.restoreNoneAzureFields();
                    result = true;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    result = false;
                }

                return result;
            }
        }, listener);
    }

    /**
     * Same update sequence as the personalized overload, run against the shared group table.
     */
    public boolean updateGroupInfo(final BBChatSharedGroupInfo groupInfo, OnAzureAPICompleteListener listener) {
        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                boolean result;
                try {
                    groupInfo.backupNoneAzureFields();
                    mDatabase.sharedGroupInfoTable.update(groupInfo, mSync);
                    groupInfo.restoreNoneAzureFields();
                    result = true;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    result = false;
                }

                return result;
            }
        }, listener);
    }

    /**
     * Replaces resultGroupMembers with every membership row of the group. Returns true only when
     * at least one row is read; an empty result or an exception returns false and keeps the
     * previous list.
     */
    public boolean getGroupMembers(final String groupId, OnAzureAPICompleteListener listener) {
        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                boolean result = false;
                try {
                    Query query = QueryOperations.field("group_id").eq(groupId);
                    MobileServiceList<BBChatGroupMember> groupMembers = mDatabase.groupMemberTable.read(query, mSync);
                    if (groupMembers.size() != 0) {
                        if (groupMembers.size() > 1) {
                            RemoteLogger.e("BBApp", "Duplicated Users! ");
                        }
                        resultGroupMembers.clear();
                        resultGroupMembers.addAll(groupMembers);
                        result = true;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return result;
            }
        }, listener);
    }

    /**
     * Inserts one membership row linking the user to the group. resultGroupMember is rebuilt first
     * and takes the server id from the inserted entity; if the insert throws, it stays set to the
     * new object without an id.
     */
    public boolean addMember(final String groupId, final String userId, OnAzureAPICompleteListener listener) {
        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                boolean result;
                try {
                    resultGroupMember = new BBChatGroupMember();
                    resultGroupMember.groupId = groupId;
                    resultGroupMember.userId = userId;
                    resultGroupMember.backupNoneAzureFields();
                    BBChatGroupMember entity = mDatabase.groupMemberTable.insert(resultGroupMember, mSync);
                    resultGroupMember.id = entity.id;
                    resultGroupMember.restoreNoneAzureFields();
                    result = true;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    result = false;
                }
                return result;
            }
        }, listener);
    }

    public boolean removeMember(BBChatGroupMember groupMember, OnAzureAPICompleteListener listener) {
        return call(new BBAzureWebAPIHandler() {
            @Override
            public boolean process() {
                return false;
            }
        }, listener);
    }
}
