/*
 * Defines the local sync table for cards, adding personal, company, phone, address, image and
 * template columns to the base column map. The shared instance comes from getInstance, which
 * creates it once and then rebinds it to each caller's database and context. FIELD_MLM_CARD_ID is
 * public, letting other code use the same string that defineTable registers.
 */
package com.peldaro.android.social.fenvato.azure.database;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.azure.BBCardItem;
import com.microsoft.windowsazure.mobileservices.table.sync.localstore.ColumnDataType;

import java.util.Map;

public class BBCardTable extends BBBaseSyncTable<BBCardItem> {

    public static final String FIELD_MLM_CARD_ID = "mlm_card_id";

    private static BBCardTable instance;

    public static BBCardTable getInstance(Context context,
                                          BBAzureDatabase database,
                                          Class<BBCardItem> clazz) {
        if (instance == null) {
            instance = new BBCardTable(context, database, clazz);
        }
        // The instance is reused across calls, so these setters run every time; a clazz passed
        // after the first call is not used.
        instance.setDatabase(database);
        instance.setContext(context);
        return instance;
    }

    private BBCardTable(Context context,
                        BBAzureDatabase database,
                        Class<BBCardItem> clazz) {
        super(context, database, clazz);
    }

    @Override
    public String getTableName() {
        return "BBCardTable";
    }

    @Override
    protected Map<String, ColumnDataType> defineTable() {
        Map<String, ColumnDataType> tableDefinition = super.defineTable();
        tableDefinition.put("first_name", ColumnDataType.String);
        tableDefinition.put("last_name", ColumnDataType.String);
        tableDefinition.put("email", ColumnDataType.String);
        tableDefinition.put("country_iso_code", ColumnDataType.String);
        tableDefinition.put("job_title", ColumnDataType.String);
        tableDefinition.put("company_name", ColumnDataType.String);
        tableDefinition.put("company_web_address", ColumnDataType.String);
        tableDefinition.put("company_address1", ColumnDataType.String);
        tableDefinition.put("company_address2", ColumnDataType.String);
        tableDefinition.put("company_address3", ColumnDataType.String);
        // Each phone number has its own country code column beside it, for mobile, office and fax
        // alike.
        tableDefinition.put("mobile_number_country_code", ColumnDataType.String);
        tableDefinition.put("mobile_number", ColumnDataType.String);
        tableDefinition.put("office_number_country_code", ColumnDataType.String);
        tableDefinition.put("office_number", ColumnDataType.String);
        tableDefinition.put("fax_number_country_code", ColumnDataType.String);
        tableDefinition.put("fax_number", ColumnDataType.String);
        tableDefinition.put("postal_code", ColumnDataType.String);

        tableDefinition.put("background_image_url", ColumnDataType.String);
        tableDefinition.put("logo_image_url", ColumnDataType.String);
        // template_id is the only Number column here; every other column this method adds is a
        // String.
        tableDefinition.put("template_id", ColumnDataType.Number);
        tableDefinition.put("owner_user_id", ColumnDataType.String);

        // Registered through the constant, so the key stays identical to FIELD_MLM_CARD_ID.
        tableDefinition.put(FIELD_MLM_CARD_ID, ColumnDataType.String);

        return tableDefinition;
    }
}
