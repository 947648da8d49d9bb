/*
 * Gson-mapped record tying a card id to an owner user id and a shared user id, with timestamps and
 * a deleted flag; setAzureFields refreshes an existing instance in place.
 */
package com.peldaro.android.social.fenvato.model.azure;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BBUserCardItem extends BBBaseAzureItem {
    private static final long serialVersionUID = -6538110036852672727L;

    @Expose
    @SerializedName("id")
    public String id;
    @Expose
    @SerializedName("card_id")
    public String cardId;
    @Expose
    @SerializedName("owner_user_id")
    public String ownerUserId;
    @Expose
    @SerializedName("shared_user_id")
    public String sharedUserId;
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
     * Copies all seven fields from azureItem onto this object rather than replacing it, so
     * existing references stay valid; a non-BBUserCardItem argument throws ClassCastException.
     */
    @Override
    public void setAzureFields(BBBaseAzureItem azureItem) {
        BBUserCardItem item = (BBUserCardItem) azureItem;
        id = item.id;
        cardId = item.cardId;
        ownerUserId = item.ownerUserId;
        sharedUserId = item.sharedUserId;
        createdDate = item.createdDate;
        updatedDate = item.updatedDate;
        deleted = item.deleted;
    }
}
