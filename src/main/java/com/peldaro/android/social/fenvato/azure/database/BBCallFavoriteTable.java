/*
 * Describes one local sync table of call favourites: a lazily created shared instance, a fixed
 * table name, and a column map adding an owner id, a name and phone fields. Callers get the object
 * only through getInstance, because the constructor is private. The class overrides getTableName
 * and defineTable of the base sync table.
 */
package com.peldaro.android.social.fenvato.azure.database;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.azure.BBCallFavoriteItem;
import com.microsoft.windowsazure.mobileservices.table.sync.localstore.ColumnDataType;

import java.util.Map;

public class BBCallFavoriteTable extends BBBaseSyncTable<BBCallFavoriteItem> {


    private static BBCallFavoriteTable instance;

    public static BBCallFavoriteTable getInstance(Context context,
                                                  BBAzureDatabase database,
                                                  Class<BBCallFavoriteItem> clazz) {
        if (instance == null) {
            instance = new BBCallFavoriteTable(context, database, clazz);
        }
        // Runs on every call, so the latest caller's database and context replace those the shared
        // instance held; clazz matters only on the first call, when the instance is built.
        instance.setDatabase(database);
        instance.setContext(context);
        return instance;
    }

    private BBCallFavoriteTable(Context context,
                                BBAzureDatabase database,
                                Class<BBCallFavoriteItem> clazz) {
        super(context, database, clazz);
    }

    @Override
    public String getTableName() {
        return "BBCallFavoriteTable";
    }

    @Override
    protected Map<String, ColumnDataType> defineTable() {
        Map<String, ColumnDataType> tableDefinition = super.defineTable();
        tableDefinition.put("user_id", ColumnDataType.String);
        tableDefinition.put("name", ColumnDataType.String);
        tableDefinition.put("phone_number", ColumnDataType.String);
        tableDefinition.put("phone_country_code", ColumnDataType.String);
        return tableDefinition;
    }
}
