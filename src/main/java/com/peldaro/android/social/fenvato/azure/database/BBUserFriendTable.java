/*
 * Defines the local sync table of friendships between two users, each with a user id column and a
 * Boolean confirmed flag. getInstance hands out one shared instance, creating it the first time
 * and then swapping in the caller's database and context.
 */
package com.peldaro.android.social.fenvato.azure.database;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.azure.BBUserFriendItem;
import com.microsoft.windowsazure.mobileservices.table.sync.localstore.ColumnDataType;

import java.util.Map;

public class BBUserFriendTable extends BBBaseSyncTable<BBUserFriendItem> {


    /**
     * These constants name the two Boolean confirmation columns and are the exact keys defineTable
     * registers.
     */
    public static final String FIELD_USER1_CONFIRMED_ID = "user1_confirmed";
    public static final String FIELD_USER2_CONFIRMED_ID = "user2_confirmed";

    private static BBUserFriendTable instance;

    public static BBUserFriendTable getInstance(Context context,
                                                BBAzureDatabase database,
                                                Class<BBUserFriendItem> clazz) {
        if (instance == null) {
            instance = new BBUserFriendTable(context, database, clazz);
        }
        instance.setDatabase(database);
        instance.setContext(context);
        return instance;
    }

    private BBUserFriendTable(Context context,
                              BBAzureDatabase database,
                              Class<BBUserFriendItem> clazz) {
        super(context, database, clazz);
    }

    @Override
    public String getTableName() {
        return "BBUserFriendTable";
    }

    @Override
    protected Map<String, ColumnDataType> defineTable() {
        Map<String, ColumnDataType> tableDefinition = super.defineTable();
        tableDefinition.put("user1_id", ColumnDataType.String);
        tableDefinition.put("user2_id", ColumnDataType.String);
        // There is one flag per user, so each side's confirmation is stored separately.
        tableDefinition.put(FIELD_USER1_CONFIRMED_ID, ColumnDataType.Boolean);
        tableDefinition.put(FIELD_USER2_CONFIRMED_ID, ColumnDataType.Boolean);
        return tableDefinition;
    }
}
