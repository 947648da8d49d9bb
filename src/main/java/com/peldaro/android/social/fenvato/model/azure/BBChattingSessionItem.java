/*
 * Gson-mapped record linking two user ids with creation and update timestamps and a deleted flag,
 * each field bound to a snake_case JSON key; setAzureFields refreshes an existing instance in
 * place.
 */
package com.peldaro.android.social.fenvato.model.azure;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BBChattingSessionItem extends BBBaseAzureItem {
    private static final long serialVersionUID = -6658808772334472712L;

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
    @SerializedName("deleted")
    public boolean deleted;

    /**
     * Overwrites every field with azureItem's values instead of swapping objects, so holders of
     * this reference see the update; passing a different BBBaseAzureItem subclass throws
     * ClassCastException.
     */
    @Override
    public void setAzureFields(BBBaseAzureItem azureItem) {
        BBChattingSessionItem chattingItem = (BBChattingSessionItem) azureItem;
        id = chattingItem.id;
        user1Id = chattingItem.user1Id;
        user2Id = chattingItem.user2Id;
        createdDate = chattingItem.createdDate;
        updatedDate = chattingItem.updatedDate;
        deleted = chattingItem.deleted;
    }
}
