/*
 * Gson-mapped record linking two user ids with timestamps and a deleted flag, refreshed in place
 * by setAzureFields.
 */
package com.peldaro.android.social.fenvato.model.azure;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BBMLMPointItem extends BBBaseAzureItem {
    private static final long serialVersionUID = 520270390781721382L;

    @Expose
    @SerializedName("id")
    public String id;
    @Expose
    @SerializedName("user1_id")
    public String user1Id;
    @Expose
    @SerializedName("user2_id")
    public String user2Id;
    @Expose
    @SerializedName("created_date")
    public long createdDate;
    @Expose
    @SerializedName("updated_date")
    public long updatedDate;

    @Expose
    public boolean deleted;

    /**
     * Copies all six fields from azureItem; the cast throws ClassCastException for any other
     * subclass.
     */
    @Override
    public void setAzureFields(BBBaseAzureItem azureItem) {
        BBMLMPointItem itemData = (BBMLMPointItem) azureItem;
        id = itemData.id;
        user1Id = itemData.user1Id;
        user2Id = itemData.user2Id;
        createdDate = itemData.createdDate;
        updatedDate = itemData.updatedDate;
        deleted = itemData.deleted;
    }
}
