/*
 * Gson-mapped record linking two user ids, each with its own confirmation flag, plus timestamps
 * and a deleted flag. isConfirmed combines the two flags, and setAzureFields refreshes the
 * instance in place from another record.
 */
package com.peldaro.android.social.fenvato.model.azure;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BBUserFriendItem extends BBBaseAzureItem {
    private static final long serialVersionUID = -1635031122108995495L;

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
    @SerializedName("user1_confirmed")
    public boolean user1Confirmed;
    @Expose
    @SerializedName("user2_confirmed")
    public boolean user2Confirmed;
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
     * True only when both flags are set; for example user1Confirmed true and user2Confirmed false
     * gives false. The deleted flag is not consulted.
     */
    public boolean isConfirmed() {
        return user1Confirmed && user2Confirmed;
    }

    /**
     * Copies all eight fields, both confirmation flags included, so isConfirmed reflects
     * azureItem's state afterwards; a different subclass throws ClassCastException.
     */
    @Override
    public void setAzureFields(BBBaseAzureItem azureItem) {
        BBUserFriendItem userFriendItem = (BBUserFriendItem) azureItem;
        id = userFriendItem.id;
        user1Id = userFriendItem.user1Id;
        user2Id = userFriendItem.user2Id;
        user1Confirmed = userFriendItem.user1Confirmed;
        user2Confirmed = userFriendItem.user2Confirmed;
        createdDate = userFriendItem.createdDate;
        updatedDate = userFriendItem.updatedDate;
        deleted = userFriendItem.deleted;
    }
}
