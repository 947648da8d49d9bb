/*
 * Defines a local sync table of per-user chat group settings: group and user ids, Boolean flags
 * for sticky on top, mute, save to contacts and on-screen names, and an alias. getInstance hands
 * out one shared instance, creating it on first use and rebinding its database and context on
 * every call.
 */
package com.peldaro.android.social.fenvato.azure.database;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.azure.BBChatPersonalizedGroupInfo;
import com.microsoft.windowsazure.mobileservices.table.sync.localstore.ColumnDataType;

import java.util.Map;

public class BBChatPersonalizedGroupInfoTable extends BBBaseSyncTable<BBChatPersonalizedGroupInfo> {


    private static BBChatPersonalizedGroupInfoTable instance;

    public static BBChatPersonalizedGroupInfoTable getInstance(Context context,
                                                               BBAzureDatabase database,
                                                               Class<BBChatPersonalizedGroupInfo> clazz) {
        // The null check builds the instance only once; on later calls clazz is ignored.
        if (instance == null) {
            instance = new BBChatPersonalizedGroupInfoTable(context, database, clazz);
        }
        instance.setDatabase(database);
        instance.setContext(context);
        return instance;
    }

    private BBChatPersonalizedGroupInfoTable(Context context,
                                             BBAzureDatabase database,
                                             Class<BBChatPersonalizedGroupInfo> clazz) {
        super(context, database, clazz);
    }

    @Override
    public String getTableName() {
        return "BBChatGroupMemberTable";
    }

    @Override
    protected Map<String, ColumnDataType> defineTable() {
        // The flag columns use ColumnDataType.Boolean, while the ids and the alias are Strings;
        // all are added to the map the base class returns.
        Map<String, ColumnDataType> tableDefinition = super.defineTable();
        tableDefinition.put("group_id", ColumnDataType.String);
        tableDefinition.put("user_id", ColumnDataType.String);
        tableDefinition.put("sticky_on_top", ColumnDataType.Boolean);
        tableDefinition.put("mute_notifications", ColumnDataType.Boolean);
        tableDefinition.put("save_to_contacts", ColumnDataType.Boolean);
        tableDefinition.put("alias", ColumnDataType.String);
        tableDefinition.put("on_screen_names", ColumnDataType.Boolean);

        return tableDefinition;
    }
}
