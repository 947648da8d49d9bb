/*
 * Defines the local sync table relating cards to users through a card id, the owner's user id and
 * a shared user id. getInstance returns one shared instance, created lazily and given the newest
 * database and context on each call.
 */
package com.peldaro.android.social.fenvato.azure.database;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.azure.BBUserCardItem;
import com.microsoft.windowsazure.mobileservices.table.sync.localstore.ColumnDataType;

import java.util.Map;

public class BBUserCardTable extends BBBaseSyncTable<BBUserCardItem> {
    /**
     * Public column names that match the keys defineTable puts, so the card and shared-user
     * columns can be referred to elsewhere without repeating the strings.
     */
    public static final String FIELD_CARD_ID = "card_id";
    public static final String FIELD_SHARED_USER_ID = "shared_user_id";

    private static BBUserCardTable instance;

    public static BBUserCardTable getInstance(Context context,
                                              BBAzureDatabase database,
                                              Class<BBUserCardItem> clazz) {
        if (instance == null) {
            instance = new BBUserCardTable(context, database, clazz);
        }
        instance.setDatabase(database);
        instance.setContext(context);
        return instance;
    }

    private BBUserCardTable(Context context,
                            BBAzureDatabase database,
                            Class<BBUserCardItem> clazz) {
        super(context, database, clazz);
    }

    @Override
    public String getTableName() {
        return "BBUserCardTable";
    }

    @Override
    protected Map<String, ColumnDataType> defineTable() {
        Map<String, ColumnDataType> tableDefinition = super.defineTable();
        tableDefinition.put(FIELD_CARD_ID, ColumnDataType.String);
        tableDefinition.put("owner_user_id", ColumnDataType.String);
        tableDefinition.put(FIELD_SHARED_USER_ID, ColumnDataType.String);
        return tableDefinition;
    }
}
