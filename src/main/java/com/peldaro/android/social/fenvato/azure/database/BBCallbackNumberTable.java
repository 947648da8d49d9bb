/*
 * Defines the local sync table for callback phone numbers: one shared instance from getInstance, a
 * fixed table name, and a column map of user id, phone number, country code, a default flag and a
 * description. The private constructor means getInstance is the only way to get the object.
 */
package com.peldaro.android.social.fenvato.azure.database;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.azure.BBCallbackNumberItem;
import com.microsoft.windowsazure.mobileservices.table.sync.localstore.ColumnDataType;

import java.util.Map;

public class BBCallbackNumberTable extends BBBaseSyncTable<BBCallbackNumberItem> {


    private static BBCallbackNumberTable instance;

    public static BBCallbackNumberTable getInstance(Context context,
                                                    BBAzureDatabase database,
                                                    Class<BBCallbackNumberItem> clazz) {
        if (instance == null) {
            instance = new BBCallbackNumberTable(context, database, clazz);
        }
        instance.setDatabase(database);
        instance.setContext(context);
        return instance;
    }

    private BBCallbackNumberTable(Context context,
                                  BBAzureDatabase database,
                                  Class<BBCallbackNumberItem> clazz) {
        super(context, database, clazz);
    }

    @Override
    public String getTableName() {
        return "BBCallbackNumberTable";
    }

    @Override
    protected Map<String, ColumnDataType> defineTable() {
        // Columns go into the map returned by the base class; if a key already existed there, put
        // would replace its type.
        Map<String, ColumnDataType> tableDefinition = super.defineTable();
        tableDefinition.put("user_id", ColumnDataType.String);
        tableDefinition.put("phone_number", ColumnDataType.String);
        tableDefinition.put("phone_country_code", ColumnDataType.String);
        // is_default is a Boolean column, the only non-String column this table adds.
        tableDefinition.put("is_default", ColumnDataType.Boolean);
        tableDefinition.put("callback_description", ColumnDataType.String);
        return tableDefinition;
    }
}
