/*
 * Gson-mapped record for a shared group with id, name, creator, timestamps and a deleted flag;
 * each exposed field is bound to a snake_case JSON key, and setAzureFields overwrites this
 * instance in place with another record's values.
 */
package com.peldaro.android.social.fenvato.model.azure;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BBChatSharedGroupInfo extends BBBaseAzureItem {
    private static final long serialVersionUID = -912762685141628622L;

    @Expose
    @SerializedName("id")
    public String id;
    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("creator")
    public String creator;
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
     * Copies all six fields from azureItem while holding this object's lock, so two synchronized
     * calls on the same instance cannot interleave; the cast throws ClassCastException for any
     * other item type.
     */
    @Override
    public synchronized void setAzureFields(BBBaseAzureItem azureItem) {
        BBChatSharedGroupInfo chatGroupItem = (BBChatSharedGroupInfo) azureItem;
        id = chatGroupItem.id;
        name = chatGroupItem.name;
        creator = chatGroupItem.creator;
        createdDate = chatGroupItem.createdDate;
        updatedDate = chatGroupItem.updatedDate;
        deleted = chatGroupItem.deleted;
    }
}
