/*
 * Holds the record linking one user to one chat group, with fields mapped to the named JSON keys.
 * setAzureFields casts its argument to this class and copies all six exposed fields into this
 * instance; any other item type throws ClassCastException.
 */
package com.peldaro.android.social.fenvato.model.azure;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BBChatGroupMember extends BBBaseAzureItem {
	private static final long serialVersionUID = 4214090092611420341L;

	@Expose
	@SerializedName("id")
	public String id;

	@Expose
	@SerializedName("group_id")
	public String groupId;
	
	@Expose
	@SerializedName("user_id")
	public String userId;

	@Expose
	@SerializedName("created_date")
	public long createdDate;

	@Expose
	@SerializedName("updated_date")
	public long updatedDate;

	@Expose
	@SerializedName("deleted")
	public boolean deleted;
	
	public void setAzureFields(BBBaseAzureItem baseAzureItem) {
		BBChatGroupMember chatGroupMember = (BBChatGroupMember) baseAzureItem;
		
		this.id = chatGroupMember.id;
		this.groupId = chatGroupMember.groupId;
		this.userId = chatGroupMember.userId;
		this.createdDate = chatGroupMember.createdDate;
		this.updatedDate = chatGroupMember.updatedDate;
		this.deleted = chatGroupMember.deleted;
	}	

}
