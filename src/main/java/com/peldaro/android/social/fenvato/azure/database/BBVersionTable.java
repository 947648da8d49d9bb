/*
 * Defines the local sync table of app version data: a general number, name and description,
 * followed by Android version codes and texts and iOS version strings. getInstance gives out one
 * shared instance, built lazily and rebound to each caller's database and context.
 */
package com.peldaro.android.social.fenvato.azure.database;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.azure.BBVersionItem;
import com.microsoft.windowsazure.mobileservices.table.sync.localstore.ColumnDataType;

import java.util.Map;

public class BBVersionTable extends BBBaseSyncTable<BBVersionItem> {

    private static BBVersionTable instance;

    public static BBVersionTable getInstance(Context context,
                                             BBAzureDatabase database,
                                             Class<BBVersionItem> clazz) {
        if (instance == null) {
            instance = new BBVersionTable(context, database, clazz);
        }
        // Runs even when the instance already exists, so the last caller's database and context
        // take effect.
        instance.setDatabase(database);
        instance.setContext(context);
        return instance;
    }

    private BBVersionTable(Context context,
                           BBAzureDatabase database,
                           Class<BBVersionItem> clazz) {
        super(context, database, clazz);
    }

    @Override
    public String getTableName() {
        return "BBVersionTable";
    }

    @Override
    protected Map<String, ColumnDataType> defineTable() {
        Map<String, ColumnDataType> tableDefinition = super.defineTable();
        tableDefinition.put("version_no", ColumnDataType.Number);
        tableDefinition.put("version_name", ColumnDataType.String);
        tableDefinition.put("description", ColumnDataType.String);

        // Android versions use Number columns for the latest and minimum codes, plus a String name
        // and description.
        tableDefinition.put("android_latest_version_code", ColumnDataType.Number);
        tableDefinition.put("android_min_required_version_code", ColumnDataType.Number);
        tableDefinition.put("android_latest_version_name", ColumnDataType.String);
        tableDefinition.put("android_latest_description", ColumnDataType.String);

        // The iOS versions are Strings, whereas the Android codes above are Numbers.
        tableDefinition.put("ios_latest_version", ColumnDataType.String);
        tableDefinition.put("ios_min_required_version", ColumnDataType.String);
        tableDefinition.put("ios_latest_description", ColumnDataType.String);

        return tableDefinition;
    }
}
