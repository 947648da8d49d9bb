/*
 * Defines a local sync table of chat group info, adding a creator and a name column to the base
 * columns. The shared instance comes from getInstance, which builds it once and then updates its
 * database and context on each call.
 */
package com.peldaro.android.social.fenvato.azure.database;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.azure.BBChatSharedGroupInfo;
import com.microsoft.windowsazure.mobileservices.table.sync.localstore.ColumnDataType;

import java.util.Map;

public class BBChatSharedGroupInfoTable extends BBBaseSyncTable<BBChatSharedGroupInfo> {

    private static BBChatSharedGroupInfoTable instance;

    public static BBChatSharedGroupInfoTable getInstance(Context context,
                                                         BBAzureDatabase database,
                                                         Class<BBChatSharedGroupInfo> clazz) {
        if (instance == null) {
            instance = new BBChatSharedGroupInfoTable(context, database, clazz);
        }
        // Each later caller's database and context overwrite the earlier ones here, so the
        // instance works with the pair passed most recently.
        instance.setDatabase(database);
        instance.setContext(context);
        return instance;
    }

    private BBChatSharedGroupInfoTable(Context context,
                                       BBAzureDatabase database,
                                       Class<BBChatSharedGroupInfo> clazz) {
        super(context, database, clazz);
    }

    @Override
    public String getTableName() {
        return "BBChatGroupMemberTable";
    }

    @Override
    protected Map<String, ColumnDataType> defineTable() {
        Map<String, ColumnDataType> tableDefinition = super.defineTable();
        tableDefinition.put("creator", ColumnDataType.String);
        tableDefinition.put("name", ColumnDataType.String);
        return tableDefinition;
    }
}
