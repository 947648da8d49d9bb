/*
 * Holds one user's personal settings for a chat group, such as pinning, muting, saving to contacts
 * and an alias. Fields map to the named JSON keys. setAzureFields casts its argument and copies
 * all eleven exposed fields while holding this instance's lock. The "= false" initializers match
 * Java's default for boolean fields, so they change nothing.
 */
package com.peldaro.android.social.fenvato.model.azure;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BBChatPersonalizedGroupInfo extends BBBaseAzureItem {
	private static final long serialVersionUID = -7427547398176541286L;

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
	@SerializedName("sticky_on_top")
	public boolean stickyOnTop = false;
	
	@Expose
	@SerializedName("mute_notifications")
	public boolean muteNotifications = false;

	@Expose
	@SerializedName("save_to_contacts")
	public boolean saveToContacts = false;	
	
	@Expose
	@SerializedName("alias")
	public String alias;
	
	@Expose
	@SerializedName("on_screen_names")
	public boolean onScreenNames;
	
	@Expose
	@SerializedName("created_date")
	public long createdDate;

	@Expose
	@SerializedName("updated_date")
	public long updatedDate;

	@Expose
	@SerializedName("deleted")
	public boolean deleted;
	
	public synchronized void setAzureFields(BBBaseAzureItem baseAzureItem) {
		BBChatPersonalizedGroupInfo chatGroupItem = (BBChatPersonalizedGroupInfo) baseAzureItem;
		
		this.id = chatGroupItem.id;
		this.groupId = chatGroupItem.groupId;
		this.userId = chatGroupItem.userId;
		this.stickyOnTop = chatGroupItem.stickyOnTop;
		this.muteNotifications = chatGroupItem.muteNotifications;
		this.saveToContacts = chatGroupItem.saveToContacts;
		this.alias = chatGroupItem.alias;
		this.onScreenNames = chatGroupItem.onScreenNames;
		this.createdDate = chatGroupItem.createdDate;
		this.updatedDate = chatGroupItem.updatedDate;
		this.deleted = chatGroupItem.deleted;
	}	
}
