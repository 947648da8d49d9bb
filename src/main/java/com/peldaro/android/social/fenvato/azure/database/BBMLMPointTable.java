/*
 * Defines a local sync table whose rows pair two users by user1_id and user2_id, on top of the
 * base columns. One instance is kept in a static field; the first getInstance call creates it, and
 * every call rebinds it to the caller's database and context.
 */
package com.peldaro.android.social.fenvato.azure.database;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.azure.BBMLMPointItem;
import com.microsoft.windowsazure.mobileservices.table.sync.localstore.ColumnDataType;

import java.util.Map;

public class BBMLMPointTable extends BBBaseSyncTable<BBMLMPointItem> {

    private static BBMLMPointTable instance;

    public static BBMLMPointTable getInstance(Context context,
                                              BBAzureDatabase database,
                                              Class<BBMLMPointItem> clazz) {
        if (instance == null) {
            instance = new BBMLMPointTable(context, database, clazz);
        }
        instance.setDatabase(database);
        instance.setContext(context);
        return instance;
    }

    private BBMLMPointTable(Context context,
                                  BBAzureDatabase database,
                                  Class<BBMLMPointItem> clazz) {
        super(context, database, clazz);
    }

    @Override
    public String getTableName() {
        return "BBMLMPointTable";
    }

    @Override
    protected Map<String, ColumnDataType> defineTable() {
        Map<String, ColumnDataType> tableDefinition = super.defineTable();
        // Only these two String columns are added; everything else comes from the base definition.
        tableDefinition.put("user1_id", ColumnDataType.String);
        tableDefinition.put("user2_id", ColumnDataType.String);
        return tableDefinition;
    }
}
