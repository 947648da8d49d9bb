/*
 * Defines the local sync table linking chat groups to users, with each row adding a group id and a
 * user id to the base columns. One instance is shared; the first getInstance call creates it, and
 * every call gives it the latest database and context.
 */
package com.peldaro.android.social.fenvato.azure.database;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.azure.BBChatGroupMember;
import com.microsoft.windowsazure.mobileservices.table.sync.localstore.ColumnDataType;

import java.util.Map;

public class BBChatGroupMemberTable extends BBBaseSyncTable<BBChatGroupMember> {

    /**
     * Public name of the group id column; defineTable registers this exact key.
     */
    public static final String FIELD_GROUP_ID = "group_id";
    private static BBChatGroupMemberTable instance;

    public static BBChatGroupMemberTable getInstance(Context context,
                                                     BBAzureDatabase database,
                                                     Class<BBChatGroupMember> clazz) {
        if (instance == null) {
            instance = new BBChatGroupMemberTable(context, database, clazz);
        }
        // Runs on each call, replacing whatever database and context the shared instance held
        // before.
        instance.setDatabase(database);
        instance.setContext(context);
        return instance;
    }

    private BBChatGroupMemberTable(Context context,
                                   BBAzureDatabase database,
                                   Class<BBChatGroupMember> clazz) {
        super(context, database, clazz);
    }

    @Override
    public String getTableName() {
        return "BBChatGroupMemberTable";
    }

    @Override
    protected Map<String, ColumnDataType> defineTable() {
        Map<String, ColumnDataType> tableDefinition = super.defineTable();
        tableDefinition.put(FIELD_GROUP_ID, ColumnDataType.String);
        tableDefinition.put("user_id", ColumnDataType.String);
        return tableDefinition;
    }
}
