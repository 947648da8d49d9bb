/*
 * Defines the local sync table for user records: user id, password, name, gender, contact numbers
 * with country codes, image and QR code links, status, default card, GPS coordinates and member
 * code fields. The first getInstance call creates a single static instance, and every call rebinds
 * it to the given database and context. Public constants expose three of the column names.
 */
package com.peldaro.android.social.fenvato.azure.database;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.microsoft.windowsazure.mobileservices.table.sync.localstore.ColumnDataType;

import java.util.Map;

public class BBUserTable extends BBBaseSyncTable<BBUserItem> {


    /**
     * Each constant holds exactly the key defineTable uses for its column, which keeps code that
     * uses the constants in step with the table definition.
     */
    public static final String FIELD_MLM_MEMBER_CODE_ID = "mlm_member_code";
    public static final String FIELD_GPS_LATITUDE_ID = "gps_latitude";
    public static final String FIELD_GPS_LONGITUDE_ID = "gps_longitude";


    private static BBUserTable instance;

    public static BBUserTable getInstance(Context context,
                                          BBAzureDatabase database,
                                          Class<BBUserItem> clazz) {
        if (instance == null) {
            instance = new BBUserTable(context, database, clazz);
        }
        // Each call replaces the shared instance's database and context with the arguments; clazz
        // counts only when the instance is first built.
        instance.setDatabase(database);
        instance.setContext(context);
        return instance;
    }

    private BBUserTable(Context context,
                        BBAzureDatabase database,
                        Class<BBUserItem> clazz) {
        super(context, database, clazz);
    }

    @Override
    public String getTableName() {
        return "BBUserTable";
    }

    @Override
    protected Map<String, ColumnDataType> defineTable() {
        Map<String, ColumnDataType> tableDefinition = super.defineTable();
        tableDefinition.put("user_id", ColumnDataType.String);
        tableDefinition.put("password", ColumnDataType.String);
        tableDefinition.put("first_name", ColumnDataType.String);
        tableDefinition.put("last_name", ColumnDataType.String);
        // gender is stored in a Boolean column, not a String.
        tableDefinition.put("gender", ColumnDataType.Boolean);
        tableDefinition.put("email", ColumnDataType.String);
        tableDefinition.put("country_iso_code", ColumnDataType.String);
        tableDefinition.put("mobile_number_country_code", ColumnDataType.String);
        tableDefinition.put("mobile_number", ColumnDataType.String);
        tableDefinition.put("home_number_country_code", ColumnDataType.String);
        tableDefinition.put("home_number", ColumnDataType.String);
        tableDefinition.put("office_number_country_code", ColumnDataType.String);
        tableDefinition.put("office_number", ColumnDataType.String);
        tableDefinition.put("fax_number_country_code", ColumnDataType.String);
        tableDefinition.put("fax_number", ColumnDataType.String);
        tableDefinition.put("image_url", ColumnDataType.String);
        tableDefinition.put("status", ColumnDataType.String);
        tableDefinition.put("default_card_id", ColumnDataType.String);
        tableDefinition.put("qrcode_url", ColumnDataType.String);
        // Written as literals here, but equal to FIELD_GPS_LATITUDE_ID and FIELD_GPS_LONGITUDE_ID;
        // both coordinates are Number columns.
        tableDefinition.put("gps_latitude", ColumnDataType.Number);
        tableDefinition.put("gps_longitude", ColumnDataType.Number);
        // Same string as FIELD_MLM_MEMBER_CODE_ID.
        tableDefinition.put("mlm_member_code", ColumnDataType.String);
        tableDefinition.put("mlm_sub_accounts", ColumnDataType.String);
        return tableDefinition;
    }
}
